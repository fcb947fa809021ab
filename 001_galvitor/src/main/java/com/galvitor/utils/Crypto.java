/*
 * Hash and checksum helpers. fnvHash32 and fnvHash64 mix the bytes of a number, lowest byte first,
 * by xor then multiply. computeXor folds bytes into one byte. computeXorCrc32Unalign folds a
 * ByteReader into a 32-bit xor word in the reader's byte order: compute handles the 4-byte body
 * and the caller the trailing 1 to 3 bytes.
 */
package com.galvitor.utils;

public final class Crypto {
  private static final long FNV_offset_basis_64 = -3750763034362895579L;
  private static final long FNV_prime_64 = 1099511628211L;
  private static final int FNV_offset_basis_32 = -2128831035;
  private static final int FNV_prime_32 = 16777619;

  public static int fnvHash32(int val)
  {
    int hashval = FNV_offset_basis_32;

    for (int i = 0 ; i < 4 ; i++)
    {
      int octet = val & 0xff;
      // An arithmetic shift; after four steps every byte of the original value has been mixed, so
      // the sign bits shifted in are never used.
      val = val >> 8;

      hashval = hashval ^ octet;
      hashval = hashval * FNV_prime_32;
    }
    return Math.abs(hashval);
  }

  public static long fnvHash64(long val)
  {
    long hashval = FNV_offset_basis_64;

    for (int i = 0 ; i < 8 ; i++)
    {
      long octet = val & 0xff;
      val = val >> 8;

      hashval = hashval ^ octet;
      hashval = hashval * FNV_prime_64;
    }
    return Math.abs(hashval);
  }

  public static byte computeXor(byte[] buf) {
    // An empty array gives 0.
    byte b = 0;
    int len = buf.length;
    for (int i = 0; i < len; i++) {
      b ^= buf[i];
    }
    return b;
  }

  public static byte computeXor(ByteReader buf) {
    // Reads length() bytes from the current cursor; reset then restores it, so the caller's read
    // position is unchanged.
    buf.mark();

    int mlen = buf.length();
    byte b = 0;
    for (int i = 0; i < mlen; i++) {
      b ^= buf.nextUnsafe();
    }

    buf.reset();
    return b;
  }

  public static int computeXorCrc32Unalign(ByteReader buf) {
    // Every read below uses absolute indexes, so the cursor does not move; mark and reset leave it
    // as it was.
    buf.mark();

    int crc = 0;
    int index = 0;
    int len = buf.length();
    // Example: len 7 gives k 1 and bytesLeft 3. Bytes 4, 5 and 6 go into bits 0-7, 8-15 and 16-23,
    // and compute folds bytes 0-3.
    int k = len / 4;
    int bytesLeft = len % 4;

    if (bytesLeft != 0) {
      int off = len - bytesLeft;
      crc ^= buf.getByte(index+off);
      off++;
      if (--bytesLeft != 0) {
        crc ^= (buf.getByte(index+off) << 8);
        off++;
        if (--bytesLeft != 0) {
          crc ^= (buf.getByte(index+off) << 16);
        }
      }
    }
    if (k != 0) {
      // Passes the length of the 4-byte-aligned prefix, a multiple of 4.
      crc ^= compute(buf, index, k*4);
    }

    buf.reset();
    return crc;
  }

  /**
   * Xors the region as 64-bit words, folds them to 32 bits, then xors any leftover 4-byte word.
   * When idx is not a multiple of 8, the first int is taken on its own, so the long reads start at
   * a multiple of 8.
   */
  private static int compute(ByteReader buf, int idx, int size) {
    int crc = 0;
    long crc64 = 0;

    int len = size;
    int data = buf.getInt(idx);
    int index = idx;
    if (index%8 != 0) {
      crc = data;
      index += 4;
      len -= 4;
    }
    // Example: size 12 from idx 0 gives one long at 0 and left 4, so one int at 8.
    int count8 = len/8;
    int left = len%8;
    int index64 = index;

    while (count8 > 0) {
      long data64 = buf.getLong(index64);
      crc64 ^= data64;
      index64 += 8;
      count8--;

    }
    // Folds the 64-bit xor by xoring its two halves; when crc64 is 0, the fold would add nothing.
    if (crc64 != 0) {
      int lsb = (int) crc64;
      int msb = (int) (crc64 >>> 32);
      crc ^= (lsb ^ msb);
    }

    if (left != 0) {
      // For sizes that are multiples of 4, left is 0 or 4, so one int covers the remainder.
      int val = buf.getInt(index64);
      crc ^= val;
    }
    return crc;
  }
}
