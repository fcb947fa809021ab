package com.galvitor.fs.jni;

/**
 * Constants shared with the native client.
 */
public class MapRConstants {
  /**
   * Receives the error code of a native lookup; 0 means success.
   */
  public static class ErrorValue {
    public int error;
  }
}
