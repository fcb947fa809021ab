/*
 * Keeps one shared set of sorters and, on each run, asks every registered sorter to purge its
 * expired lists. Any sorter whose purgeExpiredList returns true is dropped from the set.
 */
package com.galvitor.baseutils.utils;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

public class ListSorterPurgeTask implements Runnable {

    private static ListSorterPurgeTask instance = new ListSorterPurgeTask();
    private static Set<GenericSorter<?>> sorters = new HashSet<>();

    private ListSorterPurgeTask() {}

    public static ListSorterPurgeTask getInstance() {
        return instance;
    }

    @Override
    public void run() {

        synchronized (sorters) {
            Iterator<GenericSorter<?>> iterator = sorters.iterator();

            while (iterator.hasNext()) {
                GenericSorter<?> gs = iterator.next();
                // Removing through the iterator keeps the walk valid while the set shrinks.
                if(gs.purgeExpiredList()){
                    iterator.remove();
                }

            }
        }

    }

    public void addToPurgeList(GenericSorter<?> gs){
        synchronized (sorters) {
            sorters.add(gs);
        }
    }
}
