package com.rest.frame.exception;

/**
 * <p><b>
 *   Table not exist.
 * </p></b>
 *
 */
public class TableNotExistException extends Exception {
    /**
     * The table name is embedded unchanged, and null prints as "null".
     */
    public TableNotExistException(String tableName) {
        super("数据库表[ " + tableName + " ]不存在");
    }
}
