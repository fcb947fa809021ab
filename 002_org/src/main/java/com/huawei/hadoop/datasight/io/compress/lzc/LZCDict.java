package com.huawei.hadoop.datasight.io.compress.lzc;

/**
 * The decompressor's string table: each code above 256 is a prefix code plus one byte. Codes 0-255
 * are the single bytes and 256 is the clear code, so new entries start at 257.
 */
public class LZCDict {
	private static final int FIRST_CODE = 257;
	private final int[] prefixes;
	private final byte[] suffixes;
	private int size = FIRST_CODE;

	public LZCDict(int capacity) {
		prefixes = new int[capacity];
		suffixes = new byte[capacity];
	}

	/** Replaces the contents of entry with the string of code. */
	public void get(int code, ByteBuffer entry) {
		entry.reset();
		while (code >= FIRST_CODE) {
			entry.append(suffixes[code]);
			code = prefixes[code];
		}
		entry.append((byte) code);
		byte[] raw = entry.rawBuffer();
		for (int i = 0, j = entry.size() - 1; i < j; i++, j--) {
			byte t = raw[i];
			raw[i] = raw[j];
			raw[j] = t;
		}
	}

	public void put(int prefixCode, byte b) {
		prefixes[size] = prefixCode;
		suffixes[size] = b;
		size++;
	}

	public int size() {
		return size;
	}

	public void reset() {
		size = FIRST_CODE;
	}
}
