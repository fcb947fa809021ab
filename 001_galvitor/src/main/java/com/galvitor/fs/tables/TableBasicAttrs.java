package com.galvitor.fs.tables;

import com.galvitor.fs.proto.Dbserver;

/**
 * Holds basic attributes of a table. This class provides method to query
 * basic attributes of the table.
 *
 */
public class TableBasicAttrs {

    /**
     * Getters read this message directly. A null message fails only when a getter is called.
     */
    private Dbserver.OpenBasicAttrs basicAttrs;

    public TableBasicAttrs(Dbserver.OpenBasicAttrs basicAttrs) {
        this.basicAttrs = basicAttrs;
    }

    /**
     * Does this table hold JSON documents
     */
    public boolean getIsJson() {
        return basicAttrs.getIsJson();
    }

    /**
     * Is this a marlin table
     */
    public boolean getIsMarlinTable() {
        return basicAttrs.getIsMarlin();
    }

    public boolean hasSecondaryIndex() {
        return basicAttrs.getHasSecondaryIndex();
    }
}
