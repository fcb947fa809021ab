/*
 * Holds one indexed field's settings as an immutable value: its name, sort order, whether it is
 * functional or an update timestamp, and its index function. The constructor stores the arguments
 * as given, and the getters return them unchanged.
 */
package com.galvitor.fs.tables.impl;

import com.galvitor.fs.tables.ExtIndexFieldDesc;
import com.galvitor.utils.JsonUtils;

//CHECKSTYLE:OFF
public class ExtIndexFieldDescImpl implements ExtIndexFieldDesc {

    private final boolean isFunctional;
    private final ExtIndexFieldDesc.Order sortOrder;
    private final String fieldName;
    private final boolean isUpdateTimestamp;
    private final String indexFunction;

    public ExtIndexFieldDescImpl(String fieldName, ExtIndexFieldDesc.Order sortOrder, boolean isFunctional,
                                 boolean isUpdateTimestamp, String indexFunction) {
        this.fieldName = fieldName;
        this.sortOrder = sortOrder;
        this.isFunctional = isFunctional;
        this.isUpdateTimestamp = isUpdateTimestamp;
        this.indexFunction = indexFunction;
    }

    @Override
    public String getFieldName() {
        return fieldName;
    }

    @Override
    public ExtIndexFieldDesc.Order getSortOrder() {
        return sortOrder;
    }

    @Override
    public boolean isFunctional() {
        return isFunctional;
    }

    @Override
    public boolean isUpdateTimestamp() {
        return isUpdateTimestamp;
    }

    /**
     * Leaves out isUpdateTimestamp and indexFunction, and calls sortOrder.toString(), so a null
     * sortOrder throws NullPointerException here; output looks like {"fieldName":...,
     * "sortOrder":..., "isFunctional":true}.
     */
    @Override
    public String toString() {
        return "{\"fieldName\":" + JsonUtils.toJsonValue(fieldName) +
                ", \"sortOrder\":" + JsonUtils.toJsonValue(sortOrder.toString()) +
                ", \"isFunctional\":" + isFunctional + "}";
    }

    @Override
    public String getIndexFunction() {
        return indexFunction;
    }
}
//CHECKSTYLE:ON
