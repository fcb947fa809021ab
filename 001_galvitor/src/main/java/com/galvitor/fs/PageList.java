/*
 * Doubly linked list of Pages with the oldest at the head. The Page inlru flag marks membership,
 * so pushing or popping twice has no extra effect. The list takes no lock itself: it uses a
 * Condition from the caller's Lock, so callers must hold that lock.
 */
package com.galvitor.fs;

import com.galvitor.fs.jni.Page;

import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;

class PageList {

  public PageList(Lock l)
  {
    head = null;
    cv = l.newCondition();
  }

  /**
   * Unlinks t in constant time if it is in the list; otherwise returns it unchanged.
   */
  public Page pop(Page t)
  {
    if (t.inlru) {
      t.inlru = false;

      Page p = t.prev;
      Page n = t.next;

      if (n!= null) {
        n.prev = p;
      } else {
        tail = p;
      }

      if (p != null) {
        p.next = n;
      } else {
        head = n;
      }
      num--;
    }
    return t;
  }

  public Page popOldest()
  {
    return pop(head);
  }

  public boolean empty()
  {
    return head == null;
  }

  /**
   * The loop guards against spurious wakeups; interrupts are ignored.
   */
  public void waitTillNotEmpty()
  {
    while (head == null) {
      cv.awaitUninterruptibly();
    }
  }

  /**
   * Puts p at the head, the end that is popped first. Waiters are signalled only when the list
   * goes from empty to non-empty.
   */
  public void pushOldest(Page p)
  {
    if (p.inlru == false) {
      p.inlru = true;
      p.next = head;
      p.prev = null;
      if (head == null) {
        tail = p;
        cv.signalAll();
      } else {
        head.prev = p;
      }
      head = p;
      num++;
    }
  }

  public void push(Page p)
  {
    if (p.inlru == false) {
      p.inlru = true;
      p.next = null;
      p.prev = tail;
      if (head == null) {
        head = p;
        cv.signalAll();
      } else {
        tail.next = p;
      }
      tail = p;
      num++;
    }
  }

  public Page getEldest()
  {
    return head;
  }

  int num = 0;
  Page head;
  Page tail = null;
  Condition cv;
}
