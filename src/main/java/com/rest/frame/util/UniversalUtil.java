/*
 * Static helpers that join strings, join the keys of a row, and throw an exception supplied by the
 * caller when a check fails.
 */
package com.rest.frame.util;

import com.rest.frame.model.Data;

import java.util.ArrayList;
import java.util.List;

/**
 * 通用工具：字符串拼接、断言
 */
public class UniversalUtil {

    /**
     * 用分隔符拼接字符串
     */
    public static String spellArgs(List<String> args, String separator) {
        return String.join(separator, args);
    }

    /**
     * 列出Data链表中的键名
     */
    public static String spellKeys(List<Data> datas) {
        List<String> keys = new ArrayList<>();
        datas.forEach(d -> keys.add(d.getKey()));
        // Keys keep the row's order: a row with keys name and note gives "name, note". A null key
        // shows up as "null".
        return spellArgs(keys, ", ");
    }

    /**
     * 条件不成立时抛出给定的异常
     */
    public static void myAssert(boolean condition, Exception exception) throws Exception {
        if (!condition) {
            // The caller builds the exception before the check, whether or not it is thrown.
            throw exception;
        }
    }
}
