/*
 * Serializable bean for a lookup list definition whose index and value columns name Field ids.
 * InternalCache fills in field_index, field_value and table for options whose db_base is false,
 * and caches every option by db_id.
 */
package com.rest.frame.model;

import java.io.Serializable;

/**
 * <p><b>
 * model Option
 * </p></b>
 */
public class Option implements Serializable {
    private long db_id;
    /**
     * When true, InternalCache skips resolution, so field_index, field_value and table stay as the
     * mapper loaded them.
     */
    private boolean db_base;
    private String db_name;

    /**
     * Resolved through fieldCache; the field's db_tableid also decides which cached Table goes
     * into table.
     */
    private long db_index_id;
    private long db_value_id;

    /**
     * This is set to the cached Table, which already carries its assembled field list.
     */
    private Table table;
    private Field field_index;
    private Field field_value;

    public Option() {
    }

    /**
     * Sets the resolved objects directly; nothing here checks that they agree with db_index_id or
     * db_value_id.
     */
    public Option(long db_id, boolean db_base, String db_name, long db_index_id, long db_value_id, Table table, Field field_index, Field field_value) {
        this.db_id = db_id;
        this.db_base = db_base;
        this.db_name = db_name;
        this.db_index_id = db_index_id;
        this.db_value_id = db_value_id;
        this.table = table;
        this.field_index = field_index;
        this.field_value = field_value;
    }

    public long getDb_id() {
        return db_id;
    }

    public void setDb_id(long db_id) {
        this.db_id = db_id;
    }

    public long getDb_index_id() {
        return db_index_id;
    }

    public void setDb_index_id(long db_index_id) {
        this.db_index_id = db_index_id;
    }

    public long getDb_value_id() {
        return db_value_id;
    }

    public void setDb_value_id(long db_value_id) {
        this.db_value_id = db_value_id;
    }

    public Table getTable() {
        return table;
    }

    public void setTable(Table table) {
        this.table = table;
    }

    public Field getField_index() {
        return field_index;
    }

    public void setField_index(Field field_index) {
        this.field_index = field_index;
    }

    public Field getField_value() {
        return field_value;
    }

    public void setField_value(Field field_value) {
        this.field_value = field_value;
    }

    public boolean isDb_base() {
        return db_base;
    }

    public void setDb_base(boolean db_base) {
        this.db_base = db_base;
    }

    public String getDb_name() {
        return db_name;
    }

    public void setDb_name(String db_name) {
        this.db_name = db_name;
    }
}
