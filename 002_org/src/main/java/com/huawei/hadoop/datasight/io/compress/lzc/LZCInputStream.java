package com.huawei.hadoop.datasight.io.compress.lzc;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Uncompresses its LZC source on the first read and serves the plain bytes.
 */
public class LZCInputStream extends InputStream {
	private final InputStream source;
	private ByteArrayInputStream plain;

	public LZCInputStream(InputStream source) {
		this.source = source;
	}

	private ByteArrayInputStream plain() throws IOException {
		if (plain == null) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			LZCStream.uncompress(source, out);
			plain = new ByteArrayInputStream(out.toByteArray());
		}
		return plain;
	}

	@Override
	public int read() throws IOException {
		return plain().read();
	}

	@Override
	public int read(byte[] b, int off, int len) throws IOException {
		return plain().read(b, off, len);
	}

	@Override
	public void close() throws IOException {
		source.close();
	}
}
