package com.huawei.hadoop.datasight.io.compress.lzc;

import java.io.IOException;
import java.io.InputStream;

/**
 * Uncompresses its LZC source code by code as the plain bytes are read; the header is read on the
 * first read.
 */
public class LZCInputStream extends InputStream {
	private final InputStream source;
	private LZCStream lzc;
	// The plain bytes of the last code, served from position on; null at the end of the data.
	private ByteBuffer entry;
	private int position;
	private final byte[] one = new byte[1];

	public LZCInputStream(InputStream source) {
		this.source = source;
	}

	@Override
	public int read() throws IOException {
		return read(one, 0, 1) < 0 ? -1 : one[0] & 0xff;
	}

	/**
	 * Fills b up to len bytes, fewer only at the end of the data.
	 */
	@Override
	public int read(byte[] b, int off, int len) throws IOException {
		if (lzc == null) {
			lzc = LZCStream.uncompressor(source);
			entry = lzc.uncompressNext();
		}
		int done = 0;
		while (entry != null && done < len) {
			if (position == entry.size()) {
				entry = lzc.uncompressNext();
				position = 0;
				continue;
			}
			int n = Math.min(len - done, entry.size() - position);
			System.arraycopy(entry.rawBuffer(), position, b, off + done, n);
			position += n;
			done += n;
		}
		return done > 0 || len == 0 ? done : -1;
	}

	@Override
	public void close() throws IOException {
		source.close();
	}
}
