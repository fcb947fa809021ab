/*
 * Wraps a scanner id opened on a MapRHTable. Rows are fetched in batches through scanNext into
 * result objects allocated in advance. close unregisters the scanner from the table, closes it
 * through the table's inode and then tries to close the table. A scannerId_ of 0 marks a scanner
 * that was never opened or has been closed.
 */
package com.galvitor.fs;

import com.galvitor.fs.jni.MapRResult;
import com.galvitor.fs.jni.MapRScan;

import java.io.Closeable;
import java.io.IOException;

public class MapRResultScanner implements Closeable {
  protected MapRHTable htable_;
  private MapRScan scan_;
  private long scannerId_;
  private boolean scanStarted_;

  /**
   * An id of 0 opens a new scanner. The IOException is rethrown unchecked because the constructor
   * declares no checked exceptions.
   */
  public MapRResultScanner(MapRScan scan, MapRHTable htable, long id) {
    scan_ = scan;
    htable_ = htable;
    scanStarted_ = false;

    if (id == 0) {
      try {
        scannerId_ = htable_.getScanner(scan_);
      } catch (IOException e) {
        throw new RuntimeException (e);
      }
    } else {
      scannerId_ = id;
    }
  }

  public MapRResultScanner(MapRScan scan, MapRHTable htable) {
    this(scan, htable, 0);
  }

  public MapRResult nextRow() throws IOException {
    return  nextRows(1)[0];
  }

  /**
   * Allocates nbRows empty results for scanNext to fill.
   */
  public MapRResult[] nextRows(int nbRows) throws IOException {
    if (scannerId_ == 0) {
      throw new IOException("Invalid or freed scanner object");
    }
    MapRResult[] res = new MapRResult[nbRows];
    for (int i=0; i<nbRows; i++)
      res[i] = new MapRResult();

    nextRows(nbRows, res);
    return res;
  }

  /**
   * A StaleFileException is retried only once, only before any batch has succeeded, and only when
   * the exception allows a retry. scanStarted_ is set before the scanner is reopened, so a second
   * stale error is rethrown.
   */
  protected void nextRows(int nbRows, MapRResult[] res) throws IOException {
    while (true) {
      try {
        htable_.scanNext(scannerId_, nbRows, res);
        scanStarted_ = true;
        break;
      } catch (StaleFileException e) {
        if (!e.isNoRetry() && !scanStarted_) {

          scanStarted_ = true;
          // Retry scan
          scannerId_ = htable_.getScanner(scan_);
        }
        else throw e;
      }
    }
  }

  public void releaseTempMemory() throws IOException {}

  /**
   * Returns at once when already closed. IOExceptions are swallowed, and the id is zeroed only
   * after closeScanner succeeds.
   */
  public void close() {
    if (scannerId_ == 0) {
      return;
    }
    htable_.removeScanner(this);
    try {
      htable_.getInode().closeScanner(scannerId_);
      scannerId_ = 0;
      htable_.tryClose(true);
    } catch (IOException e) {
      // ignore
    }
  }
}
