package org.apache.hadoop.ipc.rdma;

import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.LinkedList;

import org.apache.hadoop.ipc.RdmaClient;

/**
 * This class is mainly used for buffer pool on client side
 * Here we use history length of send buffer per protocol and method
 * so that buffers of a fitting size can be reused.
 *
 */
public class RdmaBufferPool4Client {
	/**
	 * Shared by all callers and only touched under the class lock of the synchronized methods
	 * below.
	 */
	private static HashMap<String, Integer> requestSizeHistory = new HashMap<String, Integer>();
	private static HashMap<Integer, LinkedList<ByteBuffer>> requestBufferPool = new HashMap<Integer, LinkedList<ByteBuffer>>();

	/**
	 * Runs under the caller's class lock. Takes a pooled buffer of exactly this capacity, else
	 * allocates one.
	 */
	private static ByteBuffer getOutputBufferBySize(int contextId, String protocolName, String methodName, Integer size) {
	  LinkedList<ByteBuffer> bufferPool = requestBufferPool.get(size);
	  if (bufferPool != null && bufferPool.size() > 0) {
	    return bufferPool.removeFirst();
	  } else {
	    return RdmaClient.getBuffer(contextId, 1, 0, size);
	  }
	}

	public synchronized static ByteBuffer getOutputBufferByHistory(int contextId, String protocolName, String methodName) {
	  String key = protocolName + methodName;
	  if (requestSizeHistory.containsKey(key)) {
	    // Get the length of a buffer
	    // with the same protocol and method from history
	    Integer size = requestSizeHistory.get(key);
	    return getOutputBufferBySize(contextId, protocolName, methodName, size);
	  } else {
	    // Get a default buffer
	    requestSizeHistory.put(key, RdmaConstants.DEFAULT_SEND_BUFFER_SIZE);
	    return getOutputBufferBySize(contextId, protocolName, methodName,
	        RdmaConstants.DEFAULT_SEND_BUFFER_SIZE);
	  }
	}


	/**
	 * Stores newlen as this pair's size, so later getOutputBufferByHistory calls start at the
	 * grown size.
	 */
	public synchronized static ByteBuffer updateOutputBuffer(
			int contextId,
			String protocolName,
			String methodName,
			ByteBuffer srcBuffer,
			int newlen) {

		// Update history
		String key = protocolName + methodName;
		requestSizeHistory.put(key, newlen);

		// Get a new buffer according to newlen
		ByteBuffer newbuf = getOutputBufferBySize(contextId, protocolName, methodName, newlen);

		// Flip so only the bytes written so far are copied.
		srcBuffer.flip();
		newbuf.put(srcBuffer);

		// Return the old srcBuffer
		RdmaBufferPool4Client.returnOutputBuffer(srcBuffer);

		return newbuf;
	}

	public synchronized static void returnOutputBuffer(ByteBuffer sendBuffer) {
	  if (sendBuffer == null) {
	    return;
	  }
	  // Cleared so the next taker starts at position 0; pools are keyed by capacity.
	  sendBuffer.clear();
	  LinkedList<ByteBuffer> bufferPool = requestBufferPool.get(sendBuffer.capacity());
	  if (bufferPool == null) {
	    bufferPool = new LinkedList<ByteBuffer>();
	    requestBufferPool.put(sendBuffer.capacity(), bufferPool);
	  }
	  bufferPool.addLast(sendBuffer);
	}

  public synchronized static ByteBuffer getAnyOutputBuffer(int contextId) {
    return getOutputBufferBySize(contextId, null, null, RdmaConstants.DEFAULT_SEND_BUFFER_SIZE);
  }
}
