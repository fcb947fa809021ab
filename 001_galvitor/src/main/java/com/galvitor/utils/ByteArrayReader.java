/*
 * A ByteReader over a slice of a byte array, starting at offset and running for len bytes.
 * Sequential reads move a cursor that starts at offset. getByte takes an index relative to offset,
 * so getByte(0) is buff[offset]. mark and reset save and restore the cursor.
 */
package com.galvitor.utils;

import com.google.common.base.Preconditions;

import java.util.Arrays;

public class ByteArrayReader extends ByteReader {
  private final byte[] buffer;
  private final int baseIdx;
  private final int length;
  private int cursor;
  private final int maxIdx;
  /**
   * -1 means no mark is set; reset then does nothing. reset also clears the mark, so a second
   * reset without a new mark is a no-op.
   */
  private int mark = -1;

  ByteArrayReader(final byte[] buff, int offset, int len) {
    Preconditions.checkNotNull(buff);

    buffer = buff;
    length = len;
    cursor = offset;
    baseIdx = offset;
    maxIdx = offset + len;
    // Only the end of the slice is checked. Example: a 10-byte array with offset 6 and len 4
    // passes, while offset 6 and len 5 fails.
    Preconditions.checkArgument(maxIdx <= buff.length,
        "Either the offset of the length is outside the array boundary");
  }

  @Override
  public int length() {
    return length;
  }

  @Override
  public byte nextUnsafe() {
    // The cursor is not checked against maxIdx; reading past the end of the array throws
    // ArrayIndexOutOfBoundsException.
    return buffer[cursor++];
  }

  @Override
  public byte getByte(final int idx) {
    return buffer[baseIdx+idx];
  }

  @Override
  public ByteReader mark() {
    mark = cursor;
    return this;
  }

  @Override
  public ByteReader reset() {
    if (mark != -1) {
      cursor = mark;
      mark = -1;
    }
    return this;
  }

  @Override
  public byte[] copyOfRange(int from, int to) {
    return Arrays.copyOfRange(buffer, from, to);
  }
}
