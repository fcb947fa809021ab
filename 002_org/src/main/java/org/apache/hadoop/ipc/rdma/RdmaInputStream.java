package org.apache.hadoop.ipc.rdma;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;

/**
 * This class provides a concrete implementation of <code>InputStream</code> 
 * that reads from the rdma buffer
 *
 */
public class RdmaInputStream extends InputStream {
	/**
	 * Each thread reads its own buffer; a thread that never set one gets null here.
	 */
	private ThreadLocal<ByteBuffer> inBuffer = new ThreadLocal<ByteBuffer>();
	private int epid = -1;	 // end point id.
	private int contextId = -1;
	
	public RdmaInputStream() {
		
	}
	
	public RdmaInputStream(ByteBuffer buffer, int epid, int ctxid) {
		if (buffer != null) {
			inBuffer.set(buffer);
		}
		this.epid = epid;
		this.contextId = ctxid;
	}

	/**
	 * The general annotation techniques for this overridden method can be found
	 * in the superclass.
	 */
	@Override
	public int read() throws IOException {
		// Masked to 0..255; at the end this throws BufferUnderflowException rather than returning
		// -1.
		return inBuffer.get().get() & 0xFF;
	}

	/**
	 * The general annotation techniques for this overridden method can be found
	 * in the superclass.
	 */
	@Override
	public int read(byte[] b) throws IOException {
		return read(b, 0, b.length);
	}

	/**
	 * The general annotation techniques for this overridden method can be found
	 * in the superclass.
	 */
	@Override
	public int read(byte[] b, int off, int len) throws IOException {
		// Copies exactly len bytes or throws BufferUnderflowException; never a partial read.
		inBuffer.get().get(b, off, len);
		return len;
	}

	/**
	 * The general annotation techniques for this overridden method can be found
	 * in the superclass.
	 */
	@Override
	public long skip(long n) throws IOException {
		throw new IOException("skip not supported now");
	}

	/**
	 * Discard the input buffer of the current thread.
	 */
	@Override
	public void reset() {
		inBuffer.set(null);
	}
	
	public void setInBuffer(ByteBuffer buffer) {
		inBuffer.set(buffer);
	}

	/**
	 * Calls <code>reset()</code>. 
	 */
	@Override
	public void close() throws IOException {
		reset();
		// Ids are plain fields, so these resets apply to every thread, unlike reset().
		epid = -1;
		contextId = -1;
	}
	
	public int getContextId() {
		return contextId;
	}
}
