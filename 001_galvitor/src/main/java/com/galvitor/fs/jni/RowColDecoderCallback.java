/*
 * Receives field and value offsets and lengths found by RowColDecoder.Decode, plus version and
 * delete flags.
 */
package com.galvitor.fs.jni;

public interface RowColDecoderCallback {
	void foundField(int offset, int length);
	void foundValue(int offset, int length, long TS, boolean lastValue, int deleteType, int deleteExact);
}
