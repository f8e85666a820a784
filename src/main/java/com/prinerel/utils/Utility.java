package com.prinerel.utils;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.ByteBuffer;
import java.util.Base64;
import java.util.Date;

import org.apache.solr.common.util.DateUtil;

/**
 * Static helpers shared by the stream and the record types.
 */
public class Utility {

  /**
   * Undoes base64EncodeStr: base64 of 8 big-endian bytes per long.
   */
  public static long[] base64DecodeLongArr(String str) {
    ByteBuffer buf = ByteBuffer.wrap(Base64.getDecoder().decode(str));
    long[] arr = new long[buf.remaining() / Long.BYTES];
    buf.asLongBuffer().get(arr);
    return arr;
  }

  public static String base64EncodeStr(long[] arr) {
    ByteBuffer buf = ByteBuffer.allocate(arr.length * Long.BYTES);
    buf.asLongBuffer().put(arr);
    return Base64.getEncoder().encodeToString(buf.array());
  }

  public static String stringifyException(Exception ex) {
    StringWriter out = new StringWriter();
    ex.printStackTrace(new PrintWriter(out));
    return out.toString();
  }

  /**
   * Example: 2026-01-02T03:04:05.000Z, in UTC.
   */
  public static String toSolrDate(Date date) {
    return DateUtil.getThreadLocalDateFormat().format(date);
  }
}
