/*
 * Walks the tablet descriptors of a table, or of an index when indexFid is given, between a start
 * key and an end key, fetching them from MapRFileSystem.getTablets in batches. next hands out one
 * descriptor at a time, and nextSet hands out the rest of the current batch. When a batch is used
 * up, the end key of its last descriptor becomes the start key of the next lookup, until that key
 * is empty or reaches endKey_. An empty end key means there is no upper bound.
 */
package com.galvitor.fs;

import com.galvitor.fs.proto.Dbserver;
import com.galvitor.org.apache.hadoop.hbase.util.Bytes;

import java.io.IOException;
import java.util.List;

import org.apache.hadoop.fs.Path;

public class MapRTabletScanner {
  /**
   * An empty key stands for an unbounded start or end.
   */
  private static final byte[] EMPTY_KEY = new byte[] {};
  private Path tablePath;
  private Dbserver.TabletLookupResponse lookupResp;
  private MapRFileSystem fs_;
  private int size;
  private int idx;
  private byte[] endKey_;
  private boolean needSpaceUsage_;
  private int numTotalTablets;
  private String indexFid;

  public MapRTabletScanner(MapRFileSystem fs, Path tableURI, String indexFid) throws IOException {
    this(fs, tableURI, indexFid, false, false);
  }

  public MapRTabletScanner(MapRFileSystem fs, Path tableURI,
      String indexFid, boolean needSpaceUsage, boolean prefetchTabletMap) throws IOException {
    this(fs, tableURI, indexFid, EMPTY_KEY, EMPTY_KEY, needSpaceUsage, prefetchTabletMap);
  }

  /**
   * Uses the overload without the prefetch flag and passes a null index. indexFid and
   * needSpaceUsage_ stay null and false, and later batches use those values too.
   */
  public MapRTabletScanner(MapRFileSystem fs, Path tableURI, byte[] startKey) throws IOException {
    tablePath = tableURI;
    fs_ = fs;
    idx = 0;
    endKey_ = EMPTY_KEY;
    lookupResp = fs_.getTablets(tablePath, null, startKey, EMPTY_KEY, false);
    size = lookupResp.getDescCount();
    if (lookupResp.hasNumTotalTablets()) {
      numTotalTablets = lookupResp.getNumTotalTablets();
    }
  }

  public MapRTabletScanner(MapRFileSystem fs, Path tableURI, String indexFid, byte[] startKey) throws IOException {
    this(fs, tableURI, indexFid, startKey, EMPTY_KEY, false);
  }

  public MapRTabletScanner(MapRFileSystem fs, Path tableURI,
      String indexFid, byte[] startKey, byte[] endKey, boolean needSpaceUsage) throws IOException {
    this(fs, tableURI, indexFid, startKey, endKey, needSpaceUsage, false);
  }

  public MapRTabletScanner(MapRFileSystem fs, Path tableURI,
      String indexFid, byte[] startKey, byte[] endKey, boolean needSpaceUsage, boolean prefetchTabletMap)
      throws IOException {
    tablePath = tableURI;
    fs_ = fs;
    idx = 0;
    endKey_ = endKey;
    this.indexFid = indexFid;
    this.needSpaceUsage_ = needSpaceUsage;
    lookupResp = fs_.getTablets(tablePath, indexFid, startKey, endKey, needSpaceUsage, prefetchTabletMap);
    size = lookupResp.getDescCount();
    if (lookupResp.hasNumTotalTablets()) {
      numTotalTablets = lookupResp.getNumTotalTablets();
    }
  }

  /**
   * An empty key ends the walk. With an empty endKey_, any other key counts as before the end.
   * Example: with endKey_ "m", key "k" gives false and key "m" gives true.
   */
  private boolean isAtOrAfterEndKey(byte [] key) {
    if (key == null || key.length == 0) {
      return true;
    }
    if (endKey_.length == 0 || Bytes.compareTo(key, endKey_) < 0) {
      return false;
    }
    return true;
  }

  /**
   * Once a batch is used up, the next batch is fetched and next recurses on it; an empty batch
   * sets size to 0, so the call returns null. Later lookups do not update numTotalTablets.
   */
  public Dbserver.TabletDesc next() throws IOException {
    if (idx >= size) {
      if (size == 0) return null;
      // try to get next big chunk
      byte[] lastKey = lookupResp.getDesc(size - 1).getEndKey().toByteArray();
      if (isAtOrAfterEndKey(lastKey)) {
        // We reached the endKey range. Nothing to do.
        return null;
      }
      idx = 0;
      lookupResp = fs_.getTablets(tablePath, indexFid, lastKey, EMPTY_KEY, needSpaceUsage_);
      size = lookupResp.getDescCount();

      return next();
    }
    return lookupResp.getDesc(idx++);
  }

  public List<Dbserver.TabletDesc> nextSet() throws IOException {
    if (idx >= size) {
      if (size == 0) return null;
      // try to get next big chunk
      byte[] lastKey = lookupResp.getDesc(size - 1).getEndKey().toByteArray();
      if (isAtOrAfterEndKey(lastKey)) {
        // We reached the endKey range. Nothing to do.
        return null;
      }
      idx = 0;
      lookupResp = fs_.getTablets(tablePath, indexFid, lastKey, EMPTY_KEY, needSpaceUsage_);
      size = lookupResp.getDescCount();

      return nextSet();
    }
    // Moving idx past the batch makes the next call fetch a new batch.
    idx += size;
    return lookupResp.getDescList();
  }

  /**
   * Returns 0 if the first lookup did not report a total.
   */
  public int getTotal() {
    return numTotalTablets;
  }

  public boolean hasTotal() {
    return lookupResp.hasNumTotalTablets();
  }
}
