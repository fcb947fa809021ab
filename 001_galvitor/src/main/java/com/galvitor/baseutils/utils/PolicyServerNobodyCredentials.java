package com.galvitor.baseutils.utils;

import com.galvitor.fs.proto.Security;

/**
 * Singleton class for obtaining a credential that is nobody, and in nogroup.
 */
public class PolicyServerNobodyCredentials {
    /**
     * 65534 is the conventional Unix uid and gid for nobody and nogroup.
     */
    private final static int NOBODY_UID = 65534;
    private final static int NOGROUP_GID = 65534;
    private static Security.CredentialsMsg creds;

    private PolicyServerNobodyCredentials() {
    }

    /**
     * Builds the message on the first call and returns the cached one afterward.
     */
    public static Security.CredentialsMsg getInstance() {
        if(creds == null)
            creds = Security.CredentialsMsg.newBuilder().setUid(NOBODY_UID).addGids(NOGROUP_GID).build();
        return creds;
    }
}
