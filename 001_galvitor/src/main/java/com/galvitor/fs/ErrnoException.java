/*
 * An IOException that also carries an errno. The errno is 0 after any constructor, and only
 * initErrno sets it; initErrno is open to subclasses and this package.
 */
package com.galvitor.fs;

import java.io.IOException;

/**
 * An IOException that carries the errno value of the failure.
 */
public class ErrnoException extends IOException {
  private static final long serialVersionUID = 1L;
  private int errno;

  public ErrnoException() {
    super();
  }

  public ErrnoException(String message) {
    super(message);
  }

  public ErrnoException(String message, Throwable cause) {
    super(message, cause);
  }

  public ErrnoException(Throwable cause) {
    super(cause);
  }

  protected void initErrno(int errno) {
    this.errno = errno;
  }

  public int getErrno() {
    return errno;
  }
}
