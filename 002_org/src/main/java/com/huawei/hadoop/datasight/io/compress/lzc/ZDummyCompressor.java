package com.huawei.hadoop.datasight.io.compress.lzc;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.io.compress.Compressor;

/**
 * The compressor type ZCodec reports; ZCodec's streams compress by themselves and never use it,
 * so it takes no input and produces nothing.
 */
public class ZDummyCompressor implements Compressor {
	@Override public void setInput(byte[] b, int off, int len) { }
	@Override public boolean needsInput() { return false; }
	@Override public void setDictionary(byte[] b, int off, int len) { }
	@Override public long getBytesRead() { return 0; }
	@Override public long getBytesWritten() { return 0; }
	@Override public void finish() { }
	@Override public boolean finished() { return true; }
	@Override public int compress(byte[] b, int off, int len) { return 0; }
	@Override public void reset() { }
	@Override public void end() { }
	@Override public void reinit(Configuration conf) { }
}
