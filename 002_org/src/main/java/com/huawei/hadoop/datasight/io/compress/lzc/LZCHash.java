package com.huawei.hadoop.datasight.io.compress.lzc;

import java.util.HashMap;
import java.util.Map;

/**
 * The compressor's string table: maps a known string (prefix code plus one byte) to its code.
 * Codes 0-255 are the single bytes and 256 is the clear code, so new strings start at 257.
 */
public class LZCHash {
	private static final int FIRST_CODE = 257;
	private final int capacity;
	private final Map<Integer, Integer> codes = new HashMap<>();
	private int size = FIRST_CODE;

	public LZCHash(int capacity) {
		this.capacity = capacity;
	}

	/**
	 * Returns the code of the string prefixCode+b when known (the byte itself for prefixCode -1);
	 * otherwise adds it and returns -1, or returns -2 when the table is full.
	 */
	public int putOrGet(int prefixCode, byte b) {
		if (prefixCode < 0) {
			return b & 0xff;
		}
		int key = (prefixCode << 8) | (b & 0xff);
		Integer code = codes.get(key);
		if (code != null) {
			return code;
		}
		if (size >= capacity) {
			return -2;
		}
		codes.put(key, size++);
		return -1;
	}

	public int size() {
		return size;
	}

	public void reset() {
		codes.clear();
		size = FIRST_CODE;
	}
}
