/*
 * Scan settings passed to MapRTableTools.GetScanner: row range, batch and caching sizes, a row
 * constraint, a filter as bytes, and flush and decompress flags.
 */
package com.galvitor.fs.jni;

public class MapRScan {
  public byte[] startRow;
  public byte[] stopRow;
  public int batch;
  public int caching;
  public MapRRowConstraint rowConstraint;
  public byte[] filter;
  public boolean shouldFlush;
  public boolean shouldDecompress;

  public byte[] getFilter() {
    return filter;
  }

  public void setFilter(byte[] filter) {
    this.filter = filter;
  }

  public void setFlushOnRead(boolean val) {
    shouldFlush = val;
  }

  public boolean shouldFlushOnRead() {
    return shouldFlush;
  }
}
