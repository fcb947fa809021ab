package com.galvitor.fs;

/**
 * The context of one received RPC call, filled in by native code: the binding it arrived on and
 * the uuid that names the call when it is answered or rejected.
 */
public class RpcCallContext {
  public long binding;
  public long uuid;
}
