/*
 * Works out the OS family, the OS folder name, the architecture and the Linux flavor once in
 * static initializers, and joins them into a relative native-library folder path such as
 * "Linux/ubuntu/x86_64" or "Mac/x86_64". main prints either that path or one of its parts, without
 * a trailing newline.
 */
package com.galvitor.fs;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.logging.Logger;

public class OSInfo {

  public static enum OsFamily {
    Unknown, Windows, Linux, Mac
  }

  private static final Logger LOG = Logger.getLogger(OSInfo.class.getName());
  private static final String FWD_SLASH = "/";
  private static final String DISTRO_UBUNTU = "ubuntu";

  /**
   * These initializers run in declaration order, and each translate method reads the fields above
   * it, so reordering them would leave a field read as null.
   */
  private static final OsFamily osFamily_ = translateOSFamily();
  private static final String osFolderName_ = translateOSNameToFolderName();
  private static final String archFolderName_ = translateArchNameToFolderName();
  private static final String osFlavor_ = translateOSFlavor();

  private static final String nativeLibFolderPath_ = translateNativeLibFolderPath();

  public static void main(String[] args) {

    // An optional argument can be passed to get a specific property.
    if (args.length >= 1) {
      String arg = args[0];
      if ("--os".equals(arg)) {
        System.out.print(getOSName());
      } else if ("--arch".equals(arg)) {
        System.out.print(getArchName());
      } else if ("--flavor".equals(arg)) {
        System.out.print(getOSFlavor());
      } else {
        System.err.print("Unknown argument: " + arg);
      }
    } else {
      System.out.print(getNativeLibFolderPathForCurrentOS());
    }

  }

  public static String getNativeLibFolderPathForCurrentOS() {
    return nativeLibFolderPath_;
  }

  public static OsFamily getOsFamily() {
    return osFamily_;
  }

  public static String getOSName() {
    return osFolderName_;
  }

  public static String getArchName() {
    return archFolderName_;
  }

  public static String getOSFlavor() {
    return osFlavor_;
  }

  /**
   * Matches substrings of os.name, with Windows checked first; for example, "Mac OS X" gives Mac.
   */
  private static OsFamily translateOSFamily() {
    String osName = System.getProperty("os.name");
    if (osName.contains("Windows")) {
      return OsFamily.Windows;
    } else if (osName.contains("Mac")) {
      return OsFamily.Mac;
    } else if (osName.contains("Linux")) {
      return OsFamily.Linux;
    } else {
      return OsFamily.Unknown;
    }
  }

  private static String translateOSNameToFolderName() {
    switch (osFamily_) {
    case Windows:
      return "Windows";
    case Linux:
      return "Linux";
    case Mac:
      return "Mac";
    case Unknown:
      // Removes non-word characters, so "HP-UX" becomes "HPUX".
      return System.getProperty("os.name").replaceAll("\\W", "");
    default:
      throw new IllegalStateException("Unexpected OsFamily:" + osFamily_);
    }
  }

  /**
   * On Mac, "universal" also maps to x86_64. Elsewhere "x86" becomes "i386", and other names keep
   * only their word characters, so "aarch64" stays as it is.
   */
  private static String translateArchNameToFolderName() {
    String osArch = System.getProperty("os.arch");
    if (getOSName().equals("Mac")) {
      if (osArch.equals("universal") || osArch.equals("amd64"))
        return "x86_64";
    }
    if (osArch.equals("amd64")) {
      return "x86_64";
    } else if (osArch.equals("x86")) {
      return "i386";
    }
    return osArch.replaceAll("\\W", "");
  }

  /**
   * Only Linux gets a flavor; null leaves that segment out of the path.
   */
  private static String translateOSFlavor() {
    switch (osFamily_) {
    case Linux:
      return getLinuxFlavor();
    default:
      return null;
    }
  }

  /**
   * Runs lsb_release -a and returns "ubuntu" as soon as any output line contains it, ignoring
   * case. Any failure, including a missing binary, is logged and gives null, and the process is
   * destroyed after reading.
   */
  private static String getLinuxFlavor() {
    if (OsFamily.Linux == osFamily_) {
      try {
        String[] cmd = {"/usr/bin/lsb_release", "-a"};
        Process p = Runtime.getRuntime().exec(cmd);
        Reader in = new InputStreamReader(p.getInputStream());
        try (BufferedReader reader = new BufferedReader(in)) {
          String line = "";
          while ((line = reader.readLine()) != null) {
            line = line.toLowerCase();
            if(line.contains(DISTRO_UBUNTU)) {
              return DISTRO_UBUNTU;
            }
          }
        } finally {
          p.destroy();
        }
      } catch (Throwable e) {
        // Might be lsb_release is not accessible. We try not to throw exceptions from here and continue.
        LOG.warning(e.getMessage());
      }
    }
    return null;
  }

  /**
   * Example: Linux, flavor ubuntu and arch x86_64 give "Linux/ubuntu/x86_64"; with no flavor the
   * result is "Linux/x86_64".
   */
  private static String translateNativeLibFolderPath() {
    StringBuilder result = new StringBuilder().append(osFolderName_).append(FWD_SLASH);
    if (osFlavor_ != null) {
      result.append(osFlavor_).append(FWD_SLASH);
    }
    result.append(archFolderName_);
    return result.toString();
  }
}
