/*
 * An IOException subtype that getColumnFamily throws when no family of the requested name exists
 * on a table; each constructor forwards to IOException.
 */
package com.galvitor.fs.tables;

import java.io.IOException;

public class FamilyNotFoundException extends IOException {
    private static final long serialVersionUID = 6013372426453630251L;
    
    public FamilyNotFoundException() {
        super();
    }
    public FamilyNotFoundException(String message, Throwable cause) {
        super(message, cause);
    }
    public FamilyNotFoundException(String message) {
        super(message);
    }
    public FamilyNotFoundException(Throwable cause) {
        super(cause);
    }
}
