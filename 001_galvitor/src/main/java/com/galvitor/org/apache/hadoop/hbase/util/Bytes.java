package com.galvitor.org.apache.hadoop.hbase.util;

import java.nio.ByteBuffer;

/**
 * The product's relocated copy of HBase's Bytes: hands on to hbase-common's
 * org.apache.hadoop.hbase.util.Bytes, plus toStringBinary2, which HBase lacks.
 */
public class Bytes {
  /**
   * The remaining bytes of buf; its position does not move.
   */
  public static byte[] getBytes(ByteBuffer buf) {
    return org.apache.hadoop.hbase.util.Bytes.getBytes(buf);
  }

  /**
   * The remaining bytes of buf as text that can stand between double quotes in JSON: printable
   * ASCII as it is, '"', '\' and all other bytes as \\u00XX escapes. The position does not move.
   */
  public static String toStringBinary2(ByteBuffer buf) {
    StringBuilder sb = new StringBuilder();
    for (byte b : getBytes(buf)) {
      int ch = b & 0xff;
      if (ch >= ' ' && ch <= '~' && ch != '"' && ch != '\\') {
        sb.append((char) ch);
      } else {
        sb.append(String.format("\\u%04X", ch));
      }
    }
    return sb.toString();
  }
}
