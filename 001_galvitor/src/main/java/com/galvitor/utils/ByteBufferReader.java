/*
 * A ByteReader over a ByteBuffer that uses the buffer's own position and mark as its cursor, so
 * sequential reads advance the caller's buffer. Length and base index are captured at
 * construction; later changes to the buffer's position or limit do not change them.
 */
package com.galvitor.utils;

import com.google.common.base.Preconditions;
import com.galvitor.org.apache.hadoop.hbase.util.Bytes;

import java.nio.ByteBuffer;
import java.util.Arrays;

public class ByteBufferReader extends ByteReader {
  private final ByteBuffer buffer;
  private final int baseIdx;
  private final int length;

  /**
   * The resulting ByteReader covers the remaining bytes of the ByteBuffer,
   * starting at its current position.
   */
  ByteBufferReader(final ByteBuffer buff) {
    Preconditions.checkNotNull(buff);

    buffer = buff;
    length = buff.remaining();
    baseIdx = buff.position();
  }

  @Override
  public int length() {
    return length;
  }

  @Override
  public byte nextUnsafe() {
    // Relative get advances the buffer's position and throws BufferUnderflowException at its
    // limit.
    return buffer.get();
  }

  @Override
  public byte getByte(final int idx) {
    // Absolute get does not move the position; idx counts from the position at construction.
    return buffer.get(baseIdx + idx);
  }

  @Override
  public ByteReader mark() {
    buffer.mark();
    return this;
  }

  @Override
  public ByteReader reset() {
    // ByteBuffer.reset throws InvalidMarkException if no mark is set or the mark was discarded.
    buffer.reset();
    return this;
  }

  @Override
  public byte[] copyOfRange(int from, int to) {
    return Arrays.copyOfRange(Bytes.getBytes(buffer), from, to);
  }

  /**
   * Same as ByteReader.wrap(ByteBuffer).
   */
  public static ByteReader wrap(final ByteBuffer buff) {
    return new ByteBufferReader(buff);
  }
}
