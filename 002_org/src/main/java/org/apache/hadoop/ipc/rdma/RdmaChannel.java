package org.apache.hadoop.ipc.rdma;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.channels.ReadableByteChannel;
import java.nio.channels.WritableByteChannel;

import org.apache.hadoop.ipc.RdmaServer;

/**
 * This class performs the actual send/receive data exchange to/from client.
 * 
 */
public class RdmaChannel implements ReadableByteChannel, WritableByteChannel {
	/**
	 * Per-thread receive buffer; the constructor's inBuffer is visible only to the constructing
	 * thread, others must call setRecvBuffer.
	 */
	private ThreadLocal<ByteBuffer> recvBuffer = new ThreadLocal<ByteBuffer>();
	private ByteBuffer sendBuffer = null;
	private int epid = -1;	 // end point id.
	private int contextId = -1; //identify the context
	private boolean open = true;
	private RdmaInputStream input = null;
	
	public RdmaChannel(ByteBuffer inBuffer, ByteBuffer outBuffer, int exchangedId, int cxtId) {
		if (inBuffer != null) {
			recvBuffer.set(inBuffer);
		}
		if (outBuffer != null) {
			sendBuffer = outBuffer;
		}
		epid = exchangedId;
		contextId = cxtId;
		input = new RdmaInputStream();
	}
	
	@Override
	public boolean isOpen() {
		return open;
	}
	
	@Override
	public void close() throws IOException {
		open = false;
	}

	/**
	 * Returns the number of bytes read
	 */
	@Override
	public int read(ByteBuffer dst) throws IOException {
		if (null == dst || (!dst.hasRemaining())) {
			return -1;	//Indicating end of stream
		}
		if(!recvBuffer.get().hasRemaining()){
			return -1;
		}
		
		int offset = dst.position();
		int len = dst.remaining(); // the amount of bytes to read
		// Reads exactly dst.remaining() bytes or none: a shorter tail throws
		// BufferUnderflowException instead of a partial read. dst must be array-backed.
		if (recvBuffer.get().remaining() < len) {
			throw new BufferUnderflowException();
		}
		recvBuffer.get().get(dst.array(), offset, len);
		dst.position(offset + len);
		return len;
	}

    /**
     * Returns the number of bytes written.
     * The data is real copied
     * The buffer is sent out when  flush function is called.
     */
	@Override
	public int write(ByteBuffer src) throws IOException {
		if (null == src) {
			return 0;
		}
		
		int len = src.remaining();
	    sendBuffer.put(src.array(), src.arrayOffset() + src.position(), len);
	    src.position(src.position() + len);
		return len;
	}

	public void flush() throws IOException {
		// Checked before the null sendBuffer test, so a missing endpoint id fails even with
		// nothing to send.
		if (epid < 0) {
			throw new IOException("Write failed due to the ep id is not gotten.");
		}
		if (sendBuffer == null) {
			return; // No response to write
		}
		// position counts the 4-byte state header, so len - 4 payload bytes are sent from offset
		// 4.
		int len = sendBuffer.position();
		if (len > 0) {
			// The first 4 bytes hold the buffer state and are not sent
			RdmaServer.ucrSend(epid, sendBuffer,
					4,
					len - 4,
					this.contextId);
			// Returned to the pool and cleared, so a repeat flush sends nothing.
			RdmaBufferPool4Server.returnOutputBuffer(sendBuffer);
			sendBuffer = null;
		}
	}
	
	public void setRecvBuffer(ByteBuffer buffer) {
		recvBuffer.set(buffer);
	}

   /**
   * Getting the input stream belongs to this channel
   * <code>RdmaChannel</code> provides a concrete implementation of
   * <code>InputStream</code>
   * <code>RdmaInputStream</code>, this method returns the input stream
   * for this channel.
   * @return the input stream for this channel.
   */
	public InputStream getInputStream() {
		// As the recv buffer may changed after call setRecvBuffer, reset the input buffer here
		input.setInBuffer(recvBuffer.get());
		return input;
	}
	
	/**
	 * Each call takes a buffer from the server pool, already marked USED with the position after
	 * its header.
	 */
	public OutputStream getOutputStream(String protocol, String method) {
		ByteBuffer buffer = RdmaBufferPool4Server.getOutputBufferByHistory(contextId, protocol, method);
		return new ByteBufferOutputStream(protocol, method, buffer, contextId);
	}
	
	/**
	 * Grows by swapping in a larger pooled buffer, so read the result through getByteBuffer, not
	 * the buffer passed in.
	 */
	public class ByteBufferOutputStream extends OutputStream {
		private ByteBuffer byteBuffer;
		private String protocol;
		private String method;
		private int contextId;
		
		public ByteBufferOutputStream(String protocol, String method, ByteBuffer buffer, int contextId) {
			this.protocol = protocol;
			this.method = method;
			this.byteBuffer = buffer;
			this.contextId = contextId;
		}
		
		public ByteBuffer getByteBuffer() {
			return byteBuffer;
		}
		
		public void setByteBuffer(ByteBuffer byteBuffer) {
			this.byteBuffer = byteBuffer;
		}

		@Override
		public void write(int b) throws IOException {
			if (!byteBuffer.hasRemaining()) {
				byteBuffer = RdmaBufferPool4Server.updateOutputBuffer(contextId, protocol, method,
						byteBuffer, 1);
			}
			byteBuffer.put((byte)b);
		}

		@Override
		public void write(byte[] bytes, int offset, int length) throws IOException {
			if (byteBuffer.remaining() < length) {
				byteBuffer = RdmaBufferPool4Server.updateOutputBuffer(contextId, protocol, method,
						byteBuffer,
						length);
			}
			byteBuffer.put(bytes, offset, length);
		}
	}

	/**
	 * Sends the response after its 4-byte header, blocking or not, then returns it to the pool.
	 */
	public void flush(ByteBuffer response, boolean isBlocking) {
		if (response == null) {
			return; // No response to write
		}
		int len = response.position();

		if (len > 0) {
			if(isBlocking) {
				RdmaServer.ucrBlockingSend(epid, response,
						4,
						len - 4,
						this.contextId);
			} else {
				RdmaServer.ucrSend(epid, response,
						4,
						len - 4,
						this.contextId);
			}
			RdmaBufferPool4Server.returnOutputBuffer(response);
			response = null;
		}
	}
}
