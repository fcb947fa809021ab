/*
 * Logging callbacks at four levels, plus checks for whether debug and trace are on.
 */
package com.galvitor.fs.jni;

public interface JNILoggerProxy {
  void error(Object message);
  boolean isDebugEnabled();
  boolean isTraceEnabled();
  void debug(Object message);
  void trace(Object message);
  void warn(Object message);
}
