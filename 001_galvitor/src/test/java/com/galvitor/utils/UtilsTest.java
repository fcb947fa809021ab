package com.galvitor.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.galvitor.fs.MapRFsUtil;
import com.galvitor.fs.PathBuilder;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import org.junit.Test;

public class UtilsTest {
  private static final byte[] DATA = {9, 1, 2, 3, 4, 5, 6, 7, 8, 9};

  @Test
  public void byteReaderOverArrayAndBuffer() {
    ByteReader r = ByteReader.wrap(DATA, 1, 8).setOrder(ByteOrder.LITTLE_ENDIAN);
    assertEquals(0x04030201, r.getInt(0));
    assertEquals(0x0807060504030201L, r.getLong(0));
    r.setOrder(ByteOrder.BIG_ENDIAN);
    assertEquals(0x01020304, r.getInt(0));
    assertEquals(0x0102030405060708L, r.getLong(0));
    r.mark();
    r.nextUnsafe();
    assertEquals(1, r.reset().nextUnsafe());
    assertArrayEquals(new byte[] {1, 2}, r.copyOfRange(1, 3));

    ByteBuffer bb = ByteBuffer.wrap(DATA);
    bb.position(1);
    ByteReader b = ByteReader.wrap(bb).setOrder(ByteOrder.BIG_ENDIAN);
    assertEquals(9, b.length());
    assertEquals(0x01020304, b.getInt(0));
    b.mark();
    b.nextUnsafe();
    b.reset();
    assertEquals(1, bb.position());
    assertArrayEquals(new byte[] {1, 2}, b.copyOfRange(0, 2));
  }

  @Test
  public void crypto() {
    // FNV-1a 32 of the four zero bytes, and of 0 over eight bytes for 64.
    assertEquals(0x4B95F515, Crypto.fnvHash32(0));
    assertEquals(Math.abs(0xA8C7F832281A39C5L), Crypto.fnvHash64(0));
    assertEquals(9 ^ 1 ^ 2 ^ 3 ^ 4 ^ 5 ^ 6 ^ 7 ^ 8 ^ 9, Crypto.computeXor(DATA));
    ByteReader r = ByteReader.wrap(DATA, 1, 3);
    assertEquals(1 ^ 2 ^ 3, Crypto.computeXor(r));
    assertEquals(1, r.nextUnsafe());

    ByteReader aligned = ByteReader.wrap(DATA, 0, 8).setOrder(ByteOrder.LITTLE_ENDIAN);
    assertEquals(0x03020109 ^ 0x07060504, Crypto.computeXorCrc32Unalign(aligned));
    ByteReader unaligned = ByteReader.wrap(DATA).setOrder(ByteOrder.LITTLE_ENDIAN);
    assertEquals(0x03020109 ^ 0x07060504 ^ 0x0908, Crypto.computeXorCrc32Unalign(unaligned));
  }

  @Test
  public void stringBuilders() throws Exception {
    CommaSeparated cs = new CommaSeparated("[", "]");
    assertEquals("[a, b]", cs.append("a").append('b').build());
    try {
      cs.append("c");
      fail();
    } catch (IllegalStateException expected) {
    }

    PlainStringBuilder plain = new PlainStringBuilder(new StringBuilder("x"));
    try (ParentheticalStringBuilder empty = new ParentheticalStringBuilder(plain)) {
      empty.nextLine();
    }
    try (ParentheticalStringBuilder full = new ParentheticalStringBuilder(plain)) {
      full.append("y").append(1L);
    }
    PrependingStringBuilder pre = new PrependingStringBuilder(plain, "=");
    pre.append('z');
    assertEquals("x (y1)=z", plain.toString());
  }

  @Test
  public void jsonValuesAndSmallHelpers() {
    assertEquals("null", JsonUtils.toJsonValue((String) null));
    assertEquals("\"a\"", JsonUtils.toJsonValue("a"));
    assertEquals("\"3\"", JsonUtils.toJsonValue((Object) 3));
    ByteBuffer bb = ByteBuffer.wrap(new byte[] {'x', 'a', '"', 0});
    bb.position(1);
    assertEquals("\"a\\u0022\\u0000\"", JsonUtils.toJsonValue(bb));
    assertEquals(1, bb.position());

    assertArrayEquals(new int[] {1, 2}, Collections.toIntArray(Arrays.asList(1, 2)));
    assertArrayEquals(new long[] {3L}, Collections.toLongArray(Arrays.asList(3L)));
    Pair<String, Integer> p = new Pair<>("k", 1);
    assertEquals("k", p.getFirst());
    assertEquals(Integer.valueOf(1), p.getSecond());
    assertTrue(JavaAssert.isEnabled());

    assertEquals("/a/b/c", new PathBuilder("a").add("b").add("/c").build().toString());
    assertEquals("v.cf", MapRFsUtil.getPrefixedColName("cf"));
    assertEquals("cf", MapRFsUtil.getUnPrefixedColName("v.cf"));
  }
}
