/*
 * Adapts zip archives to Hadoop's codec interface. Reading goes from createInputStream through
 * MyZipInputStream to MyZipFileReader, which wraps a ZipInputStream and returns the bytes of every
 * non-directory entry one after another as one stream. Writing goes from createOutputStream
 * through MyZipOutputStream to MyZipFileWriter, which puts all bytes into a single entry of a new
 * ZipOutputStream. Compressor and Decompressor arguments are ignored, and most methods print a
 * trace line to standard error.
 */
package com.huawei.hadoop.datasight.io.compress.lzc;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.apache.hadoop.io.compress.CompressionInputStream;
import org.apache.hadoop.io.compress.CompressionOutputStream;
import org.apache.hadoop.io.compress.Compressor;
import org.apache.hadoop.io.compress.CompressorStream;
import org.apache.hadoop.io.compress.Decompressor;
import org.apache.hadoop.io.compress.DefaultCodec;

/**
 * Codec that reads the data entries of zip files and writes data
 * as a single entry of a zip file.
 *
 */

public class MyZipCodec extends DefaultCodec {
	@Override
	public CompressionOutputStream createOutputStream(OutputStream out) throws IOException {
		return new MyZipOutputStream(out);
	}

	@Override
	public CompressionOutputStream createOutputStream(OutputStream out,Compressor compressor) throws IOException {
		// The compressor is not used; each call builds a new zip writer on out.
		return createOutputStream(out);
	}

	@Override
	public CompressionInputStream createInputStream(InputStream in) throws IOException {
		System.err.println("CompressionInputStream createInputStream(InputStream in)");

		return new MyZipInputStream(in);
	}

	@Override
	public CompressionInputStream createInputStream(InputStream in, Decompressor decompressor) throws IOException {
		System.err.println("CompressionInputStream createInputStream(InputStream in, Decompressor decompressor)");
		// The decompressor is not used; each call builds a new zip reader on in.
		return createInputStream(in);
	}

	@Override
	public String getDefaultExtension() {
		return ".zip";
	}

	// 读取zip文件的类
	protected static class MyZipFileReader {
		private ZipInputStream zis;
		/**
		 * The current data entry; null once the archive has no more, so every later read returns
		 * -1.
		 */
		private ZipEntry entry;

		public MyZipFileReader(InputStream in) throws IOException {
			System.err.println("MyZipFileReader(InputStream in)");
			this.zis = new ZipInputStream(new BufferedInputStream(in));
			// Reads ahead to the first data entry at construction; an archive with only
			// directories or no entries leaves entry null.
			this.entry = getNextDataEntry();
		}

		public int read(byte b[], int off, int len) throws IOException {
			System.err.println("MyZipFileReader(byte b[], int off, int len)");
			if (this.entry == null) {
				return -1;
			} else {
				int rb = this.zis.read(b, off, len);

				// Move on to the next data entry once the current one is exhausted.
				while (rb == -1) {
					// Loops rather than checking once because the next entry may itself be empty:
					// with entries a (3 bytes), b (empty) and c, the read after a ends gets -1
					// from b and moves on to c.
					this.zis.closeEntry();
					this.entry = getNextDataEntry();
					if (this.entry == null) {
						return -1;
					}
					rb = this.zis.read(b, off, len);
				}
				return rb;
			}
		}

		public ZipEntry getNextDataEntry() throws IOException {
			ZipEntry et;
			// getNextEntry returns null at the end of the archive, which ends the search.
			while ((et = this.zis.getNextEntry()) != null) {
				if (!et.isDirectory()) {
					return et;
				}
			}
			return null;
		}
	}

	// 写zip文件的类
	protected static class MyZipFileWriter {
		private ZipOutputStream zos;
		private ZipEntry entry;

		public MyZipFileWriter(OutputStream out) throws IOException {
			System.err.println("MyZipFileWriter(OutputStream out)");
			this.entry = new ZipEntry("zipout.txt");
			this.zos = new ZipOutputStream(new BufferedOutputStream(out, 2048));
			// The entry is opened before any data, so every write lands inside it.
			this.zos.putNextEntry(this.entry);
		}

		public void write(byte b[], int off, int len) throws IOException {
			System.err.println("MyZipFileWriter write(byte b[], int off, int len)");
			this.zos.write(b, off, len);
		}

		public void close() throws IOException {
			System.err.println("MyZipFileWriter close()");
			// Closing the ZipOutputStream finishes the entry, writes the archive's directory and
			// closes out.
			this.zos.close();
		}

		public void flush() throws IOException {
			System.err.println("MyZipFileWriter flush()");
			this.zos.flush();
		}
	}

	// 读zip文件的类
	public static class MyZipInputStream extends CompressionInputStream {
		private MyZipFileReader myReader;

		public MyZipInputStream(InputStream in) throws IOException {
			super(in);
			// The parent and the reader share in; all data is read through myReader.
			this.myReader = new MyZipFileReader(in);

			System.err.println("MyZipInputStream(InputStream in)");
		}

		@Override
		public int read() throws IOException {
			System.err.println("MyZipInputStream read()");
			byte b[] = new byte[1];
			int ret = read(b, 0, 1);
			if(-1 == ret){
				return -1;
			}
			// Masking gives 0 to 255, so a 0xFF byte is not mistaken for the -1 end marker.
			ret = b[0] & 0xFF;
			return ret;
		}
		
		@Override
		public int read(byte b[]) throws IOException {
			System.err.println("MyZipInputStream read(byte b[])");
			return this.read(b, 0, b.length);
		}

		@Override
		public int read(byte b[], int off, int len) throws IOException {
			System.err.println("MyZipInputStream read(byte b[], int off, int len)");
			return this.myReader.read(b, off, len);
		}


		@Override
		public void resetState() throws IOException {
			// Does nothing; the reader keeps its place in the archive.
			System.err.println("MyZipInputStream resetState()");
		}
	}

	// 写zip文件的类
	public static class MyZipOutputStream extends CompressorStream {
		private MyZipFileWriter myWriter;

		public MyZipOutputStream(OutputStream out) throws IOException {
			super(out);
			this.myWriter = new MyZipFileWriter(out);
			System.err.println("MyZipOutputStream(OutputStream out)");
		}

		@Override
		public void write(byte[] b, int off, int len)throws IOException {
			System.err.println(" MyZipOutputStream write(byte[] b, int off, int len)");
			// Bypasses the parent class and goes straight to the zip writer.
			this.myWriter.write(b, off, len);
		}


		@Override
		public void close()throws IOException {
			System.err.println("MyZipOutputStream close()" );
			this.myWriter.close();
		}

		@Override
		public void flush()throws IOException {
			System.err.println("MyZipOutputStream flush()" );
			this.myWriter.flush();
		}

@Override
public void finish() throws IOException {
	// Does nothing; the archive is only completed by close.
	System.err.println("MyZipOutputStream finish()" );

}

		@Override
		public void resetState()throws IOException {
			System.err.println("MyZipOutputStream resetState()" );
		}

	}
}
