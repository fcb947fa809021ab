/*
 * Checks per-id locks kept in a map. A held id blocks other callers until it is unlocked, while
 * distinct ids are independent. An id's entry goes away with its last user, so unlocking it once
 * more throws. In the reentrant variant the holder may lock repeatedly, and other threads' tryLock
 * fails until every hold is released.
 */
package com.galvitor.baseutils.utils;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import org.junit.Test;

public class HashMapLocksTest {
  @Test
  public void perIdLocking() throws Exception {
    HashMapLocks locks = new HashMapLocks();
    locks.lock(1);
    assertFalse(locks.tryLock(1));
    assertTrue(locks.tryLock(2));
    locks.unlock(2);

    CountDownLatch acquired = new CountDownLatch(1);
    Thread waiter = new Thread(() -> {
      locks.lock(1);
      acquired.countDown();
      locks.unlock(1);
    });
    waiter.start();
    // While the main thread holds id 1, the waiter must still be blocked 200 ms later.
    assertFalse(acquired.await(200, TimeUnit.MILLISECONDS));
    locks.unlock(1);
    assertTrue(acquired.await(5, TimeUnit.SECONDS));
    waiter.join();
    // The entry went with its last user, so the id is free again.
    assertTrue(locks.tryLock(1));
    locks.unlock(1);
    try {
      // The id's entry is already gone, so this second unlock throws NullPointerException.
      locks.unlock(1);
      fail();
    } catch (NullPointerException expected) {
    }
  }

  @Test
  public void reentrantHolderLocksAgain() throws Exception {
    ReentrantHashMapLocks locks = new ReentrantHashMapLocks();
    locks.lock(7);
    locks.lock(7);
    assertTrue(locks.tryLock(7));
    boolean[] other = new boolean[1];
    // tryLock from another thread fails while the holder keeps any of its three holds.
    Thread t = new Thread(() -> other[0] = locks.tryLock(7));
    t.start();
    t.join();
    assertFalse(other[0]);
    locks.unlock(7);
    locks.unlock(7);
    locks.unlock(7);
    // After three unlocks matching two locks and one successful tryLock, a different thread gets
    // the id.
    t = new Thread(() -> {
      other[0] = locks.tryLock(7);
      locks.unlock(7);
    });
    t.start();
    t.join();
    assertTrue(other[0]);
  }
}
