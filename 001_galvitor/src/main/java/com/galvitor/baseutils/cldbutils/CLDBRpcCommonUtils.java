package com.galvitor.baseutils.cldbutils;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads the clusters configuration: the file clusters.conf in the folder named by the system
 * property galvitor.conf.dir (default ~/.galvitor), one cluster a line with its name first; the
 * first line names the current cluster.
 */
public class CLDBRpcCommonUtils {
  public static final String CONF_DIR_PROPERTY = "galvitor.conf.dir";
  private static final CLDBRpcCommonUtils instance = new CLDBRpcCommonUtils();

  public static CLDBRpcCommonUtils getInstance() {
    return instance;
  }

  public static File getConfDir() {
    return new File(System.getProperty(CONF_DIR_PROPERTY,
        System.getProperty("user.home") + File.separator + ".galvitor"));
  }

  /**
   * The names of all configured clusters, the current one first.
   */
  public List<String> getClusterNames() throws CLDBRpcCommonUtilsException {
    File conf = new File(getConfDir(), "clusters.conf");
    List<String> names = new ArrayList<>();
    try {
      for (String line : Files.readAllLines(conf.toPath(), StandardCharsets.UTF_8)) {
        if (!line.trim().isEmpty()) {
          names.add(line.trim().split("\\s+")[0]);
        }
      }
    } catch (IOException e) {
      throw new CLDBRpcCommonUtilsException("Cannot read the clusters configuration " + conf, e);
    }
    return names;
  }

  public String getCurrentClusterName() throws CLDBRpcCommonUtilsException {
    List<String> names = getClusterNames();
    if (names.isEmpty()) {
      throw new CLDBRpcCommonUtilsException("No cluster is configured in " + getConfDir());
    }
    return names.get(0);
  }
}
