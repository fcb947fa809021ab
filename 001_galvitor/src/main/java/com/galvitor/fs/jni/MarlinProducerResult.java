/*
 * Callback receiving per-send status (error code, topic reference, offset, exception) and a
 * completion signal.
 */
package com.galvitor.fs.jni;

public interface MarlinProducerResult {
    public void done(int errref, long topicRef, long offset, Exception ex);
    public void onCompletion();
}
