/*
 * An errno-carrying exception that each constructor tags with errno 116. It adds a flag telling
 * callers not to retry and an optional file path.
 */
package com.galvitor.fs;

public class StaleFileException extends ErrnoException {
    private static final long serialVersionUID = -2003660285222835410L;
    private boolean noRetry = false;
    private String filePath;

    public StaleFileException() {
        super();
        initErrno(116);
    }

    public StaleFileException(String msg) {
        super(msg);
        initErrno(116);
    }

    public StaleFileException(String message, Throwable cause) {
        super(message, cause);
        initErrno(116);
    }

    public StaleFileException(Throwable cause) {
        super(cause);
        initErrno(116);
    }

    public boolean isNoRetry() {
        return noRetry;
    }

    /**
     * Returns this, so the flag can be set in the same expression that throws.
     */
    public StaleFileException noRetry() {
        this.noRetry = true;
        return this;
    }

    @Override
    public String getMessage() {
        // A message "x" reads "x: retry? true" until noRetry() has been called.
        return super.getMessage() + ": retry? " + !noRetry;
    }

    public String getFilePath() {
        return filePath;
    }

    /**
     * The first non-null path is kept; later calls leave it unchanged.
     */
    StaleFileException initFilePath(String filePath) {
        if (this.filePath == null)
            this.filePath = filePath;
        return this;
    }
}
