/*
 * Holds one batch of directory listing results: an entry count, a cookie and a status array,
 * returned as given.
 */
package com.galvitor.fs;

public class MapRReaddirLite {
  private int count;
  private long cookie;
  private MapRFileStatus [] statuses;

  MapRReaddirLite(int count, long cookie, MapRFileStatus [] statuses) {
    this.count = count;
    this.cookie = cookie;
    this.statuses = statuses;
  }

  public int count() {
    return count;
  }

  public long cookie() {
    return cookie;
  }

  public MapRFileStatus[] entries() {
    return statuses;
  }
}
