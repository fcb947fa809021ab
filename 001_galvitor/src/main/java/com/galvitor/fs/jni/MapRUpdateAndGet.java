/*
 * Holds an update call's outcome: status, success and failure counts, op type, whether the
 * condition held, and per-key encoded buffers; MapRTableTools calls take it as res.
 */
package com.galvitor.fs.jni;

import java.nio.ByteBuffer;

public class MapRUpdateAndGet {
  public int status = 0;
  public int numSuccess = 0;
  public int numFailed = 0;
  public byte opType = 0;
  public boolean conditionSuccess = true;
  public int numKeys;
  public byte keys[][];
  public  ByteBuffer encBuffers[][];
  public int getStatus() {
    return status;
  }

  public int getNumSuccess() {
    return numSuccess;
  }

  public int getNumFailed() {
    return numFailed;
  }
  public byte getOpType() {
    return opType;
  }
}
