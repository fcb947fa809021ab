package com.huawei.hadoop.datasight.io.compress.lzc;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * LZC compression/decompression stream. Note that no checksum is generated.
 * 
 */
public class LZCStream {
	// These two private stream members cannot both be non-null.
	private InputStream in;
	private OutputStream out;

	/**
	 * Bits are packed least significant first; offset counts how many valid bits buffer holds.
	 */
	private int    buffer;
	private int    offset;
	private int    size;

	// Encoder and decoder state, kept between calls so that data can be streamed through.
	private LZCHash    hash;
	private LZCDict    dict;
	private ByteBuffer entry;
	private boolean    blockMode;
	private int        maxMaskSize;
	private int        wCode    = -1;
	private int        codeCount = 0;
	// Codes start with 9 bits.
	private int        maskSize = 9;

	LZCStream(InputStream input) { in  = input; }
	LZCStream(OutputStream output) { out = output; }

	int size() { return size; }

	/**
	 * Returns -1 if the input ends before numBits bits are available, so a trailing partial code
	 * is dropped.
	 */
	int readCode(int numBits) throws IOException {
		while (offset < numBits) {
			int tmp = in.read();
			if (tmp < 0) return -1;
			buffer |= tmp << offset;
			offset += 8;
		}
		int mask = (1 << numBits) -1;
		int code = buffer & mask;
		buffer >>>= numBits;
		offset -= numBits;
		return code;
	}

	void writeCode(int code, int numBits) throws IOException {
		int mask = (1 << numBits) -1;
		buffer |= (mask & code) << offset;
		offset += numBits;
		while (offset > 8) {
			out.write((byte)buffer);
			size++;
			buffer >>>= 8;
			offset -= 8;
		}
	}

	/**
	 * Writes the last partial byte with zero high bits; offset may end below zero.
	 */
	void end() throws IOException {
		while (offset > 0) {
			out.write((byte)buffer);
			size++;
			buffer >>>= 8;
			offset -= 8;
		}
		out.flush();
	}

	// Reference: "A Technique for Highspeed Lossless Data Compression"
	//             by Terry A. Welch, IEEE Computer June 1984.

	/**
	 * Compress plain data into LZC format.
	 * 
	 * @param  in InputStream to read plain data from.
	 * @param  out OutputStream to write compressed data to.
	 * @return Number of bytes written (compressed size)
	 * @throws IOException
	 */
	public static int compress(InputStream in, OutputStream out) throws IOException {
		LZCStream  lzwOut  = compressor(out);
		int        k;

		while ((k = in.read()) >= 0) {
			lzwOut.compress(k);
		}
		lzwOut.finishCompress();

		// Counts only code bytes; the three header bytes are not included.
		return lzwOut.size();
	}

	/**
	 * Writes the LZC header to out and returns the encoder that compress(int) feeds.
	 */
	static LZCStream compressor(OutputStream out) throws IOException {
		// Write header bytes.
		out.write(31);
		// 31 and -99 (0x9D as a byte) give the magic 0x1F9D = 8093 that uncompress checks.
		out.write(-99);
		// Block mode, at most 16 bits per code.
		int flags = 144;
		// 144 = 0x90: bit 0x80 marks block mode and the low five bits give 16, the widest code.
		out.write((byte)flags);

		LZCStream  lzwOut  = new LZCStream(out);
		lzwOut.hash = new LZCHash(65536);
		return lzwOut;
	}

	/**
	 * Compresses one plain byte k (0 to 255).
	 */
	void compress(int k) throws IOException {
		int wkCode = hash.putOrGet(wCode, (byte)k);
		if (wkCode >= 0) {
			wCode = wkCode;
		} else {
			writeCode(wCode, maskSize);
			// Only a result other than -2 can widen the codes; for example, 9-bit codes become
			// 10-bit once the table holds 513 entries.
			if (wkCode != -2) {
				if (hash.size() > (1 << maskSize))
					maskSize++;
			}
			wCode = k;
		}
		// The clear code is written at the current width, which is the width the reader uses
		// when it meets it.
		if (wCode < 256 && hash.size() >= 65536) {
			// Dictionary full: emit the clear code and start over.
			writeCode(256, maskSize);
			hash.reset();
			maskSize = 9;
		}
	}

	/**
	 * Writes the last code and the last partial byte.
	 */
	void finishCompress() throws IOException {
		if (wCode >= 0) {
			writeCode(wCode, maskSize);
		}
		end();
		out.flush();
	}

	/**
	 * Uncompress LZC formatted data.
	 * 
	 * @param  in InputStream to read LZC data from.
	 * @param  out OutputStream to write uncompressed data to.
	 * @return Number of bytes written (uncompressed size)
	 * @throws IOException
	 */
	public static int uncompress(InputStream in, OutputStream out)
			throws IOException {
		LZCStream          lzwIn    = uncompressor(in);
		ByteBuffer         entry;
		int                bytes    = 0;

		while ((entry = lzwIn.uncompressNext()) != null) {
			out.write(entry.rawBuffer(), 0, entry.size());
			bytes += entry.size();
		}
		return bytes;
	}

	/**
	 * Reads and checks the LZC header from in and returns the decoder that uncompressNext reads.
	 */
	static LZCStream uncompressor(InputStream in) throws IOException {
		// Read header bytes.
		int magic = (in.read() << 8) | in.read();
		// A missing header byte reads as -1, which gives a value other than 8093.
		if (magic != 8093) {
			throw new RuntimeException("Bad magic number " + magic);
		}
		int flags = in.read();
		boolean blockMode = (flags & 0x80) != 0;
		int maxMaskSize = flags & 0x1f;
		if (maxMaskSize > 16) {
			throw new RuntimeException("Cannot handle "
					+ maxMaskSize + " bits");
		}

		LZCStream          lzwIn    = new LZCStream(in);
		lzwIn.blockMode = blockMode;
		lzwIn.maxMaskSize = maxMaskSize;
		lzwIn.dict = new LZCDict(1 << maxMaskSize);
		lzwIn.entry = new ByteBuffer(128);
		return lzwIn;
	}

	/**
	 * Decodes the next code.
	 * 
	 * @return the plain bytes of the code, valid until the next call, or null at the end of the
	 *         data
	 */
	ByteBuffer uncompressNext() throws IOException {
		int                k;
		int                dictSize;

		while ((k = readCode(maskSize)) >= 0) {
			codeCount++;
			if (k == 256) {
				// Clear code: in block mode skip the rest of the current group of 8 codes.
				if (blockMode) {
					// codeCount restarts at zero on each widening, so groups of eight are counted
					// at the current width.
					while (codeCount % 8 != 0) {
						codeCount++;
						readCode(maskSize);
					}
				}
				entry.reset();
				dict.reset();
				wCode = -1;
				maskSize = 9;
				continue;
			}
			dictSize = dict.size();
			if (k < dictSize) {
				dict.get(k, entry);
			} else if (k == dictSize) {
				// A code equal to the table size is the previous string plus its own first byte;
				// entry still holds the previous string here.
				entry.append(entry.rawBuffer()[0]);
			} else {
				throw new IOException("Invalid code " + k);
			}
			if (wCode >= 0) {
				// Once the table holds 1 << maxMaskSize entries it stops growing until a clear
				// code arrives.
				if (dictSize < (1 << maxMaskSize)) {
					dict.put(wCode, entry.rawBuffer()[0]);
					if (dictSize + 1 >= ( 1 << maskSize)
							&& maskSize < maxMaskSize) {
						maskSize++;
						codeCount = 0;
					}
				}
			}
			wCode = k;
			return entry;
		}
		return null;
	}
}
