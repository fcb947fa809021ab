/*
 * Holds _clntPtr, a public long starting at zero, for subclasses.
 */
package com.galvitor.fs.jni;

public abstract class MarlinJniClient {
  public long _clntPtr = 0;
}
