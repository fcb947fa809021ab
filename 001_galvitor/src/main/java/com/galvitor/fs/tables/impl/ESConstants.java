/*
 * Holds string constants for separators, replication sink and index configuration keys, and
 * install paths; the class only defines constants.
 */
package com.galvitor.fs.tables.impl;

public final class ESConstants {

    public static final String COLON_CHAR = ":";

    public static final String PATH_SEP = "/";

    public static final String MULTI_ARG_SEP = ",";

    public static final String MULTI_FIELD_SEP = ";";

    /**
     * Has the same value as COLON_CHAR.
     */
    public static final String COLUMN_SEP = ":";

    public static final String REPL_SINK_PATH = "sink.class.path";

    public static final String REPL_SYSTEM_ELASTIC = "elastic";

    public static final String ES_CONFIG_FILE = "config.es";

    public static final String YAML_ES_TARGET = "es.target.name";

    public static final String YAML_ES_INDEX = "es.index.name";

    public static final String YAML_ES_TYPE = "es.index.type";

    public static final String ES_HOME = "/opt/external/elasticsearch";

    /**
     * Joins ES_HOME and PATH_SEP, giving "/opt/external/elasticsearch/replicas".
     */
    public static final String ES_REPLICAS_PATH = ES_HOME + PATH_SEP + "replicas";

}
