package com.galvitor.fs.tables;

public interface ExtIndexFieldDesc {
    /**
     * MapRAdmin marks indexed fields Asc and covered fields None.
     */
    public enum Order {
        None, Asc, Desc
    }

    /** get the field name */
    String getFieldName();

    /** get the field sort order */
    Order getSortOrder();

    /** whether the field is a function */
    boolean isFunctional();

    /** whether field is a filter condition on row timestamp */
    boolean isUpdateTimestamp();

    String getIndexFunction();
}
