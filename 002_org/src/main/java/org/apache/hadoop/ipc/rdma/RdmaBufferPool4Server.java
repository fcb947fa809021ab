package org.apache.hadoop.ipc.rdma;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.HashMap;
import java.util.LinkedList;

import org.apache.hadoop.ipc.RdmaServer;

/**
* The response buffer contains
* 4 bytes state of the buffer (IDLE or USED)
* ... actual data
*/
public class RdmaBufferPool4Server {

	/**
	 *  indicate such a byte buffer is IDLE and could be used.
	 */
	protected final static int IDLE = 0;

	/**
	 *  indicate such a byte buffer is USED and could not be used.
	 */
	protected final static int USED = -1;

	private static HashMap<String, Integer> responseSizeHistory =
		new HashMap<String, Integer>();
	private static HashMap<Integer, LinkedList<ByteBuffer>> responseBufferPool =
	  new HashMap<Integer, LinkedList<ByteBuffer>>();

	/**
	 * Doubles limit until at least length bytes fit after pos, e.g. pos 100, limit 128, length 50
	 * gives 256.
	 */
	private static int getNewBufferSize(int pos, int limit, int length) {
		while (limit - pos < length)
			limit = limit << 1;
		return limit;
	}

  /**
   * Runs under the caller's class lock. Each pooled buffer is checked at most once, so the loop
   * ends even when all are USED; those are rotated to the back.
   */
  private static ByteBuffer getOutputBufferBySize(int contextId, String protocolName,
                                           String methodName, Integer size) {
    LinkedList<ByteBuffer> bufferPool = responseBufferPool.get(size);
    if (bufferPool != null && bufferPool.size() > 0) {
      int oldSize = bufferPool.size();
      while (oldSize > 0) {
        ByteBuffer ret = bufferPool.removeFirst();
        oldSize--;

        //  The first 4 bytes is (IDLE == 0 or USED == -1)
        if (ret.getInt(0) == IDLE) {
          //  Reset this buffer
          //  Set index as -1, which means the buffer is USED.
          ret.clear();
          // clear() put the position at 0, so the USED marker lands in the header and writing
          // resumes at offset 4.
          ret.putInt(USED);
          return ret;
        } else {
          //  Put back the used buffer to the pool.
          ret.clear();
          bufferPool.addLast(ret);
        }
      }
    }

    //  There is no IDLE buffer, allocate a new one.
    ByteBuffer ret = RdmaServer.getBuffer(contextId, 1, 0, size);
    // Native byte order is set only on freshly allocated buffers.
    ret.order(ByteOrder.nativeOrder());
    ret.clear();
    ret.putInt(USED);
    return ret;
  }

  public static synchronized ByteBuffer getOutputBufferByHistory(int contextId,
                                                                 String protocolName, String methodName) {
    String key = protocolName + methodName;
    if (responseSizeHistory.containsKey(key)) {
      // Get the length of a buffer with the same protocol and method from history
      Integer size = responseSizeHistory.get(key);
      return getOutputBufferBySize(contextId, protocolName, methodName, size);
    } else {
      // Get a default buffer
      responseSizeHistory.put(key, RdmaConstants.DEFAULT_SEND_BUFFER_SIZE);
      return getOutputBufferBySize(contextId, protocolName, methodName,
          RdmaConstants.DEFAULT_SEND_BUFFER_SIZE);
    }
  }


  public static synchronized ByteBuffer updateOutputBuffer( int contextId,
                                                            String protocolName,
                                                            String methodName,
                                                            ByteBuffer srcBuffer,
                                                            int requiredLen) {
    // Calculate the new buffer size.
    int newlen = getNewBufferSize(srcBuffer.position(),
        srcBuffer.limit(),
        requiredLen);

    // Update history
    String key = protocolName + methodName;

    responseSizeHistory.put(key, newlen);

    // Get a new buffer according to newlen
    ByteBuffer newbuf = getOutputBufferBySize(contextId, protocolName, methodName, newlen);
    srcBuffer.flip();
    // Skip the state header, the new buffer already has its own
    srcBuffer.position(4);

    // newbuf is positioned after its own header, so the payload keeps offset 4 in both buffers.
    newbuf.put(srcBuffer);

    // Set the index to indicate the original buffer is FREE
    srcBuffer.putInt(0, IDLE);
    RdmaBufferPool4Server.returnOutputBuffer(srcBuffer);

    return newbuf;
  }

  /**
   * Does not change the state header: a buffer returned with USED in its first 4 bytes stays
   * unavailable to getOutputBufferBySize until the header reads IDLE.
   */
  public static synchronized void returnOutputBuffer(ByteBuffer sendBuffer) {
    if (sendBuffer == null) {
      return;
    } else {
      sendBuffer.clear();
    }
    LinkedList<ByteBuffer> bufferPool = responseBufferPool.get(sendBuffer.capacity());
    if (bufferPool == null) {
      bufferPool = new LinkedList<ByteBuffer>();
      responseBufferPool.put(sendBuffer.capacity(), bufferPool);
    }
    bufferPool.addLast(sendBuffer);
  }
}
