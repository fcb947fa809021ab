/*
 * Converts between column family names and ids by scanning the given attribute list in order and
 * returning the first match.
 */
package com.galvitor.fs.tables.impl;

import com.galvitor.fs.proto.Dbserver.ColumnFamilyAttr;

import java.util.List;

public class SchemaUtil {

    public static int familyNameToId(List<ColumnFamilyAttr> cfAttrList, String familyName) {
        for (ColumnFamilyAttr cf : cfAttrList) {
            if (cf.getSchFamily().getName().equals(familyName)) {
                return cf.getSchFamily().getId();
            }
        }
        // 0 is returned when no family has that name.
        return 0;
    }

    public static String familyIdToName(List<ColumnFamilyAttr> cfAttrList, int familyId) {
        for (ColumnFamilyAttr cf : cfAttrList) {
            if (cf.getSchFamily().getId() == familyId) {
                return cf.getSchFamily().getName();
            }
        }
        // null is returned when no family has that id.
        return null;
    }
}
