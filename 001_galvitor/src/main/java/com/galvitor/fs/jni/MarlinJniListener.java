package com.galvitor.fs.jni;

/**
 *  A client class used by marlin library to export subscription API primitives.
 */
public abstract class MarlinJniListener extends MarlinJniClient {
    
    // Primitive to open a listener and return its native handle
    protected final native long OpenListener(String topicName, String groupId, int maxPoll, boolean offsetManager,
                                   boolean startFromBegining, long sessTimeout, MarlinCommitCallbackWrapper ccwrap,
                                   long hbIntvl, int fMinBytes, int fMaxBytes, int fMaxWaitTime, int qLimit,
                                   String clientId, String serviceClass, long reqTimeout, boolean isSpecial,
                                   MapRUserInfo userInfo,  final int retryBackoffMs, final int reconnectBackoffMs);

    // Primitive to retrieve list of topic partitions assigned to the listener
    protected final native int AssignmentList(long handle, NativeData result);
    // Primitive to retrieve list of topics the listener has subscribed for
    protected final native int SubscriptionList(long handle, MarlinStringArrayWrapper result);
    // Primitive to generate a subscription request reqp consuming a pattern topicName
    protected final native int  SubscribeRegex(long handle, String patternString, MarlinRebalanceCallbackWrapper rwrap);
    // Primitive to generate a subscription request reqp consuming a list of topics
    protected final native int SubscribeTopics(long handle, String[] strArray, MarlinRebalanceCallbackWrapper rwrap);
    // Primitive to consume a list of topic partitions
    protected final native int AssignFeeds(long handle, String[] topicNames, int[] partitionIds);
    // Primitive to unsubscribe registered topic subscription
    protected final native int Unsubscribe(long handle);
    // Primitive to fetch messages given timeout value and offset from start
    protected final native int Poll(long handle, long timeout, NativeData result);
    // Primitive to signal message listener to fire event
    protected final native void Wakeup(long handle);
    // Primitive to save the offsets for a list of topic partitions, specifies
    // whether to run in blocking or non-blocking mode, callback specifies a
    // list of tasks to be executed after the API call is complete
    protected final native int Commit(long ctx, String[] topicNames, int[] partitionIds, long[] offsets, String[] metadata, boolean isAsync, MarlinCommitCallbackWrapper ccwrap);
    // Primitive to commit offsets for all the partitions, specifies whether to
    // run the task in blocking or non-blocking mode, callback specifies list
    // of tasks which should be executed after the API finishes.
    protected final native int CommitAll(long ctx, boolean isAsync, MarlinCommitCallbackWrapper ccwrap);
    // Primitive to change offsets for a list of topic partitions
    protected final native int Seek(long listenerPtr, String[] topicNames, int[] partitionIds, long[] offsets);
    // Primitive to fetch latest commited offset for a topic partition
    protected final native int QueryCursor(long handle, String topicName, int partition, MarlinOffsetAndMetadataWrapper result);
    // Primitive to fetch current offset for a topic partition
    protected final native int QueryPosition(long ctx, String topicName, int partition, NativeData result);
     // Primitive to fetch partition information for given topic name
    protected final native int GetTopicInfo(long ctx, String topic);
    // Primitive to fetch stream information for given stream name
    protected final native int GetTopicsFromStream(long ctx, String topic, MarlinStringArrayWrapper result);
    // Primitive to pause message consumption for given topic partitions
    protected final native int Pause(long ctx, String[] topicName, int[] partition);
    // Primitive to resume message consumption for given topic partitions
    protected final native int Resume(long ctx, String[] topicName, int[] partition);
    // Primitive to collect all paused topic partitions
    protected final native int Paused(long handle, NativeData result);
    // Primitive to wrap group membership sync barrier
    protected final native byte[] Join(long ctx, byte[] sdata, MarlinJoinCallbackWrapper jdata);
    // Primitive to retrieve offsetselements closest to provided timestamps
    protected final native int OffsetsForTimes(long ctx, String[] topicName, int[] partition, int num_elements, long[] query_offsets, long[] offsets, long[] result);
    // Primitive to compute latest offset for a list of marlin partitions
    protected final native int EndOffsets(long ctx, String[] topicName, int[] partition, long[] offsets, int num_elements);
    // Primitive to regex instantiate background task for refreshing subscribed streams
    protected final native int TopicRefresherRegex(long ctx, String topic, MarlinTopicRefreshRegexListenerWrapper cbackobj);
    // Primitive to instantiate background task for refreshing subscribed list of streams
    protected final native int TopicRefresherList(long ctx, String[] topic, MarlinTopicRefreshListListenerWrapper cbackobj);
    // Primitive to release previously opened resources
    protected final native void CloseListener(long ctx, long listenerPtr);

    /**
     * Callback interfaces in this class are handed to the native primitives above, so keep method
     * names and parameter types in step with the native side. This one is passed to
     * TopicRefresherRegex.
     */
    public interface MarlinTopicRefreshRegexListenerWrapper {
        void updatedTopics(NativeData data);
    }

    /**
     * Passed to TopicRefresherList; it has the same updatedTopics shape as the regex refresher
     * callback but is a separate type.
     */
    public interface MarlinTopicRefreshListListenerWrapper {
        void updatedTopics(NativeData data);
    }

    /**
     * Passed to Join along with the sync data; onJoin and onRejoin both receive raw byte arrays.
     */
    public interface MarlinJoinCallbackWrapper {
        void onJoin(byte[] data);
        void onRejoin(byte[] data);
    }

    /**
     * Filled by QueryCursor with the committed offset and its metadata string for one topic
     * partition.
     */
    public interface MarlinOffsetAndMetadataWrapper {
        void SetOffsetAndMetadata(String metadata, long offset);
    }

    /**
     * Result holder for SubscriptionList and GetTopicsFromStream. The list arrives as one string
     * plus per-element lengths and offsets arrays, with size giving the element count.
     */
    public interface MarlinStringArrayWrapper {
        void SetStringArrayElements(String strValues, int[] lengths, int[] offsets, int size);
    }

    /**
     * Passed by SubscribeRegex and SubscribeTopics; assignment and revocation each arrive as
     * NativeData.
     */
    public interface MarlinRebalanceCallbackWrapper {
        void onPartitionsAssigned(NativeData data);
        void onPartitionsRevoked(NativeData data);
    }

    // Class interface to invoke commit apis asynchronously registered tasks
    public interface MarlinCommitCallbackWrapper {
        /**
         * Used by OpenListener, Commit and CommitAll; elements is the count passed alongside the
         * offsets and md arrays.
         */
        void onComplete(NativeData data, long[] offsets, String[] md, int elements);
    }
}
