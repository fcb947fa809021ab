/*
 * Reads bytes and multi-byte integers from either a byte array slice or a ByteBuffer. The static
 * wrap methods choose the subclass. Subclasses supply sequential reads with mark/reset and
 * absolute single-byte reads. This class builds ints and longs from those absolute bytes in the
 * byte order set on the reader. Crypto uses it to checksum both kinds of input the same way.
 */
package com.galvitor.utils;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * This class is used to generalize byte buffer helpers on byte arrays and byte
 * buffers.
 */
public abstract class ByteReader {
  /**
   * Defaults to the platform's native order, so multi-byte results differ between big- and
   * little-endian hosts unless setOrder is called.
   */
  private ByteOrder order = ByteOrder.nativeOrder();

  public static ByteReader wrap(final byte[] buff) {
    // A null buff throws NullPointerException at buff.length, before the constructor's own check.
    return new ByteArrayReader(buff, 0, buff.length);
  }

  public static ByteReader wrap(final byte[] buff, int offset, int length) {
    return new ByteArrayReader(buff, offset, length);
  }

  public static ByteReader wrap(final ByteBuffer buff) {
    return new ByteBufferReader(buff);
  }

  public ByteOrder getOrder() {
    return order;
  }

  public ByteReader setOrder(final ByteOrder order) {
    this.order = order;
    return this;
  }

  abstract public int length();
  abstract public byte nextUnsafe();
  abstract public byte getByte(final int idx);
  abstract public ByteReader mark();
  abstract public ByteReader reset();
  abstract public byte[] copyOfRange(int from, int to);

  public int getInt(final int idx) {
    // Any order other than BIG_ENDIAN is read as little-endian. Example: bytes 01 02 03 04 at idx
    // give 0x01020304 big-endian and 0x04030201 little-endian.
    return order == ByteOrder.BIG_ENDIAN ? getIntB(idx) : getIntL(idx);
  }

  public long getLong(final int idx) {
    return order == ByteOrder.BIG_ENDIAN ? getLongB(idx) : getLongL(idx);
  }

  protected int getIntL(final int idx) {
    return makeInt(
        getByte(idx+3),
        getByte(idx+2),
        getByte(idx+1),
        getByte(idx)
        );
  }

  protected int getIntB(final int idx) {
    return makeInt(
        getByte(idx),
        getByte(idx+1),
        getByte(idx+2),
        getByte(idx+3)
        );
  }

  /**
   * Arguments run most significant first. The lower bytes are masked with 0xff because a byte
   * widens with sign extension (0x80 becomes 0xFFFFFF80), which would otherwise overwrite the
   * higher bytes. b3 needs no mask, since shifting by 24 pushes the extension bits out.
   */
  protected int makeInt(byte b3, byte b2, byte b1, byte b0) {
    return (((b3) << 24) |
            ((b2 & 0xff) << 16) |
            ((b1 & 0xff) << 8) |
            ((b0 & 0xff)));
  }

  protected long getLongL(final int idx) {
    return makeLong(
        getByte(idx + 7),
        getByte(idx + 6),
        getByte(idx + 5),
        getByte(idx + 4),
        getByte(idx + 3),
        getByte(idx + 2),
        getByte(idx + 1),
        getByte(idx)
        );
  }

  protected long getLongB(final int idx) {
    return makeLong(
        getByte(idx),
        getByte(idx + 1),
        getByte(idx + 2),
        getByte(idx + 3),
        getByte(idx + 4),
        getByte(idx + 5),
        getByte(idx + 6),
        getByte(idx + 7)
        );
  }

  protected long makeLong(byte b7, byte b6, byte b5, byte b4, byte b3, byte b2, byte b1, byte b0) {
    // Works like makeInt for 64 bits. Each byte is cast to long before the mask, so shifts of up
    // to 56 happen in long arithmetic. b7 stays unmasked because its extension bits shift out.
    return  ((((long)b7) << 56) |
        (((long)b6 & 0xff) << 48) |
        (((long)b5 & 0xff) << 40) |
        (((long)b4 & 0xff) << 32) |
        (((long)b3 & 0xff) << 24) |
        (((long)b2 & 0xff) << 16) |
        (((long)b1 & 0xff) << 8) |
        (((long)b0 & 0xff)));
  }
}
