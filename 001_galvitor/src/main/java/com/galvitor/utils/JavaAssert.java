/*
 * Reports whether Java assertions are enabled for this class, checked once when the class
 * initializes.
 */
package com.galvitor.utils;

public class JavaAssert {
  private static final boolean isEnabled;

  static {
    boolean b = false;

    try {
      // assert false throws only when assertions are enabled for this class (for example with
      // -ea), so only then does the catch set the flag.
      assert false;
    } catch (AssertionError ae) {
      b = true;
    }
    isEnabled = b;
  }

  private JavaAssert() {
  }

  public static boolean isEnabled() {
    return isEnabled;
  }
}
