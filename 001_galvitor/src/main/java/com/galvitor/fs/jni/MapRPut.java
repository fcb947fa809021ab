/*
 * Builds a row mutation from per-family qualifier, value and timestamp arrays and flattens them
 * into one keyval array, with run-boundary flags and a byte-size estimate. Once the put has a
 * status, it delivers results through callback queues. Every constructor except the no-argument
 * one funnels into MapRPutCommon. Puts can be chained through next, and done() walks the chain,
 * grouping consecutive puts that share a callback queue into one runCallbackChain call.
 */
package com.galvitor.fs.jni;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.LinkedList;

public class MapRPut extends MapRAsyncRpc {
  /**
   * Bytes counted per cell for its timestamp when rowTotalBytes is summed.
   */
  private static final int SIZEOF_LONG = Long.SIZE/Byte.SIZE;
  public byte[] key;
  public byte type;
  public int status;
  public long rowTotalBytes;
  public int[] families;
  public MapRKeyValue[] keyvals;
  public int numFamilies;
  public int numCells;
  public int[] cellsPerFamily;
  public long rowTimeStamp;
  public byte[] tableUuid;
  // Use the field below, in case the other rpcs need to be chained
  // to one this.
  public MapRPut next;
  // Pre-encoded put
  public boolean isEncoded;
  /**
   * MapRPutCommon resets these three arrays to null and isEncoded to false, so they are set only
   * by direct field access afterwards.
   */
  public ByteBuffer encBuffers[];
  public int encPositions[];
  public int encLimits[];

  public MapRPut(Object request, MapRCallBackQueue cbq) {
    this.request = request;
    this.cbq = cbq;
  }

  public MapRPut() {
  }

  public MapRKeyValue[] getKeyValues() {
    return keyvals;
  }
  public boolean isEncoded() {
    return isEncoded;
  }
  public void setIsEncoded(boolean val) {
    isEncoded = val;
  }
  /**
   * Puts of type 2, 19, 25 or 29 count as buffered, and shouldSkipCallBack uses this to suppress
   * callbacks for the successful ones.
   */
  public static boolean isBufferedPut(MapRPut put) {
    if (put.type == 2
        || put.type == 19
        || put.type == 25
        || put.type == 29) {
      return true;
    }
    return false;
  }
  /**
   * Precondition: rowKey is non-null, because its length is read. When reqQualifiers is given it
   * needs at least numFamilies entries, and reqValues must parallel it unless the type carries bit
   * 0x10. families ends up as a copy of reqFamilies.
   */
  private void MapRPutCommon(byte[] rowKey, int[] reqFamilies, byte[][][]reqQualifiers,
      byte[][][]reqValues, long timeStamp, long[][] reqColumnTimeStamps, byte reqType) {
    key = rowKey;
    type = reqType;
    numCells = 0;
    isEncoded = false;
    encBuffers = null;
    encPositions = null;
    encLimits = null;
    if (reqFamilies == null) {
      numFamilies = 0;
    } else {
      numFamilies = reqFamilies.length;
    }
    families = new int[numFamilies];
    for (int i = 0; i < numFamilies; i++) {
      families[i] = reqFamilies[i];
    }
    cellsPerFamily = new int[numFamilies];
    if (reqQualifiers == null) {
      for (int i = 0; i < numFamilies; i++) {
        cellsPerFamily[i] = 0;
      }
    } else {
      for (int i = 0; i < numFamilies; i++) {
        cellsPerFamily[i] = reqQualifiers[i].length;
        numCells += cellsPerFamily[i];
      }
    }
    // Example: a 3-byte key with qualifiers a and b holding 4- and 2-byte values gives 3 + (1+4+8)
    // + (1+2+8) = 27.
    rowTotalBytes = rowKey.length;
    rowTimeStamp = timeStamp;
    // With no cells, keyvals stays null.
    if (numCells > 0) {
      keyvals = new MapRKeyValue[numCells];
      int idx = 0;
      for (int i = 0; i < numFamilies; i++) {
        for (int j = 0; j < cellsPerFamily[i]; j++) {
          boolean firstCell = false;
          boolean lastCell = false;
          // Adjacent equal qualifiers form a run. For qualifiers a, a, b the flags are (first, not
          // last), (not first, last), (first, last). Only neighbours are compared, so equal
          // qualifiers separated by another one form separate runs.
          if (j == 0
              || !Arrays.equals(reqQualifiers[i][j - 1], reqQualifiers[i][j])) {
            firstCell = true;
          }
          if (j == cellsPerFamily[i] - 1
              || !Arrays.equals(reqQualifiers[i][j], reqQualifiers[i][j + 1])) {
            lastCell = true;
          }
          long kvTimestamp;
          // Without per-column timestamps, every cell takes the row timestamp.
          if (reqColumnTimeStamps == null) {
            kvTimestamp = timeStamp;
          } else {
            kvTimestamp = reqColumnTimeStamps[i][j];
          }
          byte[] value = null;
          // Types with bit 0x10 set carry no values
          if ((reqType & 0x10) == 0) {
            value = reqValues[i][j];
          }
          keyvals[idx++] = new MapRKeyValue(reqQualifiers[i][j], value,
              kvTimestamp, firstCell, lastCell);
          int valLength;
          if (value == null) {
            valLength = 0;
          } else {
            valLength = reqValues[i][j].length;
          }
          rowTotalBytes += reqQualifiers[i][j].length + valLength + SIZEOF_LONG; // 8 for timestamp
        }
      }
    }
  }
  
  // This path doesn't support buffered puts.
  public MapRPut(byte[] rowKey, int family, byte[][] reqQualifiers, byte[][] reqValues,
      long timeStamp) {
    MapRPutCommon(rowKey,new int[] { family }, new byte[][][] { reqQualifiers },
        new byte[][][] { reqValues }, timeStamp, null, (byte) 1);
  }
  /**
   * Same as the first constructor, but it also sets request and cbq so that done() can report this
   * put.
   */
  public MapRPut(byte[] rowKey, int family, byte[][] reqQualifiers, byte[][] reqValues,
  		long timeStamp, Object reqRequest, MapRCallBackQueue queue) {
  	request = reqRequest;
  	cbq = queue;
  	MapRPutCommon(rowKey,new int[] { family }, new byte[][][] { reqQualifiers },
  	        new byte[][][] { reqValues }, timeStamp, null, (byte) 1);
  }
  /**
   * Single-family form in which the caller picks the type.
   */
  public MapRPut(byte[] rowKey, int family, byte[][] reqQualifiers, byte[][] reqValues,
      long timeStamp, byte putType) {
    MapRPutCommon(rowKey,new int[] { family }, new byte[][][] { reqQualifiers },
        new byte[][][] { reqValues }, timeStamp, null, putType);
  }

  public MapRPut(byte[] rowKey,int[] reqFamilies, byte[][][]reqQualifiers,
      byte[][][]reqValues, long timeStamp, long[][]reqColumnTimeStamps, byte type) {
    MapRPutCommon(rowKey , reqFamilies , reqQualifiers , reqValues , timeStamp , reqColumnTimeStamps , type);
  }

  /**
   * The type is chosen from the queue: 0 when cbq is null, 1 otherwise. request and cbq are set
   * before MapRPutCommon, which leaves them alone.
   */
  public MapRPut(byte[] rowKey,int[] reqFamilies, byte[][][]reqQualifiers,
      byte[][][]reqValues, long timeStamp, long[][]reqColumnTimeStamps, Object request, MapRCallBackQueue cbq) {
    this.request = request;
    this.cbq = cbq;
    if (cbq == null) {
      MapRPutCommon(rowKey , reqFamilies , reqQualifiers , reqValues , timeStamp , reqColumnTimeStamps , (byte) 0);
    } else {
      MapRPutCommon(rowKey , reqFamilies , reqQualifiers , reqValues , timeStamp , reqColumnTimeStamps , (byte) 1);
    }
  }
  public long rowTotalBytes() {
    return rowTotalBytes;
  }
  
  public void setStatus(int st) {
    status = st;
  }
  
  public MapRCallBackQueue getCallBackQueue() {
      return cbq;
  }
  
  /**
   * A put gets no callback when it succeeded and is buffered, or when it lacks a request or a
   * callback queue.
   */
  public boolean shouldSkipCallBack() {
    if (status == 0 && isBufferedPut(this)) {
      return true;
    }
    if (getAsyncRequest() == null || getCallBackQueue() == null) {
      return true;
    }
    return false;
  }
  
  /**
   * Each put in the chain takes this put's status and is unlinked as it is passed, so the chain is
   * consumed. Example: A(q1) -> B(q1) -> C(q2) calls runCallbackChain on q1 with A and B, then on
   * q2 with C. A skipped put between two others ends the current batch.
   */
  public void done() {
    // On success every callback receives this string as its response; otherwise it receives an
    // Exception naming the status.
    Object error = "MultiActionSuccess";
    if (status != 0) {
      error = new Exception("Error in inserting row: " + Errno.toString(status)
          + "(" + status + ")");
      
    } 
    // Run the callbacks. The callbacks for requests which can be run with one request can be batched.
    MapRPut req = this;
    while (req != null) {
      LinkedList<Object> requests = new LinkedList<Object>();
      LinkedList<Object> responses = new LinkedList<Object>();
      req.setStatus(status);
      if (req.shouldSkipCallBack()) {
        MapRPut t = req.next;
        req.next = null;
        req = t;
        continue;
      }
      MapRCallBackQueue cbq = req.getCallBackQueue();
      // The loop stops at the first put that would be skipped or has another queue, and the outer
      // loop then handles that put.
      while (req != null && !req.shouldSkipCallBack() &&     req.getCallBackQueue() == cbq) {
        requests.add(req.getAsyncRequest());
        responses.add(error);
        // done with this put now. nothing to do with this
        // callback now.
        MapRPut t = req.next;
        req.next = null;
        req = t;
        if (req != null) {
          req.setStatus(status);      
        }
      }
      cbq.runCallbackChain(requests, responses);
    }
  }
}
