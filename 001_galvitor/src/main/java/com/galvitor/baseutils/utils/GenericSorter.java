package com.galvitor.baseutils.utils;

import com.galvitor.fs.cldb.proto.CLDBProto.ListSortKey;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Caches one list per sort key for a short window. All keys share a single timestamp, so they
 * expire together.
 */
public abstract class GenericSorter<T> {

  private static final Logger LOG = LoggerFactory.getLogger(GenericSorter.class);

  /**
   * Starting at 0 makes the first lookup find the window expired.
   */
  private long listCreateTimeInMillis = 0;
  private Map<String, List<T>> sortedListMap = new ConcurrentHashMap<>();
  public abstract void sortList(List<T> list, ListSortKey sortingKey);
  protected abstract List<T> getFreshList(ListSortKey sortingKey);
  protected abstract int getSortedListRefreshSeconds();

  private long getValidDurationMillis() {
    // The seconds are multiplied by 1000 as int, so the refresh interval must stay below 2,147,484
    // seconds.
    return listCreateTimeInMillis + getSortedListRefreshSeconds() * 1000;
  }

  public List<T> getSortedList(ListSortKey sortingKey) {

    if (getSortedListRefreshSeconds() == 0) {
      // caching disabled
      return getFreshList(sortingKey);
    }

    // cache last few sorts, but for only a very small duration
    long now = System.currentTimeMillis();
    List<T> list = sortedListMap.get(sortingKey.name());

    // Every caller within the window gets the same cached list instance.
    if (now <= getValidDurationMillis() && list != null) {
      //if we have a valid sorted list
      logMessage("returning cached sorted list for key " + sortingKey.name());
      return list;
    }

    // no currently available sorted list so build one.
    purgeExpiredList();
    logMessage("building sorted list for key " + sortingKey.name());
    list = buildSortedList(sortingKey);

    // Add the sorted list for purging
    if (list != null) {
      ListSorterPurgeTask.getInstance().addToPurgeList(this);
    }

    return list;
  }

  protected void logMessage(String message) {
    if (LOG.isDebugEnabled()) {
      LOG.debug(message);
    }
  }

  private synchronized List<T> buildSortedList(ListSortKey sortingKey) {
    List<T> freshList = getFreshList(sortingKey);
    if (freshList == null) {
      return null;
    }

    // cache the fresh list under the sort key name
    sortedListMap.put(sortingKey.name(), freshList);
    return freshList;
  }

  /**
   * Comparison helpers for use by subclasses.
   */

  public int compareLong(Long l1, Long l2) {
    // Null arguments throw NullPointerException, unlike the string comparators.
    return l1.compareTo(l2);
  }

  public int compareString(String s1, String s2) {
    // to safeguard from nulls
    if (s1 == null) {
      s1 = "";
    }
    if (s2 == null) {
      s2 = "";
    }
    return s1.compareTo(s2);
  }

  public int compareBoolean(Boolean b1, Boolean b2) {
    return b1.compareTo(b2);
  }

  public int compareStringIgnoreCase(String s1, String s2) {
    // to safeguard from nulls
    if (s1 == null) {
      s1 = "";
    }
    if (s2 == null) {
      s2 = "";
    }
    return s1.compareToIgnoreCase(s2);
  }

  // returns true if the cached lists had expired and were cleared
  public synchronized boolean purgeExpiredList() {
    // Clearing also restarts the window at the current time. So a window starts at the purge, not
    // when a list is built.
    if (System.currentTimeMillis() > getValidDurationMillis()) {
      logMessage("clearing/expiring cached sorted list");
      sortedListMap.clear();
      listCreateTimeInMillis =  System.currentTimeMillis();
      return true;
    }
    return false;
  }
}
