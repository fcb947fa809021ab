package com.huawei.hadoop.datasight.io.compress.lzc;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Collects all bytes written and compresses them into the target in LZC format on end(); close()
 * ends the stream but leaves the target open for the caller.
 */
public class LZCOutputStream extends OutputStream {
	private final OutputStream target;
	private final ByteArrayOutputStream plain = new ByteArrayOutputStream();
	private boolean ended = false;

	public LZCOutputStream(OutputStream target) {
		this.target = target;
	}

	@Override
	public void write(int b) {
		plain.write(b);
	}

	@Override
	public void write(byte[] b, int off, int len) {
		plain.write(b, off, len);
	}

	public void end() throws IOException {
		if (!ended) {
			ended = true;
			LZCStream.compress(new ByteArrayInputStream(plain.toByteArray()), target);
		}
	}

	@Override
	public void close() throws IOException {
		end();
	}
}
