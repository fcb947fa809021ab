package com.galvitor.fs.tables;

import java.util.Collection;
import java.util.List;

/**
 * Get info and perform operations on an external Index on a table
 */
public interface ExtIndexDesc {
  /** Get the table fields that make up this index */
  List<ExtIndexFieldDesc> getIndexedFields();

  /** 
   * Get the fields not included in the index, but
   * for which the index offers access to the values at search-time.
   */
  Collection<ExtIndexFieldDesc> getCoveredFields();

  /** Whether the index is a unique constraint */
  boolean isUnique();

  /** Whether the index is external */
  boolean isExternal();

  /** Whether the index is "paused" */
  boolean isDisabled();

  String getPrimaryTablePath();

  String getIndexFid();

  /**
   * For replicas built by MapRAdmin this is "es.index.name/es.index.type", for example "logs/doc".
   */
  String getIndexName();

  /** name of the indexing system type, e.g. "elastic" */
  String getSystem();

  /** name of the indexing system's cluster */
  String getCluster();

  /** A connection string for how to contact the search index engine */
  String getConnectionString();
}
