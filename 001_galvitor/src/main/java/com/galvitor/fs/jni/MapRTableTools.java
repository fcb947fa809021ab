/*
 * Declares the static native calls for table reads and writes; most take client and table pointers
 * as longs, and many also take a MapRUserInfo. Scans go through a long handle: GetScanner returns
 * it, and ScanNext, ScannerClearOldBuffer and ScannerClose take it. Bulk loads follow the same
 * shape, with GetBulkLoader returning the blptr that the append and close calls take. Index sync
 * tracking is spread over CreateJNISyncStateTracker, CheckIndexSyncState and
 * ReleaseJNISyncStateTracker.
 */
package com.galvitor.fs.jni;

import java.nio.ByteBuffer;

public class MapRTableTools {
  public static native int FlushPuts(long clientPtr, long tablePtr);
  public static native long GetLastUpdateTime(long tablePtr);
  /**
   * Takes a batch of MapRPut objects, each carrying its own type, request and callback queue
   * fields.
   */
  public static native int PutOrDeleteRPC(long clientPtr, long tablePtr, MapRPut[] puts, boolean forceflush,
      boolean ack, boolean ordered, MapRUserInfo userInfo);
  public static native int GetRPC(long clientPtr, long tablePtr, MapRGet[] gets, boolean addCr, boolean isRaw, MapRUserInfo userInfo);
  public static native int IncrementRPC(long clientPtr, long tablePtr, MapRIncrement inc, boolean flushFirst, MapRUserInfo userInfo); 
  public static native int AppendRPC(long clientPtr, long tablePtr, MapRPut put, boolean forceflush, boolean isDelete, MapRUserInfo userInfo);
  public static native int FreeArena(long clientPtr, long tablePtr, long off);
  public static native int CheckAndPutOrDeleteRPC(long clientPtr, long tablePtr, byte[] rowKey, boolean isInc, 
      int op, byte[] cf, byte[] column, MapRPut put, boolean isAppend, MapRUserInfo userInfo);
  public static native int UpdateAndGetRPC(long clientPtr, long tablePtr, byte[] rowKey, boolean isBuffered, boolean ack,
      MapRRowConstraint cprMutate, byte[] filter, MapRPut[] puts, boolean isTransactional, MapRUserInfo userInfo);
  /**
   * The caller supplies the MapRResult array that receives rows, with maxReqRows passed beside it.
   */
  public static native int ScanNext(long clientPtr, long tablePtr, long handle, int maxReqRows, MapRResult res[], MapRUserInfo userInfo);
  public static native int ScannerClose(long clientPtr, long tablePtr, long handle);
  public static native int ScannerClearOldBuffer(long clientPtr, long tablePtr, long handle);
  public static native long GetScanner(long clientPtr, long tablePtr, MapRScan scan, MapRUserInfo userInfo);
  public static native long GetBulkLoader(long clientPtr, long tablePtr, byte[] localPath, MapRUserInfo userInfo);
  public static native int BulkLoaderAppend(long clientPtr, long tablePtr, long blptr, MapRPut[] puts, MapRUserInfo userInfo);
  /**
   * Takes MapRJSONPut objects instead of MapRPut, and no user info.
   */
  public static native int BulkLoaderAppendEncoded(long clientPtr, long tablePtr, long blptr, MapRJSONPut[] puts);
  public static native int BulkLoaderClose(long clientPtr, long tablePtr, long blptr);
  public static native byte[] GetSchema(long clientPtr, long tablePtr, long tscb);
  /**
   * The name and id lookups return their value directly and take a MapRConstants.ErrorValue for
   * the error outcome.
   */
  public static native String GetColumnFamilyName (long clientPtr, long tablePtr, int id, MapRConstants.ErrorValue err);
  public static native int GetColumnFamilyId (long clientPtr, long tablePtr, String name, MapRConstants.ErrorValue err);
  /**
   * The outcome object is res, a MapRUpdateAndGet, which CheckAndMutateRPC and UpdateRecordRPC
   * also take.
   */
  public static native int CheckAndReplaceOrDeleteRPC(long clientPtr, long tablePtr, ByteBuffer row, 
                                                      ByteBuffer jsonBufs[], int jsonBufOffsets[], 
                                                      byte[] cf, ByteBuffer colName, 
                                                      boolean forceFlush, boolean isDelete, MapRUpdateAndGet res,
                                                      MapRUserInfo userInfo);
  public static native int CheckAndMutateRPC(long clientPtr, long tablePtr, ByteBuffer row, ByteBuffer jsonBufs[],
      int jsonBufOffsets[], byte cf[], ByteBuffer colName, boolean forceFlush, MapRUpdateAndGet res, MapRUserInfo userInfo);
  public static native int UpdateRecordRPC(long clientPtr, long tablePtr, ByteBuffer row, ByteBuffer jsonBufs[],
      int jsonBufOffsets[], byte cf[], boolean forceFlush, MapRUpdateAndGet res, MapRUserInfo userInfo);
  public static native int CreateJNISyncStateTracker(long clientPtr, long tablePtr, IndexSyncStateTracker tracker,
      byte[][] indexNames, byte[][] hiddenTableNames, long tsToCheck);
  public static native int CheckIndexSyncState(IndexSyncStateTracker tracker, long tablePtr);
  public static native int ReleaseJNISyncStateTracker(long trackerPtr);
  public static native boolean HasSecondaryIndex(long clientPtr, long tabPtr);

}
