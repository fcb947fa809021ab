/*
 * Checked exception that carries a message, a cause, or both, with each constructor passing its
 * arguments straight to the matching Exception constructor.
 */
package com.galvitor.baseutils.cldbutils;

@SuppressWarnings("unused")
public class CLDBRpcCommonUtilsException extends Exception {

	private static final long serialVersionUID = 6996812210597443030L;

public CLDBRpcCommonUtilsException(String msg) {
    super(msg);
  }

  public CLDBRpcCommonUtilsException(String msg, Throwable t) {
    super(msg, t);
  }

  public CLDBRpcCommonUtilsException(Throwable t) {
    super(t);
  }

}
