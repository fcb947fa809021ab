/*
 * Renders strings, byte buffers and other objects as JSON-style values: null becomes the bare word
 * null, and anything else is wrapped in double quotes.
 */
package com.galvitor.utils;

import com.galvitor.org.apache.hadoop.hbase.util.Bytes;

import java.nio.ByteBuffer;

public class JsonUtils
{
    //FIXME: escaping support
    public static String toJsonValue(String in) {
      return in == null ? "null" : "\"" + in + "\"";
    }

    public static String toJsonValue(ByteBuffer in) {
      // The buffer's text comes from Bytes.toStringBinary2.
      return in == null ? "null" : "\"" + Bytes.toStringBinary2(in) + "\"";
    }

    /**
     * The overload is picked by static type; this one uses the object's toString, so an Integer 5
     * gives "5" in quotes.
     */
    public static String toJsonValue(Object in) {
      return in == null ? "null" : "\"" + in + "\"";
    }
}
