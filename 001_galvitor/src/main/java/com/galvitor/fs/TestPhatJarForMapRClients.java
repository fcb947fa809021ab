package com.galvitor.fs;

import java.net.URL;

/**
 * Tests that jar with embedded native libraries (a.k.a. phat jar) has everything
 * required to initialize {@link ShimLoader} class.
 */
public class TestPhatJarForMapRClients {

    /**
     * Paths relative to /com/galvitor/fs/native/ on the classpath. Each one must resolve inside the
     * same jar as ShimLoader.
     */
    static final String[] EXPECTED_SHARED_OBJECTS = {
        "Windows/x86_64/MapRClient.dll",
        "Mac/x86_64/libMapRClient.dylib",
        "Linux/x86_64/libMapRClient.so",
        "Linux/ubuntu/x86_64/libMapRClient.so",
    };

    public static void main(String[] args) {
        int errCount = 0;

        // Checking that 'ShimLoader' class is loaded from same JAR file as native libraries.
        {
            // A jar resource URL has the form jar:<jar url>!/<entry>. The part before '!' names
            // the jar; for example, "jar:file:/a/maprfs.jar!/com/galvitor/fs/ShimLoader.class" gives
            // "jar:file:/a/maprfs.jar".
            String shimLoaderResURL = ShimLoader.class.getResource("/com/galvitor/fs/ShimLoader.class").toString();
            info("ShimLoader class found at '%s'", shimLoaderResURL);
            int jarUrlEndIdx = shimLoaderResURL.indexOf('!');
            if (jarUrlEndIdx == -1) {
                // Class is not loaded from jar at all.
                ++errCount;
                error("'ShimLoader' class isn't loaded from maprfs.jar.");
            } else {
                String maprfsJarUrlStr = shimLoaderResURL.substring(0, jarUrlEndIdx);
                info("'maprfs.jar' found at '%s'.", maprfsJarUrlStr);

                // Now test that native libraries are located in same JAR file.
                for (String expectedSO : EXPECTED_SHARED_OBJECTS) {
                    info("Looking for '%s'... ", expectedSO);
                    String nativeLibraryResourcePath = "/com/galvitor/fs/native/" + expectedSO;
                    URL soResource = ShimLoader.class.getResource(nativeLibraryResourcePath);
                    if (soResource != null) {
                        String soResourceURLStr = soResource.toString();

                        info("... found at '%s'.", soResourceURLStr);

                        int soUrlEndIdx = soResourceURLStr.indexOf('!');
                        // A library outside any jar, or inside a different jar, counts as one
                        // error.
                        if (soUrlEndIdx == -1 || !soResourceURLStr.substring(0, soUrlEndIdx).equals(maprfsJarUrlStr)) {
                            error("Which is in a different container than ShimLoader class!");
                            ++errCount;
                        }
                    } else {
                        error("... NOT found!");
                        ++errCount;
                    }
                }
            }
        }

        {
            try {
                info("Loading libMapRClient...");
                ShimLoader.load();
                info("... succeeded.");
            } catch (Throwable t) {
                ++errCount;
                error("... FAILED!");
            }
        }

        if (errCount != 0) {
            error("Test failed with %d error(s)!", errCount);
        } else {
            info("Test succeeded.");
        }

        // The exit status is the error count, so 0 means success.
        System.exit(errCount);
    }

    /**
     * The format must not end in %n, because println already ends the line.
     */
    private static void info(String format, Object ... args) {
        System.out.printf("[INFO] ");
        System.out.printf(format, args);
        System.out.println();
    }

    private static void error(String format, Object ... args) {
        System.out.printf("[ERROR] ");
        System.out.printf(format, args);
        System.out.println();
    }
}
