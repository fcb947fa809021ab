package com.huawei.hadoop.datasight.io.compress.lzc;

import java.util.Arrays;

/**
 * A growable byte buffer: bytes are appended at the end and read through rawBuffer().
 */
public class ByteBuffer {
	private byte[] buffer;
	private int size;

	public ByteBuffer(int initialCapacity) {
		buffer = new byte[initialCapacity];
	}

	public void append(byte b) {
		if (size == buffer.length) {
			buffer = Arrays.copyOf(buffer, size * 2 + 1);
		}
		buffer[size++] = b;
	}

	/** The backing array; only the first size() bytes are valid. */
	public byte[] rawBuffer() {
		return buffer;
	}

	public int size() {
		return size;
	}

	public void reset() {
		size = 0;
	}
}
