/*
 * Checks the LZC stream coder and the codecs that the factory picks by file suffix. Direct
 * LZCStream round trips cover empty input, short repetitive text and large random data, and
 * malformed input must be refused. The .Z codec is driven through an in-memory stream, with and
 * without a leading 'Z' byte, and through the local file system. The .zip codec must write a
 * single entry and read a multi-entry archive back as one stream.
 */
package com.huawei.hadoop.datasight.io.compress.lzc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Random;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.IOUtils;
import org.apache.hadoop.io.compress.CompressionCodec;
import org.apache.hadoop.io.compress.CompressionCodecFactory;
import org.apache.hadoop.io.compress.CompressionOutputStream;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class LzcCodecTest {
  /**
   * Built from a default Configuration; the tests expect it to map the suffix .Z to ZCodec and
   * .zip to MyZipCodec.
   */
  private static final CompressionCodecFactory FACTORY = new CompressionCodecFactory(new Configuration());

  @Rule
  public TemporaryFolder folder = new TemporaryFolder();

  /**
   * Compresses into memory and decompresses the result, so the test depends on both directions of
   * LZCStream.
   */
  private static byte[] roundTrip(byte[] plain) throws Exception {
    ByteArrayOutputStream packed = new ByteArrayOutputStream();
    LZCStream.compress(new ByteArrayInputStream(plain), packed);
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    // The value uncompress returns is checked against the input length, so it must count the bytes
    // written out.
    assertEquals(plain.length, LZCStream.uncompress(new ByteArrayInputStream(packed.toByteArray()), out));
    return out.toByteArray();
  }

  private static byte[] readAll(InputStream in) throws Exception {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    // The last argument closes both streams after the copy, which also closes any codec input
    // stream passed in.
    IOUtils.copyBytes(in, out, 4096, true);
    return out.toByteArray();
  }

  @Test
  public void lzcRoundTrips() throws Exception {
    byte[] text = "TOBEORNOTTOBEORTOBEORNOT#".getBytes();
    // An empty input must come back empty, so both directions must handle a stream that carries no
    // data.
    assertArrayEquals(new byte[0], roundTrip(new byte[0]));
    assertArrayEquals(text, roundTrip(text));
    // Random bytes fill the 65536-entry dictionary several times, so codes widen and clear.
    byte[] binary = new byte[600_000];
    // The fixed seed keeps the 600,000 bytes the same on every run.
    new Random(7).nextBytes(binary);
    assertArrayEquals(binary, roundTrip(binary));
  }

  @Test
  public void lzcRefusesBadInput() throws Exception {
    try {
      // Only an unchecked exception passes here; an IOException would escape this catch and fail
      // the test.
      LZCStream.uncompress(new ByteArrayInputStream(new byte[] {1, 2, 3}), new ByteArrayOutputStream());
      fail();
    } catch (RuntimeException expected) {
    }
    try {
      // A first 9-bit code of 300 names no string yet.
      LZCStream.uncompress(new ByteArrayInputStream(new byte[] {31, -99, -112, 44, 1}), new ByteArrayOutputStream());
      fail();
    } catch (java.io.IOException expected) {
      // The decoder's message must name the fault as an invalid code.
      assertTrue(expected.getMessage().contains("Invalid code"));
    }
  }

  @Test
  public void zCodecThroughTheFactory() throws Exception {
    CompressionCodec codec = FACTORY.getCodec(new Path("file.Z"));
    assertTrue(codec instanceof ZCodec);
    // The codec must hand out ZDummyCompressor instances and report ZDummyDecompressor as its
    // decompressor type.
    assertTrue(codec.createCompressor() instanceof ZDummyCompressor);
    assertEquals(ZDummyDecompressor.class, codec.getDecompressorType());
    byte[] plain = "hello hello hello".getBytes();
    ByteArrayOutputStream packed = new ByteArrayOutputStream();
    CompressionOutputStream out = codec.createOutputStream(packed);
    out.write(plain);
    // finish completes the stream without closing it; the close after it writes nothing more.
    out.finish();
    // The size after finish is kept so the assertion below can prove close adds no bytes.
    int finished = packed.size();
    out.close();
    assertEquals(finished, packed.size());
    assertArrayEquals(plain, readAll(codec.createInputStream(new ByteArrayInputStream(packed.toByteArray()))));
    // With the optional "Z" header in front.
    ByteArrayOutputStream withHeader = new ByteArrayOutputStream();
    // The same compressed bytes, prefixed with one 'Z', must decode to the same text.
    withHeader.write('Z');
    withHeader.write(packed.toByteArray());
    assertArrayEquals(plain, readAll(codec.createInputStream(new ByteArrayInputStream(withHeader.toByteArray()))));
  }

  @Test
  public void zCodecThroughTheLocalFileSystem() throws Exception {
    Configuration conf = new Configuration();
    FileSystem fs = FileSystem.getLocal(conf);
    // The empty string checks that a .Z file with nothing written still reads back as empty text.
    // Each pass recreates the same path, and FileSystem.create(Path) overwrites it.
    for (String text : new String[] {"first line\nsecond line\n", ""}) {
      // close() ends the LZC data and closes the file; with nothing written it is the empty stream.
      Path path = new Path(folder.getRoot().getPath(), "data.Z");
      CompressionCodec codec = FACTORY.getCodec(path);
      try (OutputStream out = codec.createOutputStream(fs.create(path))) {
        out.write(text.getBytes());
      }
      assertEquals(text, new String(readAll(codec.createInputStream(fs.open(path)))));
    }
  }

  @Test
  public void zipCodecThroughTheFactory() throws Exception {
    CompressionCodec codec = FACTORY.getCodec(new Path("file.zip"));
    // The .zip suffix must resolve to MyZipCodec.
    assertTrue(codec instanceof MyZipCodec);
    ByteArrayOutputStream zipped = new ByteArrayOutputStream();
    OutputStream out = codec.createOutputStream(zipped);
    out.write("abc".getBytes());
    out.close();
    ZipInputStream zin = new ZipInputStream(new ByteArrayInputStream(zipped.toByteArray()));
    // Output from the codec holds one entry named zipout.txt.
    assertEquals("zipout.txt", zin.getNextEntry().getName());

    ByteArrayOutputStream two = new ByteArrayOutputStream();
    try (ZipOutputStream zos = new ZipOutputStream(two)) {
      zos.putNextEntry(new ZipEntry("a.txt"));
      zos.write("first;".getBytes());
      // A directory entry carries no bytes, so it adds nothing to the text read back.
      zos.putNextEntry(new ZipEntry("dir/"));
      zos.putNextEntry(new ZipEntry("dir/b.txt"));
      zos.write("second".getBytes());
    }
    // The entries' contents are expected back to back in archive order, with no separator between
    // them.
    assertEquals("first;second",
        new String(readAll(codec.createInputStream(new ByteArrayInputStream(two.toByteArray())))));
  }
}
