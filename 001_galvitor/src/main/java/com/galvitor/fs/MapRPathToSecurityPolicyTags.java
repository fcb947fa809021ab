/*
 * Pairs a path with its list of security policy tags, plus a public error field that callers set
 * and read.
 */
package com.galvitor.fs;

import java.util.ArrayList;
import java.util.List;

import org.apache.hadoop.fs.Path;

public class MapRPathToSecurityPolicyTags {

  private Path path;
  private List<String> securityPolicyTags;
  public int error;

  /**
   * Copies the list, so later changes to the caller's list do not reach this object.
   */
  public MapRPathToSecurityPolicyTags(Path _path, List<String> _securityPolicyTags) {
    path = _path;
    securityPolicyTags = new ArrayList<String>(_securityPolicyTags);
  }

  public MapRPathToSecurityPolicyTags(Path _path, String _securityPolicyTag) {
    path = _path;
    securityPolicyTags = new ArrayList<String>();
    securityPolicyTags.add(_securityPolicyTag);
  }

  public Path getPath() {
    return path;
  }

  /**
   * Returns the internal list itself, so changes made through it are seen by this object.
   */
  public List<String> getTagsList() {
    return securityPolicyTags;
  }
}
