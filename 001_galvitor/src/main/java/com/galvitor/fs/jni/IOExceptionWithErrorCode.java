/*
 * An IOException that carries an integer error code given by the thrower, with IOException's four
 * constructor forms, each taking the code as well.
 */
package com.galvitor.fs.jni;

import java.io.IOException;

public class IOExceptionWithErrorCode extends IOException {
    /**
     * Set only in the constructors; there is no setter.
     */
    private int _errorCode;

    public IOExceptionWithErrorCode(int errorCode) {
        super();
        _errorCode = errorCode;
    }

    public IOExceptionWithErrorCode(String s, int errorCode) {
        super(s);
        _errorCode = errorCode;
    }

    public IOExceptionWithErrorCode(Throwable t, int errorCode) {
        super(t);
        _errorCode = errorCode;
    }

    public IOExceptionWithErrorCode(String s, Throwable t, int errorCode) {
        super(s, t);
        _errorCode = errorCode;
    }

    public int getErrorCode() {
        return _errorCode;
    }
};
