package com.galvitor.security;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

/**
 * Looks up user and group names on this machine through its user and group databases (getent).
 */
public class UnixUserGroupHelper {
  public String getUsername(int uid) {
    return lookup("passwd", uid);
  }

  public String getGroupname(int gid) {
    return lookup("group", gid);
  }

  /**
   * The first field of the database entry for id; SecurityException when there is none.
   */
  private static String lookup(String database, int id) {
    try {
      Process p = new ProcessBuilder("getent", database, Integer.toString(id)).start();
      String line;
      try (BufferedReader r = new BufferedReader(new InputStreamReader(p.getInputStream(), StandardCharsets.UTF_8))) {
        line = r.readLine();
      }
      if (p.waitFor() == 0 && line != null && line.indexOf(':') > 0) {
        return line.substring(0, line.indexOf(':'));
      }
    } catch (IOException e) {
      throw new SecurityException("Cannot look up id " + id + " in " + database, e);
    } catch (InterruptedException e) {
      Thread.currentThread().interrupt();
    }
    throw new SecurityException("No " + database + " entry for id " + id);
  }
}
