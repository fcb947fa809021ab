/*
 * Turns JNIBlockLocation records into Hadoop BlockLocation objects. Names, hosts, offset and
 * length go to the base class, while cid, cinum, uniq, master and numDiskBlocks are kept as extra
 * read-only fields.
 */
package com.galvitor.fs;

import com.galvitor.fs.jni.JNIBlockLocation;

import org.apache.hadoop.fs.BlockLocation;

public class MapRBlockLocation extends BlockLocation {
  private int cid;
  private int cinum;
  private int uniq;
  String master;
  long numDiskBlocks;

  public MapRBlockLocation(JNIBlockLocation l) {
    super(l.names, l.hosts, l.offset, l.length);
    this.cid = l.cid;
    this.cinum = l.cinum;
    this.uniq = l.uniq;
    this.master = l.master;
    this.numDiskBlocks = l.numDiskBlocks;
  }

  public int getCid() {
    return cid;
  }

  public int getCinum() {
    return cinum;
  }

  public int getUniq() {
    return uniq;
  }

  public String getMaster() {
    return master;
  }

  public long getNumDiskBlocks() {
    return numDiskBlocks;
  }

  public static MapRBlockLocation getLocation(JNIBlockLocation l) {
    return new MapRBlockLocation(l);
  }

  public static MapRBlockLocation[] getLocation(JNIBlockLocation[] locations) {
    // A null array maps to null; otherwise the result has one entry per input, in the same order.
    if (locations == null)
      return null;
    MapRBlockLocation[] locations2 = new MapRBlockLocation[locations.length];
    for (int i = 0; i < locations.length; i++) {
      locations2[i] = new MapRBlockLocation(locations[i]);
    }
    return locations2;
  }

  @Override
  public boolean isCorrupt() {
    // Always false; setCorrupt below ignores its argument, so this value never changes.
    return false;
  }
  @Override
  public void setCorrupt(boolean corrupt) {
  }
}
