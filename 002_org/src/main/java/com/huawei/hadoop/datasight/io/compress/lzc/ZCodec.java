package com.huawei.hadoop.datasight.io.compress.lzc;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;

import org.apache.hadoop.io.compress.CompressionCodec;
import org.apache.hadoop.io.compress.CompressionInputStream;
import org.apache.hadoop.io.compress.CompressionOutputStream;
import org.apache.hadoop.io.compress.Compressor;
import org.apache.hadoop.io.compress.Decompressor;

/**
 * Codec for LZC (".Z") compressed data, backed by
 * {@link LZCInputStream} and {@link LZCOutputStream}.
 *
 */
public class ZCodec implements CompressionCodec  {
    /**
     * One-byte marker that may precede the LZC data; input streams skip it when it is present.
     */
    private static final String HEADER = "Z";
    private static final int HEADER_LEN = HEADER.length();

    @Override
	public CompressionOutputStream createOutputStream(OutputStream out)
			throws IOException {
		return new ZCompressionOutputStream(out);
	}

    @Override
	public CompressionOutputStream createOutputStream(OutputStream out,Compressor compressor)
			throws IOException {
		return createOutputStream(out);
	}

	/**
	 * Dummy types are only reported, and createOutputStream ignores any compressor passed in.
	 */
	@Override
	public Class<? extends Compressor> getCompressorType() {
		return ZDummyCompressor.class;
	}

    @Override
	public Compressor createCompressor() {
		return new ZDummyCompressor();
	}

    @Override
	public CompressionInputStream createInputStream(InputStream in) throws IOException {
		return new ZCompressionInputStream(in);
	}

    @Override
	public CompressionInputStream createInputStream(InputStream in, Decompressor decompressor)
			throws IOException {
		return createInputStream(in);
	}

    @Override
	public Class<? extends Decompressor> getDecompressorType() {
		return ZDummyDecompressor.class;
	}

    @Override
	public Decompressor createDecompressor() {
		return new ZDummyDecompressor();
	}

	@Override
	public String getDefaultExtension() {
		return ".Z";
	}

	// Use this class internally. It is completely transparent to Hadoop.
	private static class ZCompressionOutputStream extends CompressionOutputStream {
        /**
         * Created lazily on the first write after construction, finish or resetState, always over
         * the same out.
         */
        private LZCOutputStream output;
        // True means the LZC output stream has to be (re)created before the next write.
        private boolean needsReset = true;

		// This OutputStream to wrap is the one written by Hadoop or applications.
        public ZCompressionOutputStream(OutputStream out)
        		throws IOException {
            super(out);
        }

		// Write header.
		private void writeStreamHeader() throws IOException {
			if (null != out) {
				out.write(HEADER.getBytes(Charset.forName("UTF-8")));
			}
		}

        @Override
        public void finish() throws IOException {
        	// A later write then starts a new LZCOutputStream on the same out. With nothing ever
        	// written, the empty LZC stream is written.
        	if (null == output) {
        		internalReset();
        	}
        	output.close();
        	needsReset = true;
        }

        private void internalReset() throws IOException {
			if (needsReset) {
				needsReset = false;
				output = new LZCOutputStream(out);
			}
		}

		@Override
		public void resetState() throws IOException {
			needsReset = true;
		}

		@Override
		public void write(int b) throws IOException {
			if (needsReset) {
				internalReset();
			}
			output.write(b);
		}

		@Override
		public void write(byte[] b, int off, int len) throws IOException {
			if (needsReset) {
				internalReset();
			}
			output.write(b, off, len);
		}

        @Override
		public void close() throws IOException {
    		// If nothing was ever written, the empty LZC stream is written; out is closed too.
    		if (null == output) {
    			internalReset();
    		}
    		output.flush();
    		output.end();
    		output.close();
    		needsReset = true;
    		out.close();
        }
    }// End of ZCompressionOutputStream

	// Use this class internally. It is completely transparent to Hadoop.
	private static class ZCompressionInputStream extends CompressionInputStream {
        private LZCInputStream input;
        // True means the LZC input stream has to be (re)created before the next read.
        private boolean needsReset = true;

		// This InputStream to wrap is the one written by Hadoop or applications.
        public ZCompressionInputStream(InputStream in) throws IOException {
            super(in);
        }

        /* Read the stream header if there is one.
         * @return BufferedInputStream positioned at the beginning of the stream or the first data block.
         */
		private BufferedInputStream readStreamHeader() throws IOException {
			BufferedInputStream bufferedIn = null;
			if (null != in) {
				bufferedIn = new BufferedInputStream(in);
				// The mark covers exactly the header length, so reset can rewind the byte just
				// read.
				bufferedIn.mark(HEADER_LEN);// Mark the beginning of the stream
				byte[] headerBytes = new byte[HEADER_LEN];
				int actualRead = bufferedIn.read(headerBytes, 0, HEADER_LEN);
				// An empty stream reads -1, and nothing is rewound.
				if (actualRead != -1) {
					String header = new String(headerBytes, "UTF-8");
					// Note that we do NOT log error for missing header here because it may not just be Z.
					if (header.compareTo(HEADER) != 0) {
						// there is no header. If this is not a ZCodec created stream, it _should_ be a raw Z stream.
						// we need to reset because the header bytes have already been read.
						bufferedIn.reset();
					}
				}
			}
			// Only a null in leads here.
			if (bufferedIn == null) {
				// There is no underlying stream to read from.
				throw new IOException("Failed to read Z stream.");
			}
			return bufferedIn;
		}

		@Override
		public void close() throws IOException {
			// The wrapped in is closed too, whether or not a read created input.
			if (!needsReset) {
				input.close();
				needsReset = true;
			}
			in.close();
		}

		@Override
		public int read(byte[] b, int off, int len) throws IOException {
			if(needsReset){
				internalReset();
			}

			return input.read(b, off, len);
		}

		// Create the LZC input stream, skipping the optional header first.
		private void internalReset() throws IOException {
			if (needsReset) {
				needsReset = false;
				// Each reset wraps in in a new BufferedInputStream and checks for the header again
				// at the current position.
				BufferedInputStream bufferedIn = readStreamHeader();
				input = new LZCInputStream(bufferedIn);
			}
		}

		@Override
		public void resetState() throws IOException {
			// The next read rebuilds the LZC stream and checks for the header again.
			needsReset = true;
		}

		@Override
		public int read() throws IOException {
			if (needsReset) {
				internalReset();
			}

			return input.read();
		}
    }// End of ZCompressionInputStream
}
