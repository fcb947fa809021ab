/*
 * Exposes two fixed build-identification strings, both as public constants and through static
 * getters; nothing here is computed at run time.
 */
package com.galvitor.fs.maprbuildversion;

public class MapRBuildVersion {
    public static final String maprBuildVersion = "6.2.0.0.20200904021225.GA";
    public static final String maprBuildVersionId = "$Id: mapr-version: 6.2.0.0.20200904021225.GA a4b156df0bc99a718a1f57c22987295346adaea4 $";

    public MapRBuildVersion() {
    }

    public static String getMapRBuildVersion() {
        return maprBuildVersion;
    }

    public static String getMapRBuildVersionId() {
        return maprBuildVersionId;
    }
}
