/*
 * Unboxes collections of Integer or Long into primitive arrays, in the collection's iteration
 * order.
 */
package com.galvitor.utils;

import java.util.Collection;

public class Collections {
  public static int[] toIntArray(final Collection<Integer> collection) {
    int i = 0;
    int[] array = new int[collection.size()];
    // A null element throws NullPointerException on unboxing.
    for (int item : collection) {
      array[i++] = item;
    }
    return array;
  }

  public static long[] toLongArray(final Collection<Long> collection) {
    int i = 0;
    long[] array = new long[collection.size()];
    for (long item : collection) {
      array[i++] = item;
    }
    return array;
  }
}
