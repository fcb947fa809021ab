package com.galvitor.fs;

/**
 * A ZooKeeper operation timed out; the caller may retry it. The cause is the KeeperException.
 */
public class RetryException extends Exception {
  private static final long serialVersionUID = 1L;

  public RetryException(Throwable cause) {
    super(cause);
  }
}
