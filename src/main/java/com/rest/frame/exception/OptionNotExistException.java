package com.rest.frame.exception;

/**
 * <p><b>
 *   option not exist.
 * </p></b>
 *
 */
public class OptionNotExistException extends Exception {

    /**
     * The id is concatenated as is, so a null id prints as "null".
     */
    public OptionNotExistException(Long optionid) {
        super("数据库列表[ " + optionid + " ]不存在");
    }
}
