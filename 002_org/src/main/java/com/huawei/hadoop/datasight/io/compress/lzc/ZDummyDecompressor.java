package com.huawei.hadoop.datasight.io.compress.lzc;

import org.apache.hadoop.io.compress.Decompressor;

/**
 * The decompressor type ZCodec reports; ZCodec's streams uncompress by themselves and never use
 * it, so it takes no input and produces nothing.
 */
public class ZDummyDecompressor implements Decompressor {
	@Override public void setInput(byte[] b, int off, int len) { }
	@Override public boolean needsInput() { return false; }
	@Override public void setDictionary(byte[] b, int off, int len) { }
	@Override public boolean needsDictionary() { return false; }
	@Override public boolean finished() { return true; }
	@Override public int decompress(byte[] b, int off, int len) { return 0; }
	@Override public int getRemaining() { return 0; }
	@Override public void reset() { }
	@Override public void end() { }
}
