/*
 * Checked exception for a key lookup that finds nothing; each constructor embeds the key in a
 * fixed message, and the second also embeds UniversalUtil.spellKeys output for the searched list.
 */
package com.rest.frame.exception;

import com.rest.frame.model.Data;
import com.rest.frame.util.UniversalUtil;

import java.util.List;

/**
 * <p><b>
 *   Key not found.
 * </p></b>
 *
 */
public class KeyNotFoundException extends Exception {
    public KeyNotFoundException(String key) {
        super("未在集合中找到KEY为[ " + key + " ]的项");
    }

    public KeyNotFoundException(List<Data> datas, String key) {
        super("未在集合[ " + UniversalUtil.spellKeys(datas) + " ]中找到[ " + key + " ]的项");
    }
}
