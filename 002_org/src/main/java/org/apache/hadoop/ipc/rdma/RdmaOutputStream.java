package org.apache.hadoop.ipc.rdma;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;

import org.apache.hadoop.ipc.RdmaClient;

/**
 * Buffers client writes in a pooled buffer that grows by doubling, and sends it on flush.
 */
public class RdmaOutputStream extends OutputStream {
	private int epid = -1;	 // end point id.
	private ByteBuffer outBuffer;
	private int contextId = -1;

	/**
	 * Null until the first refreshOutputBuffer with both values; they key the size history when
	 * the buffer grows.
	 */
	private String protocol;
	private String method;
	
	public RdmaOutputStream(ByteBuffer buffer, int epid, int rdmaConnectionContextId) {
		this.outBuffer = buffer;
		this.epid = epid;
		this.contextId = rdmaConnectionContextId;
	}
	
	// Just consider this as doubling size
	private int getNewBufferSize(int pos, int limit, int length) {
		while (limit - pos < length) {
			limit = limit << 1;
		}
		return limit;
	}
	
	/**
	 * The general annotation techniques for this overridden method can be found
	 * in the superclass.
	 */
	@Override
	public void write(int b) throws IOException {
		if (!outBuffer.hasRemaining()) {
			outBuffer = RdmaBufferPool4Client.updateOutputBuffer(contextId, protocol, method,
					outBuffer,
					getNewBufferSize(outBuffer.position(), outBuffer.limit(), 1));
		}
		outBuffer.put((byte)b);
	}

	/**
	 * The general annotation techniques for this overridden method can be found
	 * in the superclass.
	 */
	@Override
	public void write(byte[] b) throws IOException {
		write(b, 0, b.length);
	}

	/**
	 * The general annotation techniques for this overridden method can be found
	 * in the superclass.
	 */
	@Override
	public void write(byte[] b, int off, int len) throws IOException {
		if (b == null) {
			throw new NullPointerException();
		} else if ((off < 0) || (off > b.length) || (len < 0)
				|| ((off + len) > b.length) || ((off + len) < 0)) {
			throw new IndexOutOfBoundsException();
		} else if (len == 0) {
			return;
		}
		
		// Growth copies the pending bytes into a buffer of the doubled size and returns the old
		// one to the pool.
		if (outBuffer.remaining() < len) {
			outBuffer = RdmaBufferPool4Client.updateOutputBuffer(contextId, protocol, method,
					outBuffer,
					getNewBufferSize(outBuffer.position(), outBuffer.limit(), len));
		}
		outBuffer.put(b, off, len);
	}
	
	/**
	 * Flush the output data in the RdmaOutputStream buffer.
	 */
	@Override
	public void flush() throws IOException {
		if (outBuffer == null) {
			return;
		}

		// Makes at most 4 send attempts, 1 ms apart; a negative ucrSend result counts as failure.
		// Interrupts during the wait are ignored.
		int retry = 0;
		while (true) {
			if (outBuffer.position() > 0) {
				int len = outBuffer.position();
				int value = RdmaClient.ucrSend(epid, len,
						outBuffer, contextId);
				
				if (value < 0) {
					retry++;
					if (retry > 3) {
						throw new IOException("RDMA send to ctxid " + contextId + " epid " + epid +
								" len " + len + " failed.");
					}
					try {
						// wait for a while before retrying the send
						Thread.sleep(1);
					} catch (InterruptedException e) {
						
					}
				} else {
					//Reset buffer to make sure the buffer is clear for next run.
					outBuffer.clear();
					return;
				}
			} else {
				return;
			}
		}
	}

	/**
	 * Flushes any pending data in the output buffer.
	 */
	@Override
	public void close() throws IOException {
		if ((outBuffer != null) && (outBuffer.position() > 0)) {
			flush();
		}
	}
	
	/**
	 * Prepare the output buffer for a call.
	 * It's designed to support Hadoop RPC client input params are different
	 * and invoked multiple pieces of data at one time.
	 */
	public void refreshOutputBuffer(String protocol, String methodName) {
		// Same call as before: keep the current buffer and its pending bytes.
		if ((this.protocol != null) &&
				(this.method != null) &&
				(this.protocol.equals(protocol)) &&
				(this.method.equals(methodName))) {
			if (outBuffer != null) {
				return;
			}
			
			outBuffer = RdmaBufferPool4Client.getOutputBufferByHistory(contextId, protocol, methodName);
			outBuffer.clear();
			return;
		} else if ((protocol == null) || (methodName == null)) {
			if (outBuffer == null) {
			  outBuffer = RdmaBufferPool4Client.getAnyOutputBuffer(contextId);
				outBuffer.clear();
			}
			return;
		} else {
			// protocol and methodName won't be null here
			// Call GetOutputBufferByHistory before return current buffer.
			this.protocol = protocol;
			this.method = methodName;

			ByteBuffer bb = RdmaBufferPool4Client.getOutputBufferByHistory(contextId, protocol, methodName);
			bb.clear();

			// Switching calls: move pending bytes into a history-sized buffer; put throws
			// BufferOverflowException if they exceed its capacity.
			if (outBuffer != null) {
				if (outBuffer.position() > 0) {
					// Had send into this stream before
					outBuffer.flip();

					// Copy data from the current outputbuffer to the new one
					bb.put(outBuffer);
				}
				// Return the old buffer to the buffer pool.
				RdmaBufferPool4Client.returnOutputBuffer(outBuffer);
			}
			outBuffer = bb;
		}
	}
}
