package com.galvitor.fs.jni;

/**
 * A client class to be used by marlin-producer library to export production API primitives.
 */
public abstract class MarlinJniProducer extends MarlinJniClient {

    // Primitive to open a producer and return its native handle
    protected final native long OpenProducer(String streamName, int batchSize, boolean idempotenceEnable,
                                   boolean autoFlushEnable, boolean compression, long lingerTime,
                                   long opTimeout, long maxTimeoutMsg, String clientId, MapRUserInfo userInfo);

    // Primitive to retrieve the default cluster path used for partition creation    
    protected final native String GetDefaultClusterPath(long ctx);
    // Primitive to send data to designated topic partition id
    protected final native int Send(long ctx, long callbackPtr, byte[] value, int value_len, int[] requiredAcks, int[] partitionIds, long[] offsets, int[] timestamps, MarlinProducerResult[] resList, int size);
    // Primitive to flush cached messages to respective partition leader
    protected final native int Flush(long ctx);
    // Primitive to fetch partition information for given topic name
    protected final native int GetTopicInfo(long ctx, String topic);
    // Primitive to release previously allocated resources for a producer 
    protected final native void CloseProducer(long ctx);
}
