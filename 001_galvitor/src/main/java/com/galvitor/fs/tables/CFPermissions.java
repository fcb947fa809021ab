/*
 * Collects permission expressions for one column family. Family-level permissions are keyed by
 * permission name, and column-level ones by column qualifier and then permission name. Adding the
 * same key again replaces the earlier expression. MapRAdmin fills one of these per family when
 * reading, and reads one back when writing.
 */
package com.galvitor.fs.tables;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class CFPermissions {

    final String cfname;
    final Map<String, String> cfPermissions = new HashMap<String, String>();
    /**
     * An inner map is created by the first addColPermission for a qualifier, so every qualifier
     * present holds at least one entry.
     */
    final Map<String, Map<String, String>> colsPermissions = new HashMap<String, Map<String, String>>();

    public CFPermissions(String cfname) {
        this.cfname = cfname;
    }

    public String getFamily() {
        return cfname;
    }

    public Map<String, String> getCfPermissions() {
        return cfPermissions;
    }

    public boolean hasCFPerm(String permission) {
        return cfPermissions.containsKey(permission);
    }

    public void addCFPermission(String permission, String expression) {
        cfPermissions.put(permission, expression);
    }

    public boolean hasColPerm(String qualifier, String permission) {
        return colsPermissions.containsKey(qualifier) && colsPermissions.get(qualifier).containsKey(permission);
    }

    public void addColPermission(String qualifier, String permission, String expression) {
        Map<String, String> colPermissions = colsPermissions.get(qualifier);
        if (colPermissions == null) {
            colPermissions = new HashMap<String, String>();
            colsPermissions.put(qualifier, colPermissions);
        }
        colPermissions.put(permission, expression);
    }

    /**
     * Returns null for a qualifier that never had a permission added.
     */
    public Map<String, String> getColPermission(String qualifier) {
        return colsPermissions.get(qualifier);
    }

    public Set<String> getColumnNames() {
        return colsPermissions.keySet();
    }
}
