/*
 * Describes a secondary index as an immutable value: the fields it indexes and covers, its unique,
 * external and disabled flags, the primary table path, and the target system, cluster and
 * connection string. Instances are made only through the nested Builder, which collects field
 * descriptors in call order into immutable lists and hands everything to the private constructor
 * in build(). Getters return the stored values directly, and toString renders them as JSON-style
 * text.
 */
package com.galvitor.fs.tables.impl;

import com.google.common.collect.ImmutableList;
import com.galvitor.fs.tables.ExtIndexDesc;
import com.galvitor.fs.tables.ExtIndexFieldDesc;
import com.galvitor.utils.JsonUtils;

import java.util.Collection;
import java.util.List;

import org.apache.hadoop.fs.Path;

public final class ExtIndexDescImpl implements ExtIndexDesc {

    /**
     * Keeps the order of addIndexedField calls; when built through Builder it is an ImmutableList
     * and cannot be modified.
     */
    private final List<ExtIndexFieldDesc> indexedFields;
    /**
     * Also an ImmutableList when built through Builder, filled by addCoveredFields in call order.
     */
    private final Collection<ExtIndexFieldDesc> coveredFields;
    private final boolean isUnique;
    private final boolean isExternal;
    private final boolean isDisabled;
    private final Path primaryTablePath;
    private final String indexFid;
    private final String indexName;
    private final String systemName;
    private final String clusterName;
    private final String connectionString;

    /**
     * Unset booleans default to false and unset references to null. build() may be called more
     * than once; each call snapshots the fields added so far, so later additions affect only later
     * descriptors.
     */
    public static final class Builder {
        private ImmutableList.Builder<ExtIndexFieldDesc> indexedFieldsBuilder = ImmutableList.builder();
        private ImmutableList.Builder<ExtIndexFieldDesc> coveredFieldsBuilder = ImmutableList.builder();
        private boolean isUnique;
        private boolean isExternal;
        private boolean isDisabled;
        private Path primaryTablePath;
        private String indexFid;
        private String indexName;
        private String systemName;
        private String clusterName;
        private String connectionString;

        /**
         * Arguments are positional and must follow the private constructor's parameter order;
         * several booleans and several strings sit side by side, so a swap would still compile.
         */
        public ExtIndexDescImpl build() {
            return new ExtIndexDescImpl(indexedFieldsBuilder.build(), coveredFieldsBuilder.build(), isUnique,
                    isExternal, isDisabled, primaryTablePath, indexFid, indexName, systemName, clusterName,
                    connectionString);
        }

        public Builder addIndexedField(ExtIndexFieldDesc desc) {
            indexedFieldsBuilder.add(desc);
            return this;
        }

        /**
         * Appends a single descriptor; call it once per covered field.
         */
        public Builder addCoveredFields(ExtIndexFieldDesc desc) {
            coveredFieldsBuilder.add(desc);
            return this;
        }

        public Builder setUnique(boolean isUnique) {
            this.isUnique = isUnique;
            return this;
        }

        public Builder setExternal(boolean isExternal) {
            this.isExternal = isExternal;
            return this;
        }

        public Builder setDisabled(boolean isDisabled) {
            this.isDisabled = isDisabled;
            return this;
        }

        public Builder setPrimaryTablePath(Path primaryTablePath) {
            this.primaryTablePath = primaryTablePath;
            return this;
        }

        public Builder setIndexFid(String indexFid) {
            this.indexFid = indexFid;
            return this;
        }

        public Builder setIndexName(String indexName) {
            this.indexName = indexName;
            return this;
        }

        public Builder setSystemName(String systemName) {
            this.systemName = systemName;
            return this;
        }

        public Builder setClusterName(String clusterName) {
            this.clusterName = clusterName;
            return this;
        }

        public Builder setConnectionString(String connectionString) {
            this.connectionString = connectionString;
            return this;
        }

    }

    /**
     * Private, so only code in this class, including Builder, can construct instances.
     */
    private ExtIndexDescImpl(List<ExtIndexFieldDesc> indexedFields, Collection<ExtIndexFieldDesc> coveredFields,
            boolean isUnique, boolean isExternal, boolean isDisabled, Path primaryTablePath, String indexFid,
            String indexName, String systemName, String clusterName, String connectionString) {
        this.indexedFields = indexedFields;
        this.coveredFields = coveredFields;
        this.isUnique = isUnique;
        this.isExternal = isExternal;
        this.isDisabled = isDisabled;
        this.primaryTablePath = primaryTablePath;
        this.indexFid = indexFid;
        this.indexName = indexName;
        this.systemName = systemName;
        this.clusterName = clusterName;
        this.connectionString = connectionString;
    }

    /**
     * Returns the stored list itself rather than a copy.
     */
    @Override
    public List<ExtIndexFieldDesc> getIndexedFields() {
        return indexedFields;
    }

    @Override
    public Collection<ExtIndexFieldDesc> getCoveredFields() {
        return coveredFields;
    }

    @Override
    public boolean isUnique() {
        return isUnique;
    }

    @Override
    public boolean isExternal() {
        return isExternal;
    }

    @Override
    public boolean isDisabled() {
        return isDisabled;
    }

    /**
     * Converts the stored Path to a string on each call, so a descriptor built without
     * setPrimaryTablePath throws NullPointerException here.
     */
    @Override
    public String getPrimaryTablePath() {
        return primaryTablePath.toString();
    }

    @Override
    public String getIndexFid() {
        return indexFid;
    }

    @Override
    public String getIndexName() {
        return indexName;
    }

    @Override
    public String getSystem() {
        return systemName;
    }

    @Override
    public String getCluster() {
        return clusterName;
    }

    @Override
    public String getConnectionString() {
        return connectionString;
    }

    /**
     * Booleans are written bare and the field lists inline, giving text such as
     * {"indexedFields":[...], "coveredFields":[], "isUnique":false, ...}.
     */
    @Override
    public String toString() {
        // Strings are escaped through JsonUtils.toJsonValue, and the field lists rely on each
        // element's own toString. indexFid is not included.
        return "{\"indexedFields\":" + indexedFields
                + ", \"coveredFields\":" + coveredFields
                + ", \"isUnique\":" + isUnique
                + ", \"isExternal\":" + isExternal
                + ", \"isDisabled\":" + isDisabled
                + ", \"primaryTablePath\":" + JsonUtils.toJsonValue(primaryTablePath)
                + ", \"indexName\":" + JsonUtils.toJsonValue(indexName)
                + ", \"systemName\":" + JsonUtils.toJsonValue(systemName)
                + ", \"clusterName\":" + JsonUtils.toJsonValue(clusterName)
                + ", \"connectionString\":" + JsonUtils.toJsonValue(connectionString) + "}";
    }

}
