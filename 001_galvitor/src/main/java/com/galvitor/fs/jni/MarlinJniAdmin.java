/*
 * Declares the native calls of an admin client for streams and topics. OpenAdmin returns a long
 * that the other calls take as clientPtr, and CloseAdmin takes it back. The meta and stat calls
 * return byte arrays and take a MapRConstants.ErrorValue for the outcome.
 */
package com.galvitor.fs.jni;

public abstract class MarlinJniAdmin extends MarlinJniClient {
  protected final native long OpenAdmin(MapRUserInfo userInfo);

  protected final native int CreateTopicWithDefaultFeeds(long clientPtr, String streamName, int bufferSize);

  protected final native int CreateStream(long clientPtr, String streamName, byte[] params, MapRUserInfo userInfo);
  
  protected final native int CreateTopic(long clientPtr, String topicName, int maxFeedPartitions, int defaultRetentionInSecondsOnFeeds);
  
  protected final native int EditTopic(long clientPtr, String topicName, int maxFeedPartitions, int defaultRetentionInSecondsOnFeeds);

  protected final native int CompactTopic(long clientPtr, String topicName);
  
  protected final native int DeleteTopic(long clientPtr, String topicName);
  
  /**
   * Unlike the other methods here, this call and the two stat calls are not final, so subclasses
   * may override them.
   */
  protected native byte[] GetTopicMetaEntry(long clientPtr, String streamName,
      MapRConstants.ErrorValue err);
  
  protected native byte[] StatTopicFeed(long clientPtr, String topicName, int feedNumber,
      boolean detailFeedInfo, MapRConstants.ErrorValue err);

  protected native byte[] StatFeedsOnTablet(long clientPtr, String topicName,
      int startTabletId, int numTablets, int numFeeds, MapRConstants.ErrorValue err,
      MapRUserInfo userInfo);

  protected final native void CloseAdmin(long clientPtr);
}
