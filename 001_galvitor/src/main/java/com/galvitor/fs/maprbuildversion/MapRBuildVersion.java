package com.galvitor.fs.maprbuildversion;

public class MapRBuildVersion {
    public static final String maprBuildVersion = "6.2.0.0.20200904021225.GA";
    public static final String maprBuildVersionId = "$Id: mapr-version: 6.2.0.0.20200904021225.GA a4b156df0bc99a718a1f57c22987295346adaea4 $";

    public MapRBuildVersion() {
    }

    /**
     * Returns the same literal as the maprBuildVersion field; if the build string changes, both
     * must change together.
     */
    public static String getMapRBuildVersion() {
        return "6.2.0.0.20200904021225.GA";
    }

    public static String getMapRBuildVersionId() {
        return "$Id: mapr-version: 6.2.0.0.20200904021225.GA a4b156df0bc99a718a1f57c22987295346adaea4 $";
    }
}
