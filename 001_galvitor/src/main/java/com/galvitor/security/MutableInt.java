package com.galvitor.security;

/**
 * An int that a called function fills in, such as the error code of the security functions
 * (0 for success).
 */
public class MutableInt {
  private int value;

  public int GetValue() {
    return value;
  }

  public void SetValue(int value) {
    this.value = value;
  }
}
