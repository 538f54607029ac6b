package com.rest.frame.model;

import java.io.Serializable;
import java.util.List;

/**
 * <p><b>
 *   model RestResponse
 * </p></b>
 *
 */
public class RestResponse implements Serializable{
    /**
     * Paging of a Select: page counts from 1, orderBy is the 1-based position of the field to
     * sort on, squence true sorts ascending.
     */
    private int page;
    private int pageSize;
    private int orderBy;
    private boolean squence;
    /**
     * Search conditions of a Select, one Field each.
     */
    private List<Field> requests;

    private Table table;
    private long total;
    /**
     * Rows, each a list of key and value.
     */
    private List<List<Data>> datas;

    public RestResponse() {
    }

    public int getPage() {
        return page;
    }

    public void setPage(int page) {
        this.page = page;
    }

    public int getPageSize() {
        return pageSize;
    }

    public void setPageSize(int pageSize) {
        this.pageSize = pageSize;
    }

    public int getOrderBy() {
        return orderBy;
    }

    public void setOrderBy(int orderBy) {
        this.orderBy = orderBy;
    }

    public boolean isSquence() {
        return squence;
    }

    public void setSquence(boolean squence) {
        this.squence = squence;
    }

    public List<Field> getRequests() {
        return requests;
    }

    public void setRequests(List<Field> requests) {
        this.requests = requests;
    }

    public Table getTable() {
        return table;
    }

    public void setTable(Table table) {
        this.table = table;
    }

    public long getTotal() {
        return total;
    }

    public void setTotal(long total) {
        this.total = total;
    }

    public List<List<Data>> getDatas() {
        return datas;
    }

    public void setDatas(List<List<Data>> datas) {
        this.datas = datas;
    }
}
