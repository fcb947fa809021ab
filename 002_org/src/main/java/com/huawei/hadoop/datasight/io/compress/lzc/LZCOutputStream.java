package com.huawei.hadoop.datasight.io.compress.lzc;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Compresses the bytes written into the target in LZC format as they come: the header at once,
 * the last code on end(). close() ends the stream but leaves the target open for the caller.
 */
public class LZCOutputStream extends OutputStream {
	private final LZCStream lzc;
	private boolean ended = false;

	public LZCOutputStream(OutputStream target) throws IOException {
		lzc = LZCStream.compressor(target);
	}

	@Override
	public void write(int b) throws IOException {
		lzc.compress(b & 0xff);
	}

	@Override
	public void write(byte[] b, int off, int len) throws IOException {
		for (int i = off; i < off + len; i++) {
			lzc.compress(b[i] & 0xff);
		}
	}

	public void end() throws IOException {
		if (!ended) {
			ended = true;
			lzc.finishCompress();
		}
	}

	@Override
	public void close() throws IOException {
		end();
	}
}
