package com.galvitor.baseutils.utils;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Non-reentrant mutual exclusion per integer id. Entries are created on first use and removed when
 * the last user unlocks. All entry state is read and written only while holding locksMapLock.
 */
public class HashMapLocks {

    // Map from the id to its ref count entry
    private Map<Integer, RefCount> locksMap = null;
    // Lock for hashmap
    private Lock locksMapLock = null;

    public static final Logger LOG = LoggerFactory.getLogger(HashMapLocks.class);

    /**
     * RefCount: Value in the HashMap. This saves number of threads using the same key and also a lock
     * Information is represented as a short and its interpreted as follows:
     * bit0-bit13 (total 14 bits) represents unsigned ref count. Max = 16383.
     * bit14: 1 - lock has been taken, 0 - lock is not taken
     * bit15 not used.
     */
    private class RefCount {

        /*
        bitField to represent all the bit info
         */
        short bitField = 0;
        /*
        Condition the threads waiting for the entry wait on
         */
        Condition cond = null;

        /**
         * The condition must belong to locksMapLock, because waitOnId is called while holding it.
         * Waiting releases that lock, so other ids can proceed.
         */
        RefCount(Lock lock) {
            this.cond = lock.newCondition();
        }

        //Increment current count by 1
        void incrementRefCount() {
            // 0x3FFF is 16383, the largest 14-bit count. Going past it would carry into bit 14,
            // the lock-taken flag.
            if((bitField & 0x3FFF) == 0x3FFF) {
                //error, throw exception
                throw new IllegalStateException("HashMapLocks: count exceeds the max allowed limit");
            }
            bitField++;
        }

        //Decrement current count by 1
        void decrementRefCount() {
            if((bitField & 0x3FFF) == 0) {
                //error, throw exception
                throw new IllegalStateException("HashMapLocks: illegal value for the ref count");
            }
            bitField--;
        }

        //get the current value of the refcount, only lower 14 bits
        short getCount() {
            return (short)(bitField & 0x3FFF);
        }

        /**
         * The thread waits on condition variable here
         */
        void waitOnId() {
            this.cond.awaitUninterruptibly();
        }

        /**
         * notify that the id is freed, this will signal one caller
         */
        void notifyForId(){
            this.cond.signal();
        }

        /**
         * Functions for lock status
         */
        void takeLock() {
            // 0x4000 is bit 14. Setting it leaves the count untouched.
            bitField = (short)(bitField | 0x4000);
        }
        void releaseLock() {
            // 0xBFFF clears only bit 14 and keeps the count bits.
            bitField = (short)(bitField & 0xBFFF);
        }

        boolean getLockTaken() {
            return ((bitField & 0x4000) == 0x4000);
        }
    }

    public HashMapLocks() {
        locksMap = new HashMap<Integer, RefCount>();
        locksMapLock = new ReentrantLock();
    }

    public void lock(int id){

        locksMapLock.lock();
        try {
            RefCount refCount = locksMap.get(id);
            if (refCount == null) {
                //create a new entry
                refCount = new RefCount(locksMapLock);
                locksMap.put(id, refCount);
            }
            // The count includes the holder and all waiters. Counting before waiting makes unlock
            // signal this thread rather than remove the entry.
            refCount.incrementRefCount();
            // Re-checked in a loop because an awaited condition may return before the flag is
            // cleared.
            while(refCount.getLockTaken()) {
                //Current id is already under operation by another thread
                //Put current thread on wait based on its id specific condition variable.
                //In other words just wait until the lock has been released
                refCount.waitOnId();
            }
            refCount.takeLock();
        } finally {
            locksMapLock.unlock();
        }
    }

    public boolean tryLock(int id){

        locksMapLock.lock();
        try {
            RefCount refCount = locksMap.get(id);
            if (refCount == null) {
                //create a new entry
                refCount = new RefCount(locksMapLock);
                locksMap.put(id, refCount);
            }
            // A nonzero count means the id is held or has queued waiters, so tryLock never gets
            // ahead of them.
            if(refCount.getCount() != 0) {
                //Lock is already taken or waited for
                return false;
            }
            //Take the entry specific lock
            refCount.incrementRefCount();
            refCount.takeLock();
        } finally {
            locksMapLock.unlock();
        }
        return true;
    }

    public void unlock(int id){

        locksMapLock.lock();
        try {
            RefCount refCount = locksMap.get(id);
            // Requires a matching lock or tryLock on this id. Otherwise get returns null, or the
            // decrement throws IllegalStateException at zero.
            refCount.decrementRefCount();
            refCount.releaseLock();
            // Signals one waiter, which then finds the flag clear and takes the lock.
            if(refCount.getCount() != 0) {
                //Notify the thread waiting on this lock
                refCount.notifyForId();
            } else {
                //cleanup entry.
                locksMap.remove(id);
            }
        } finally {
            locksMapLock.unlock();
        }
    }
}
