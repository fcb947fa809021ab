package com.galvitor.fs.jni;

/**
 * One cell of a put: qualifier, value (null for value-less types) and timestamp, with flags that
 * mark the first and last cell of a run of equal adjacent qualifiers.
 */
public class MapRKeyValue {
  public final byte[] qualifier;
  public final byte[] value;
  public final long timestamp;
  public final boolean isFirstCell;
  public final boolean isLastCell;

  public MapRKeyValue(byte[] qualifier, byte[] value, long timestamp, boolean isFirstCell,
      boolean isLastCell) {
    this.qualifier = qualifier;
    this.value = value;
    this.timestamp = timestamp;
    this.isFirstCell = isFirstCell;
    this.isLastCell = isLastCell;
  }
}
