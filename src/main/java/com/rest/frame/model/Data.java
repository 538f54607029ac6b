package com.rest.frame.model;

import java.io.Serializable;

/**
 * <p><b>
 *   model Data
 * </p></b>
 *
 */
public class Data implements Serializable{
    /**
     * One column of a row: the field's db_name and its value.
     */
    private String key;
    private Object value;

    public Data() {
    }

    public Data(String key, Object value) {
        this.key = key;
        this.value = value;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public Object getValue() {
        return value;
    }

    public void setValue(Object value) {
        this.value = value;
    }
}
