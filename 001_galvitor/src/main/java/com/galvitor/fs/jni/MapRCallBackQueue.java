/*
 * Runs a callback chain over lists of requests and responses.
 */
package com.galvitor.fs.jni;

import java.util.LinkedList;

public interface MapRCallBackQueue {
  void runCallbackChain(LinkedList<Object> requests, LinkedList<Object> responses);
}
