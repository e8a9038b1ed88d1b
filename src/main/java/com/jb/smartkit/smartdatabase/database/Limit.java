/*
 * Holds the offset and row count of a query's LIMIT clause; in the tests Limit(3) prints as LIMIT
 * 3 and Limit(5, 10) as LIMIT 5,10.
 */
package com.jb.smartkit.smartdatabase.database;

/**
 * How many rows a {@link Query} takes and from where. An offset of -1 means none.
 */
public class Limit {
    private int offset;
    private int limit;

    public Limit(int limit) {
        this(-1, limit);
    }

    public Limit(int offset, int limit) {
        this.offset = offset;
        this.limit = limit;
    }

    public int getLimit() {
        return limit;
    }

    public int getOffset() {
        return offset;
    }
}
