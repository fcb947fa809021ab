/*
 * Tracks whether indexes have synced, either as a plain flag or backed by a native tracker whose
 * handle is kept in jniPtr. When jniPtr is non-zero, haveIndexesSynced refreshes the state through
 * the native check and close releases the tracker; when it is zero, both skip the native calls.
 */
package com.galvitor.fs.jni;

import java.io.IOException;

public class IndexSyncStateTracker {
  private JNILoggerProxy LOG;  // Logger supplied by the caller.
  public long    estimatedWaitMs; // Estimated time to wait.
  public long    jniPtr;          // C++ pointer; zero when there is no native tracker.
  public boolean haveIndexesSynced;

  // Creates a tracker without a native counterpart.
  public IndexSyncStateTracker(JNILoggerProxy jniLog) {
    LOG = jniLog;
    this.estimatedWaitMs = 0;
    this.jniPtr = 0;
    this.haveIndexesSynced = false;
  }

  public IndexSyncStateTracker(long clusterP, long tableIntP, byte[][] startKeys, byte[][] endKeys,
                               long maxWaitTime, JNILoggerProxy jniLog) throws IOException {
    LOG = jniLog;
    // This constructor never assigns jniPtr or estimatedWaitMs, so they keep their zero defaults
    // unless the create call, which receives this object, fills them in. A non-zero return code
    // throws IOException.
    int rval = MapRTableTools.CreateJNISyncStateTracker(clusterP, tableIntP, this, startKeys, endKeys,
                                                        maxWaitTime);
    if (rval != 0) {
      throw new IOException("Cannot create JNISyncStateTracker. err=" + rval);
    }
  }

  public long getEstimatedWaitMs() {
    return this.estimatedWaitMs;
  }

  // Marks the indexes as synced.
  public IndexSyncStateTracker setIndexesSynced() {
    if(LOG.isDebugEnabled())
      LOG.debug(">setIndexesSynced");

    this.haveIndexesSynced = true;
    return this;
  }

  public boolean haveIndexesSynced() throws IOException {
    if(LOG.isDebugEnabled())
      LOG.debug(">haveIndexesSynced " + this.haveIndexesSynced);
    if (this.jniPtr != 0) {
      // The check receives this object, so it can update haveIndexesSynced before the value is
      // returned. A non-zero return code becomes IOException.
      int rval = MapRTableTools.CheckIndexSyncState(this, this.jniPtr);
      if (rval != 0) {
        throw new IOException("Failed to check if indexes are synced. err=" + rval);
      }
    }
    if(LOG.isDebugEnabled())
      LOG.debug("<haveIndexesSynced " + this.haveIndexesSynced);
    return this.haveIndexesSynced;
  }

  public void close() throws IOException {
    if (this.jniPtr != 0) {
      int rval = MapRTableTools.ReleaseJNISyncStateTracker(this.jniPtr);
      if (rval != 0) {
        throw new IOException("Failed to release the JNISyncStateTracker. err " + rval);
      }
    }
  }
}
