/*
 * Serializable bean pairing two field ids with update and delete flags; InternalCache stores each
 * one under db_id in relationCache without resolving anything.
 */
package com.rest.frame.model;

import java.io.Serializable;

/**
 * <p><b>
 *   model Relation
 * </p></b>
 *
 */
public class Relation implements Serializable{
    private long db_id;
    /**
     * This and db_slaverfieldid are plain ids, left at 0 by the no-arg constructor; no shown code
     * turns them into Field objects.
     */
    private long db_masterfieldid;
    private long db_slaverfieldid;
    /**
     * Both flags are only stored and returned here; acting on them is up to the callers.
     */
    private boolean db_update;
    private boolean db_delete;

    public Relation() {
    }

    public Relation(long db_id, long db_masterfieldid, long db_slaverfieldid, boolean db_update, boolean db_delete) {
        this.db_id = db_id;
        this.db_masterfieldid = db_masterfieldid;
        this.db_slaverfieldid = db_slaverfieldid;
        this.db_update = db_update;
        this.db_delete = db_delete;
    }

    public long getDb_id() {
        return db_id;
    }

    public void setDb_id(long db_id) {
        this.db_id = db_id;
    }

    public long getDb_masterfieldid() {
        return db_masterfieldid;
    }

    public void setDb_masterfieldid(long db_masterfieldid) {
        this.db_masterfieldid = db_masterfieldid;
    }

    public long getDb_slaverfieldid() {
        return db_slaverfieldid;
    }

    public void setDb_slaverfieldid(long db_slaverfieldid) {
        this.db_slaverfieldid = db_slaverfieldid;
    }

    public boolean isDb_update() {
        return db_update;
    }

    public void setDb_update(boolean db_update) {
        this.db_update = db_update;
    }

    public boolean isDb_delete() {
        return db_delete;
    }

    public void setDb_delete(boolean db_delete) {
        this.db_delete = db_delete;
    }
}
