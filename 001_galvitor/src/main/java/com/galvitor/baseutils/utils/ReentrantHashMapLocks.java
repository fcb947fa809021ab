package com.galvitor.baseutils.utils;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Per-id reentrant locks. The count covers every lock or tryLock call still outstanding, including
 * nested holds and waiters. The entry stays in the map until each call has a matching unlock.
 */
public class ReentrantHashMapLocks {

    // Map from the id to the lock entry for the same
    private Map<Integer, EntryLock> locksMap = null;
    // Lock for hashmap
    private Lock locksMapLock = null;

    public static final Logger LOG = LoggerFactory.getLogger(HashMapLocks.class);

    /**
     * EntryLock: Value in the HashMap. This saves number of threads using the same key
     * and a reentrant lock for the key.
     */
    private class EntryLock {

        /*
        number of threads using the entry
         */
        private short refCount = 0;
        /*
        Lock for the entry
         */
        private Lock lock = null;

        EntryLock() {
            this.lock = new ReentrantLock();
        }

        //Increment current count by 1
        void incrementRefCount() {
            refCount++;
        }

        //Decrement current count by 1
        void decrementRefCount() {
            refCount--;
        }

        //get the current value of the refcount
        short getCount() {
            return refCount;
        }

        //Lock the entry, blocking call
        void entryLock() {
            lock.lock();
        }

        //Unlock the entry
        void entryUnlock() {
            lock.unlock();
        }

        //Trylock
        boolean entryTryLock() {
            return lock.tryLock();
        }
    }

    public ReentrantHashMapLocks() {
        locksMap = new HashMap<Integer, EntryLock>();
        locksMapLock = new ReentrantLock();
    }

    /**
     * Lock: blocking call
     * @param id
     */
    public void lock(int id){

        EntryLock eLock = null;
        //Lock the hashmap lock
        locksMapLock.lock();
        try {
            eLock = locksMap.get(id);
            if (eLock == null) {
                eLock = new EntryLock();
                locksMap.put(id, eLock);
            }
            // Counted under the map lock before blocking, so a concurrent unlock cannot remove the
            // entry this thread is about to wait on. Blocking happens outside the map lock, so
            // other ids are not held up.
            eLock.incrementRefCount();
        } finally {
            //Unlock the hashmap now.
            locksMapLock.unlock();
        }
        //Now lock on the eLock
        eLock.entryLock();
    }

    public boolean tryLock(int id){

        EntryLock eLock = null;
        //Lock the hashmap lock
        locksMapLock.lock();
        try {
            eLock = locksMap.get(id);
            if (eLock == null) {
                eLock = new EntryLock();
                locksMap.put(id, eLock);
            }
            eLock.incrementRefCount();
        } finally {
            //Unlock the hashmap now.
            locksMapLock.unlock();
        }
        //Now lock on the eLock
        boolean locked = eLock.entryTryLock();
        // A failed try must give back its reference, or the entry would never reach zero and would
        // stay in the map.
        if (!locked) {
            //Not taken, so drop the reference again
            locksMapLock.lock();
            try {
                eLock.decrementRefCount();
                if(eLock.getCount() == 0) {
                    locksMap.remove(id);
                }
            } finally {
                locksMapLock.unlock();
            }
        }
        return locked;
    }

    public void unlock(int id){

        locksMapLock.lock();
        try {
            EntryLock eLock = locksMap.get(id);
            // Must run on the thread that holds the entry lock, since ReentrantLock.unlock throws
            // IllegalMonitorStateException otherwise. Each nested lock needs its own unlock before
            // the entry is removed.
            eLock.decrementRefCount();
            eLock.entryUnlock();
            if(eLock.getCount() == 0) {
                //cleanup entry.
                locksMap.remove(id);
            }
        } finally {
            //Unlock the hashmap lock
            locksMapLock.unlock();
        }
    }
}
