/*
 * Reads and changes access-control expressions on a table, its column families and single columns,
 * and also splits tablets, estimates row counts and lists external search indexes fed by table
 * replicas. Every call goes through the one file-system handle given to the constructor. Family
 * and column permission writers follow read-modify-write: they fetch the current family attribute,
 * rebuild its expression lists with mergeAces or removeAce, and send the whole attribute back in
 * one modifyColumnFamily call. Qualifiers in every family except "default" pass through
 * getPrefixedColName when written and getUnPrefixedColName when read.
 */
package com.galvitor.fs.tables;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.Sets;
import com.google.protobuf.ByteString;
import com.galvitor.baseutils.utils.AceHelper;
import com.galvitor.fs.MapRFileSystem;
import com.galvitor.fs.MapRFsUtil;
import com.galvitor.fs.MapRTabletScanner;
import com.galvitor.fs.proto.Dbserver;
import com.galvitor.fs.tables.impl.ESConstants;
import com.galvitor.fs.tables.impl.ExtIndexDescImpl;
import com.galvitor.fs.tables.impl.ExtIndexFieldDescImpl;
import com.galvitor.fs.tables.impl.SchemaUtil;
import com.galvitor.fs.util.Fids;
import com.galvitor.org.apache.hadoop.hbase.util.Bytes;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.fs.FSDataInputStream;
import org.apache.hadoop.fs.Path;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;

/**
 * Administrative and performance diagnostics tools for a MapR table
 */
public class MapRAdmin {
    private static final Log LOG = LogFactory.getLog(MapRAdmin.class);

    private final MapRFileSystem fs_;

    public MapRAdmin(MapRFileSystem fs) {
        this.fs_ = fs;
    }

    /**
     * get a table's family permissions
     *
     * @param table table path to get permissions
     * @return list of families that include column level permissions if applicable
     * @throws IOException if the column families cannot be listed
     */
    public List<CFPermissions> getFamilyPermissions(Path table) throws IOException {

        // Builds one CFPermissions per family, in the order listColumnFamily returns them, with
        // expressions requested. Each stored expression is converted by AceHelper.toInfix before
        // it is recorded.
        List<CFPermissions> cfPermissions = new ArrayList<CFPermissions>();
        for (Dbserver.ColumnFamilyAttr cfa : fs_.listColumnFamily(table, true)) {
            CFPermissions familyPerm = new CFPermissions(cfa.getSchFamily().getName());
            cfPermissions.add(familyPerm);
            for (Dbserver.AccessControlExpression ace : cfa.getAcesList()) {
                String expr = AceHelper.toInfix(ace.getBooleanExpression().toStringUtf8());
                // The access type becomes a permission name through cfPermissionMap. If two
                // expressions map to the same name, the later one wins because addCFPermission
                // overwrites.
                familyPerm.addCFPermission(
                        AceHelper.cfPermissionMap.get(ace.getAccessType()), expr);
            }
            for (int i = 0; i < cfa.getColumnAttrCount(); i++) {
                Dbserver.ColumnAttr col = cfa.getColumnAttr(i);
                for (Dbserver.AccessControlExpression ace : col.getAcesList()) {
                    String expr = AceHelper.toInfix(ace.getBooleanExpression().toStringUtf8());
                    // toStringBinary renders the qualifier bytes as text that toBytesBinary, used
                    // on the write path, turns back into the same bytes.
                    String colName = Bytes.toStringBinary(col.getQualifier().toByteArray());
                    // Mirrors the write path, where only "default" stores qualifiers without
                    // getPrefixedColName.
                    if (!cfa.getSchFamily().getName().equals("default")) {
                        colName = MapRFsUtil.getUnPrefixedColName(colName);
                    }
                    familyPerm.addColPermission(colName,
                    AceHelper.colPermissionMap.get(ace.getAccessType()), expr);
                }
            }
        }

        return cfPermissions;
    }

    /**
     * set a column family permissions
     *
     * @param table table path
     * @param family column family name
     * @param cfPermissions family and column permissions to set
     * @throws IOException column family 'family' doesn't exist for table 'table'
     */
    public void setFamilyPermissions(Path table, String family, CFPermissions cfPermissions) throws IOException {
        // Throws FamilyNotFoundException when the family is absent. The attribute is fetched with
        // its expressions so that the ones not being changed survive the rewrite.
        Dbserver.ColumnFamilyAttr familyAttr = getColumnFamily(table, family, true);
        Dbserver.ColumnFamilyAttr.Builder cfAttrBuilder = familyAttr.toBuilder();
        cfAttrBuilder.clearSchFamily();
        cfAttrBuilder.clearJsonFamilyPath();

        final Map<String, String> cfPerms = cfPermissions.getCfPermissions();
        // The family expression list is rebuilt only when at least one family permission was
        // given; otherwise it passes through unchanged.
        if (cfPerms.size() > 0) {
            // getCfPermission asks for each permission through the callback, which returns null
            // for a key the map lacks.
            ArrayList<Dbserver.AccessControlExpression> cfAces = AceHelper.getCfPermission(new AceHelper.DBPermission() {
                @Override
                public String getCliParam(String key) throws IOException {
                    return cfPerms.get(key);
                }
            });

            // Merging is by access type. For example, existing read and write expressions plus a
            // new write expression leave the old read and the new write. The order follows HashMap
            // iteration, not input order.
            Collection<Dbserver.AccessControlExpression> mergedAces = mergeAces(cfAttrBuilder.getAcesList(), cfAces);
            cfAttrBuilder.clearAces().addAllAces(mergedAces);
        }

        if (cfPermissions.getColumnNames().size() > 0) {
            List<Dbserver.ColumnAttr> columnAttrs = familyAttr.getColumnAttrList();
            for (String columnName : cfPermissions.getColumnNames()) {
                final Map<String, String> colPerms = cfPermissions.getColPermission(columnName);

                ArrayList<Dbserver.AccessControlExpression> colAces = AceHelper.getColumnPermission(new AceHelper.DBPermission() {
                    @Override
                    public String getCliParam(String key) throws IOException {
                        return colPerms.get(key);
                    }
                });

                // The byte form must match the stored qualifier exactly for getColumnAttrIndex to
                // find an existing column.
                ByteString colByteName = null;
                if (family.equals("default")) {
                    colByteName = ByteString.copyFrom(Bytes.toBytesBinary(columnName));
                } else {
                    colByteName = ByteString.copyFrom(Bytes.toBytesBinary(MapRFsUtil.getPrefixedColName(columnName)));
                }

                // The index refers to familyAttr's list. The builder began as a copy of it and
                // only appends new columns, so existing positions in the builder still line up.
                int index = getColumnAttrIndex(colByteName, columnAttrs);
                // A column with no attribute yet gets a new one holding only the new expressions.
                if (index == -1) {
                    Dbserver.ColumnAttr.Builder builder2 = Dbserver.ColumnAttr.newBuilder().setQualifier(colByteName).addAllAces(colAces);
                    cfAttrBuilder.addColumnAttr(builder2.build());
                } else {
                    Dbserver.ColumnAttr columnAttr = columnAttrs.get(index);
                    Collection<Dbserver.AccessControlExpression> mergedAces = mergeAces(columnAttr.getAcesList(), colAces);
                    Dbserver.ColumnAttr.Builder builder2 = columnAttr.toBuilder().clearAces().addAllAces(mergedAces);
                    cfAttrBuilder.setColumnAttr(index, builder2);
                }
            }
        }
        // Family and column changes are applied together in a single write.
        fs_.modifyColumnFamily(table, family, cfAttrBuilder.build());
    }

    /**
     * A column with no colon names a family; "family:qualifier" names one column. For example,
     * "cf1:c2" targets qualifier c2 in cf1. Only the first two split parts are used, so text after
     * a second colon is ignored.
     */
    public void deleteColumnPermission(Path table, String column, String permission) throws IOException {
        String family = column;
        String qualifier = null;
        if (column.contains(":")) {
            String[] parts = column.split(":");
            family = parts[0];
            qualifier = parts[1];
        }
        Dbserver.ColumnFamilyAttr familyAttr = getColumnFamily(table, family, true);
        Dbserver.ColumnFamilyAttr.Builder cfAttrBuilder = familyAttr.toBuilder().clearSchFamily();
        if (qualifier != null) {
            Dbserver.DBAccessType accessType = AceHelper.colAccessTypeMap.get(permission);
            List<Dbserver.ColumnAttr> columnAttrs = familyAttr.getColumnAttrList();
            // Stored unprefixed only in "default", as setFamilyPermissions writes it.
            ByteString colByteName = ByteString.copyFrom(Bytes.toBytesBinary(
                    family.equals("default") ? qualifier : MapRFsUtil.getPrefixedColName(qualifier)));
            // The qualifier is looked up with the same stored form that setFamilyPermissions
            // writes.
            int index = getColumnAttrIndex(colByteName, columnAttrs);
            if (index == -1) {
                // A column that has no attribute at all is rejected with IllegalArgumentException,
                // not FamilyNotFoundException.
                throw new IllegalArgumentException(String.format(
                        "No permission is set on column '%s' of table '%s'.", column, table));
            } else {
                Dbserver.ColumnAttr columnAttr = columnAttrs.get(index);
                // At column level, the matching expression is dropped outright.
                Collection<Dbserver.AccessControlExpression> newAces = removeAce(columnAttr.getAcesList(), accessType, true);
                Dbserver.ColumnAttr.Builder builder = columnAttr.toBuilder().clearAces().addAllAces(newAces);
                cfAttrBuilder.setColumnAttr(index, builder);
            }
        } else {
            Dbserver.DBAccessType accessType = AceHelper.cfAccessTypeMap.get(permission);
            // At family level, the matching expression is kept with an empty boolean expression
            // instead of being removed; see removeAce.
            Collection<Dbserver.AccessControlExpression> newAces = removeAce(cfAttrBuilder.getAcesList(), accessType, false);
            cfAttrBuilder.clearAces().addAllAces(newAces);
        }
        fs_.modifyColumnFamily(table, family, cfAttrBuilder.build());
    }

    public Map<String, String> getTablePermissions(Path table) throws IOException {

        // Table-level and default-family expressions share one map, keyed through tblPermissionMap
        // and cfDefPermissionMap. If both give the same name, the default-family entry overwrites
        // the table one.
        Map<String, String> permissions = new HashMap<String, String>();
        TableProperties tableProp = fs_.getTableProperties(table);
        Dbserver.TableAces aces = tableProp.getAces();
        for (Dbserver.AccessControlExpression ace : aces.getAcesList()) {
            String expr = AceHelper.toInfix(ace.getBooleanExpression().toStringUtf8());
            permissions.put(AceHelper.tblPermissionMap.get(ace.getAccessType()), expr);
        }
        for (Dbserver.AccessControlExpression ace : aces.getDefaultColumnFamilyAcesList()) {
            String expr = AceHelper.toInfix(ace.getBooleanExpression().toStringUtf8());
            permissions.put(AceHelper.cfDefPermissionMap.get(ace.getAccessType()), expr);
        }
        return permissions;
    }

    public void setTablePermissions(Path table, final Map<String, String> permissions) throws IOException {

        // An empty TableAttr goes with the callback, so only permissions that modifyTableAttr asks
        // for through getCliParam are supplied. A key absent from the map answers null.
        fs_.modifyTableAttr(table, Dbserver.TableAttr.newBuilder().build(), new AceHelper.DBPermission() {
            @Override
            public String getCliParam(String key) throws IOException {
                return permissions.get(key);
            }
        });
    }

    public void deleteTablePermission(Path table, String permission) throws IOException {
        Map<String, String> permissions = getTablePermissions(table);
        if (!permissions.containsKey(permission)) {
            throw new IllegalArgumentException(String.format(
                    "Permission '%s' is not set on table '%s'.", permission, table));
        }
        // Deleting means writing an empty expression under the name and resending the whole map
        // read above, so every other permission is written back with its current,
        // toInfix-converted value.
        permissions.put(permission, "");
        setTablePermissions(table, permissions);
    }

    /**
     * With a fid only that tablet is split. With null, every tablet the scanner yields is split,
     * batch by batch, until nextSet returns null.
     */
    public void split(Path tablePath, String fid) throws IOException {
        if (fid != null) {
            if (LOG.isDebugEnabled()) {
                LOG.debug(String.format("Splitting table %s, tablet %s.", tablePath.toString(), fid));
            }
            this.fs_.splitTableRegion(tablePath, fid, true);
        } else {
            MapRTabletScanner scanner = fs_.getTabletScanner(tablePath, null);
            List<Dbserver.TabletDesc> nextSet;
            while ((nextSet = scanner.nextSet()) != null) {
                for (Dbserver.TabletDesc tablet : nextSet) {
                    String fidString = Fids.fidToString(tablet.getFid());
                    if (LOG.isDebugEnabled()) {
                        LOG.debug(String.format("Splitting table %s, tablet %s.", tablePath.toString(), fidString));
                    }
                    this.fs_.splitTableRegion(tablePath, fidString, true);
                }
            }
        }
    }

    public long getNumRows(String tablePath) throws IOException {
        return getNumRows(new Path(tablePath));
    }
    public long getNumRows(Path tablePath) throws IOException {
        return getNumRows(tablePath, null);
    }
    /**
     * Get number of rows in a table/index/view by sampling tablets
     */
    public long getNumRows(Path tablePath, String indexFid) throws IOException {
        // Samples at most GET_STATS_MAX_TABLETS tablets and scales their mean to the full tablet
        // count. Example: with 250 tablets and 2,000,000 rows over the 100 sampled, the mean is
        // 20,000 and the estimate is 5,000,000. With 40 tablets and 400,000 rows, the mean is
        // 10,000 and the estimate is 400,000.
        long totalNumRows = 0, totalNumTablets = 0;
        final long GET_STATS_MAX_TABLETS = 100; // max tablets to use for stats
        final long MIN_NUM_ROWS_PER_TABLET = 10000; // guess if per-tablet row count not available
        try {
            // A path that is not a table yields 0 before any tablet is read.
            if (!this.fs_.getMapRFileStatus(tablePath).isTable()) {
                return 0;
            }
            TabletStats tabletStats = new TabletStats(this.fs_, tablePath, indexFid);
            List<Dbserver.TabletDesc> tablets = tabletStats.getTablets(0, (int) GET_STATS_MAX_TABLETS);
            if (tablets == null) {
                throw new IOException("Unable to list all tablets for table " + tablePath);
            }

            // The full tablet count drives both the scaling and the fallback guess, while the
            // sampled list only supplies row sums.
            totalNumTablets = tabletStats.getNumTablets();
            for (Dbserver.TabletDesc tablet : tablets) {
                try {
                    Dbserver.TabletStatResponse tsr = tabletStats.getTabletStatResponse(tablet);
                    // A tablet with no response or no usage adds no rows but still counts in the
                    // divisor below, which lowers the mean.
                    if (tsr != null && tsr.hasUsage()) {
                        Dbserver.SpaceUsage su = tsr.getUsage();
                        totalNumRows += su.getNumRows();
                    }
                } catch (Exception e) {
                    throw new IOException("Error fetching tablet stats", e);
                }
            }

            // When no sampled tablet reports rows, control falls to the guess after the try block.
            // For example, 30 tablets give 10,000 × 30 = 300,000.
            if (totalNumRows != 0){
                // The divisor is the sample size, the smaller of the tablet count and
                // GET_STATS_MAX_TABLETS.
                long numTablets = totalNumTablets < GET_STATS_MAX_TABLETS ? totalNumTablets : GET_STATS_MAX_TABLETS;
                long numRowsPerTablet = totalNumRows / numTablets;
                // The sampled mean is scaled to all tablets, and the result is never below the sum
                // actually read from the sampled tablets.
                totalNumRows = Math.max(totalNumRows, numRowsPerTablet*totalNumTablets);
                return totalNumRows;
            }
        } catch (Exception e) {
            // Every exception from the block, including the IOExceptions raised inside it, is
            // wrapped once more, so callers see this message with the earlier error nested as its
            // cause.
            throw new IOException("Error accessing the maprfs", e);
        }

        //if still zero, then guess to be something (at least tablet count * default min rows in a tablet)
        return MIN_NUM_ROWS_PER_TABLET * totalNumTablets;
    }
    /**
     * Performs a linear, exact, case-sensitive name match over the listing. A null or empty
     * listing and an unmatched name both end in FamilyNotFoundException, so the method never
     * returns null.
     */
    public Dbserver.ColumnFamilyAttr getColumnFamily(Path table, String cfName, boolean wantAce) throws IOException {
        List<Dbserver.ColumnFamilyAttr> families = this.fs_.listColumnFamily(table, wantAce, false);
        if (families != null && families.size() > 0) {
            for (Dbserver.ColumnFamilyAttr cf : families) {
                if (cf.getSchFamily().getName().equals(cfName)) {
                    return cf;
                }
            }
        }
        throw new FamilyNotFoundException("Column family '" + cfName + "' does not exist for table '" + table + "'");
    }


    /**
     * Returns a new list in the original order. Expressions of other types are copied as they are.
     * A family-level match is replaced by an expression of the same type with an empty boolean
     * expression, and a column-level match is left out.
     */
    private Collection<Dbserver.AccessControlExpression> removeAce(List<Dbserver.AccessControlExpression> originalAces, Dbserver.DBAccessType accessType, boolean isForColumn) {
        List<Dbserver.AccessControlExpression> newAces = new ArrayList<Dbserver.AccessControlExpression>();
        for (Dbserver.AccessControlExpression ace : originalAces) {
            if (ace.getAccessType() != accessType) {
                newAces.add(ace);
            } else {
                if (!isForColumn) {
                    newAces.add(Dbserver.AccessControlExpression.newBuilder()
                            .setAccessType(accessType)
                            .setBooleanExpression(ByteString.copyFromUtf8("")).build()
                    );
                } //for column level we just removed this ace
            }
        }
        return newAces;
    }

    /**
     * Returns the first position whose qualifier bytes equal colByteName, comparing by content, or
     * -1 when none matches or the list is null.
     */
    private int getColumnAttrIndex(ByteString colByteName, List<Dbserver.ColumnAttr> columnAttrs) {
        if (columnAttrs != null) {
            for (int index = 0; index < columnAttrs.size(); index++) {
                Dbserver.ColumnAttr columnAttr = columnAttrs.get(index);
                if (columnAttr.getQualifier().equals(colByteName)) {
                    return index;
                }
            }
        }
        return -1;
    }

    /**
     * Keys by access type, so an override replaces the original of the same type, and duplicates
     * within one list collapse to the last one. The result is the values view of a local map, in
     * hash order.
     */
    private Collection<Dbserver.AccessControlExpression> mergeAces(List<Dbserver.AccessControlExpression> originalAces, List<Dbserver.AccessControlExpression> overrideAces) {
        Map<Dbserver.DBAccessType, Dbserver.AccessControlExpression> aceMap = new HashMap<Dbserver.DBAccessType, Dbserver.AccessControlExpression>();
        for (Dbserver.AccessControlExpression a : originalAces) {
            aceMap.put(a.getAccessType(), a);
        }
        for (Dbserver.AccessControlExpression a : overrideAces) {
            aceMap.put(a.getAccessType(), a);
        }
        return aceMap.values();
    }

    public Collection<ExtIndexDesc> getTableExternalIndexes(Path tablePath, boolean refreshNow) throws IOException {
        // Checked only when assertions are enabled; otherwise a JSON table goes on through the
        // code below.
        assert !this.fs_.isJsonTable(tablePath) : "getTableExternalIndexes() is only supported for Binary Tables";

        // Family names collected here stand for the covered fields when a replica names no
        // qualifiers.
        List<Dbserver.ColumnFamilyAttr> colList = this.fs_.listColumnFamily(tablePath, false);
        Set<String> familySet = Sets.newHashSet();
        for (Dbserver.ColumnFamilyAttr columnFamilyAttr : colList) {
            familySet.add(columnFamilyAttr.getSchFamily().getName());
        }
        // Reused for each indexed field by resetting its length to zero.
        StringBuilder fieldBuilder = new StringBuilder(100);
        // "cf2:col1" or "cf3"; without a projection, all families
        Set<String> replicatedFields = Sets.newHashSet();

        ImmutableList.Builder<ExtIndexDesc> indexListBuilder = ImmutableList.builder();
        Dbserver.TableReplicaListResponse resp = this.fs_.listTableReplicas(tablePath, false, refreshNow, false);
        for (Dbserver.TableReplicaDesc rd : resp.getReplicasList()) {
            // A replica is used only if it is flagged external, has indexed fields, and its table
            // path exists and starts with ES_REPLICAS_PATH. Any other replica is skipped without
            // error.
            if (rd.hasExternal() && rd.getExternal() && rd.hasIndexedFields() && fs_.exists(new Path(rd.getTablePath()))
                    && rd.getTablePath().startsWith(ESConstants.ES_REPLICAS_PATH)) {

                String replicaClusterName = null, replicaIndexName = null;
                // The replica path is read as a YAML map giving the target cluster and an index
                // name formed as index, PATH_SEP, type. SafeConstructor limits loading to standard
                // YAML types. The stream is closed by try-with-resources.
                try (FSDataInputStream is = fs_.open(new Path(rd.getTablePath()))) {
                    Yaml yaml = new Yaml(new SafeConstructor());
                    Map<String, String> confMap = (Map<String, String>) yaml.load(is);
                    replicaClusterName = confMap.get(ESConstants.YAML_ES_TARGET);
                    replicaIndexName = confMap.get(ESConstants.YAML_ES_INDEX) + ESConstants.PATH_SEP
                            + confMap.get(ESConstants.YAML_ES_TYPE);
                }

                // The set is shared across replicas, so it is cleared before each one.
                replicatedFields.clear();
                if (rd.getQualifiersCount() > 0) {
                    for (Dbserver.Qualifier qual : rd.getQualifiersList()) {
                        // Each listed family contributes family:qualifier entries, or the bare
                        // family name when it lists no qualifiers.
                        String familyName = SchemaUtil.familyIdToName(colList, qual.getFamily());
                        if (qual.getQualifiersCount() > 0) {
                            for (ByteString column : qual.getQualifiersList()) {
                                replicatedFields.add(familyName + ESConstants.COLUMN_SEP + column.toStringUtf8());
                            }
                        } else {
                            replicatedFields.add(familyName);  // entire family, no special * notation here
                        }
                    }
                } else {   // all fields
                    replicatedFields.addAll(familySet);
                }

                // a replica can project multiple indexes out from one table
                String indexedColList = rd.getIndexedFields();
                // Each MULTI_ARG_SEP group becomes its own descriptor, sharing this replica's
                // cluster, index name and pause state.
                for (String indexedFields : indexedColList.split(ESConstants.MULTI_ARG_SEP))
                {
                    // A fresh copy is made per group, so removing indexed names does not shrink
                    // the coverage of the next group.
                    Set<String> coveredFields = Sets.newHashSet(replicatedFields);
                    ExtIndexDescImpl.Builder indexDescBuilder = new ExtIndexDescImpl.Builder().setSystemName(ESConstants.REPL_SYSTEM_ELASTIC).
                            setClusterName(replicaClusterName).setIndexName(replicaIndexName).setExternal(true).
                            setDisabled(rd.getIsPaused()).setUnique(false);
                    for (String indexedField : indexedFields.split(ESConstants.MULTI_FIELD_SEP)) {
                        fieldBuilder.setLength(0);
                        // split at the first ':' and trim both parts
                        String[] fieldParts = indexedField.split(ESConstants.COLUMN_SEP, 2);
                        fieldBuilder.append(fieldParts[0].trim());
                        if (fieldParts.length > 1) fieldBuilder.append(ESConstants.COLUMN_SEP).append(fieldParts[1].trim());

                        ExtIndexFieldDesc indexFieldDesc = new ExtIndexFieldDescImpl(fieldBuilder.toString(), ExtIndexFieldDesc.Order.Asc, false, false, null);
                        indexDescBuilder.addIndexedField(indexFieldDesc);
                        // Covered fields are what remains of the replicated set after exact-name
                        // removal. An indexed name not in the set removes nothing.
                        coveredFields.remove(indexFieldDesc.getFieldName());
                    }

                    // all other (non-indexed field) fields can be covered;
                    for (String coveredField : coveredFields) {
                        indexDescBuilder.addCoveredFields(new ExtIndexFieldDescImpl(coveredField, ExtIndexFieldDesc.Order.None, false, false, null));
                    }

                    indexListBuilder.add(indexDescBuilder.build());
                }
            }
        }

        // Returns an immutable list, which is empty when no replica qualifies.
        return indexListBuilder.build();
    }
}
