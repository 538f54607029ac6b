/*
 * Serializable bean for one table definition. InternalCache keys it by db_name and replaces its
 * field list with the fields whose db_tableid equals this db_id.
 */
package com.rest.frame.model;

import java.io.Serializable;
import java.util.List;

/**
 * <p><b>
 *   model Table
 * </p></b>
 *
 */
public class Table  implements Serializable{
    private long db_id;
    private String db_name;
    private String db_view;
    private String db_tip;

    /**
     * Stored as int, unlike the long ids.
     */
    private int db_index;
    /**
     * Holds whatever list is passed in or set; the getter returns that same reference, so changes
     * made through it are visible in this Table.
     */
    private List<Field> fields;
    public Table() {
    }

    /**
     * The fields argument is stored as given; InternalCache later overwrites it with setFields.
     */
    public Table(long db_id, String db_name, String db_view, String db_tip, int db_index, List<Field> fields) {
        this.db_id = db_id;
        this.db_name = db_name;
        this.db_view = db_view;
        this.db_tip = db_tip;
        this.db_index = db_index;
        this.fields = fields;
    }

    public long getDb_id() {
        return db_id;
    }

    public void setDb_id(long db_id) {
        this.db_id = db_id;
    }

    public String getDb_name() {
        return db_name;
    }

    public void setDb_name(String db_name) {
        this.db_name = db_name;
    }

    public String getDb_view() {
        return db_view;
    }

    public void setDb_view(String db_view) {
        this.db_view = db_view;
    }

    public int getDb_index() {
        return db_index;
    }

    public void setDb_index(int db_index) {
        this.db_index = db_index;
    }

    public List<Field> getFields() {
        return fields;
    }

    public void setFields(List<Field> fields) {
        this.fields = fields;
    }

    public String getDb_tip() {
        return db_tip;
    }

    public void setDb_tip(String db_tip) {
        this.db_tip = db_tip;
    }
}
