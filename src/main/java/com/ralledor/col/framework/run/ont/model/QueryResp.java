/*
 * Wraps one page of query results with its paging counters, where objects holds the result payload
 * of type T, often a list.
 */
package com.ralledor.col.framework.run.ont.model;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

public class QueryResp<T> {

    @JsonProperty
    protected int total;
    @JsonProperty
    protected int pageSize;
    @JsonProperty
    protected int totalPageNum;
    @JsonProperty
    protected int currentPage;
    @JsonProperty
    protected T objects;

    public QueryResp() {
    }

    /**
     * Sets only the payload; total, pageSize, totalPageNum and currentPage stay at 0.
     */
    public QueryResp(T objects) {
        this.objects = objects;
    }

    @JsonIgnore
    public int getTotal() {
        return total;
    }

    @JsonIgnore
    public int getPageSize() {
        return pageSize;
    }

    @JsonIgnore
    public int getTotalPageNum() {
        return totalPageNum;
    }

    @JsonIgnore
    public int getCurrentPage() {
        return currentPage;
    }

    @JsonIgnore
    public T getObjects() {
        return objects;
    }

}
