/*
 * Serializable bean describing one column definition, loaded through BaseMapper.selectFields and
 * cached by InternalCache. InternalCache keys it by db_id, groups it into a Table by matching
 * db_tableid against Table.db_id, and looks it up for an Option's index and value. Every one of
 * the 21 fields has a plain getter and setter with no checks, so any validation or range rule
 * belongs to the callers.
 */
package com.rest.frame.model;

import java.io.Serializable;

/**
 * <p><b>
 *   model Field
 * </p></b>
 *
 */
public class Field  implements Serializable{
    /**
     * Key of this field in InternalCache's fieldCache, and the value Option.db_index_id and
     * Option.db_value_id are resolved against.
     */
    private long db_id;
    private String db_name;
    private String db_view;
    private String db_tip;

    private String db_type;
    /**
     * The bounds are stored as primitives, so a definition with no bounds reads as 0 rather than
     * null.
     */
    private long db_min;
    private long db_max;
    private String db_regex;

    private boolean db_cthide;//controller hide
    private boolean db_disable;//input disable
    private boolean db_require;//input required
    private boolean db_repair;

    private boolean db_search;

    private boolean db_unique;

    private boolean db_option;

    private boolean db_relation;

    private boolean db_show;
    private boolean db_hide;
    /**
     * InternalCache compares this with Table.db_id. For example, fields 10 and 11 with db_tableid
     * 3 both end up in the field list of table 3, and a field whose table id matches no loaded
     * table is reachable only through fieldCache.
     */
    private long db_tableid;
    /**
     * Like db_relationid below, this is only stored and returned here; the shown cache loading
     * does not resolve it.
     */
    private long db_optionid;
    private long db_relationid;
    /**
     * Needed for the bean-style creation through setters; all ids and bounds start at 0, all flags
     * at false, and the strings at null.
     */
    public Field() {
    }

    /**
     * Arguments are positional and in declaration order; several neighbouring parameters share the
     * type long or boolean, so swapping two of them still compiles but stores wrong values.
     */
    public Field(long db_id, String db_name, String db_view, String db_tip, String db_type, long db_min, long db_max, String db_regex, boolean db_cthide, boolean db_disable, boolean db_require, boolean db_repair, boolean db_search, boolean db_unique, boolean db_option, boolean db_relation, boolean db_show, boolean db_hide, long db_tableid, long db_optionid, long db_relationid) {
        this.db_id = db_id;
        this.db_name = db_name;
        this.db_view = db_view;
        this.db_tip = db_tip;
        this.db_type = db_type;
        this.db_min = db_min;
        this.db_max = db_max;
        this.db_regex = db_regex;
        this.db_cthide = db_cthide;
        this.db_disable = db_disable;
        this.db_require = db_require;
        this.db_repair = db_repair;
        this.db_search = db_search;
        this.db_unique = db_unique;
        this.db_option = db_option;
        this.db_relation = db_relation;
        this.db_show = db_show;
        this.db_hide = db_hide;
        this.db_tableid = db_tableid;
        this.db_optionid = db_optionid;
        this.db_relationid = db_relationid;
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

    public String getDb_type() {
        return db_type;
    }

    public void setDb_type(String db_type) {
        this.db_type = db_type;
    }

    public long getDb_min() {
        return db_min;
    }

    public void setDb_min(long db_min) {
        this.db_min = db_min;
    }

    public long getDb_max() {
        return db_max;
    }

    public void setDb_max(long db_max) {
        this.db_max = db_max;
    }

    public String getDb_regex() {
        return db_regex;
    }

    public void setDb_regex(String db_regex) {
        this.db_regex = db_regex;
    }

    public boolean isDb_require() {
        return db_require;
    }

    public void setDb_require(boolean db_require) {
        this.db_require = db_require;
    }

    public boolean isDb_repair() {
        return db_repair;
    }

    public void setDb_repair(boolean db_repair) {
        this.db_repair = db_repair;
    }

    public boolean isDb_unique() {
        return db_unique;
    }

    public void setDb_unique(boolean db_unique) {
        this.db_unique = db_unique;
    }

    public boolean isDb_option() {
        return db_option;
    }

    public void setDb_option(boolean db_option) {
        this.db_option = db_option;
    }

    public long getDb_tableid() {
        return db_tableid;
    }

    public void setDb_tableid(long db_tableid) {
        this.db_tableid = db_tableid;
    }

    public long getDb_optionid() {
        return db_optionid;
    }

    public void setDb_optionid(long db_optionid) {
        this.db_optionid = db_optionid;
    }

    public String getDb_tip() {
        return db_tip;
    }

    public void setDb_tip(String db_tip) {
        this.db_tip = db_tip;
    }

    public boolean isDb_show() {
        return db_show;
    }

    public void setDb_show(boolean db_show) {
        this.db_show = db_show;
    }

    public boolean isDb_relation() {
        return db_relation;
    }

    public void setDb_relation(boolean db_relation) {
        this.db_relation = db_relation;
    }

    public long getDb_relationid() {
        return db_relationid;
    }

    public void setDb_relationid(long db_relationid) {
        this.db_relationid = db_relationid;
    }

    public boolean isDb_disable() {
        return db_disable;
    }

    public void setDb_disable(boolean db_disable) {
        this.db_disable = db_disable;
    }

    public boolean isDb_hide() {
        return db_hide;
    }

    public void setDb_hide(boolean db_hide) {
        this.db_hide = db_hide;
    }

    public boolean isDb_search() {
        return db_search;
    }

    public void setDb_search(boolean db_search) {
        this.db_search = db_search;
    }

    public boolean isDb_cthide() {
        return db_cthide;
    }

    public void setDb_cthide(boolean db_cthide) {
        this.db_cthide = db_cthide;
    }
}
