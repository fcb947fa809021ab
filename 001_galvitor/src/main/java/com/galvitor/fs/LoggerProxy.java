/*
 * Adapts a commons-logging Log to the JNILoggerProxy interface, forwarding each call unchanged.
 * The constructor is private, so the only instance is InodeLogger, which logs under Inode's class.
 */
package com.galvitor.fs;

import com.galvitor.fs.jni.JNILoggerProxy;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class LoggerProxy implements JNILoggerProxy{
    private final Log log;
    private LoggerProxy(Class<?> c){
     log = LogFactory.getLog(c);
    }
    @Override
    public void error(Object o) {
        log.error(o);
    }

    @Override
    public boolean isDebugEnabled() {
        return log.isDebugEnabled();
    }

    @Override
    public void debug(Object o) {
        log.debug(o);
    }

    @Override
    public void warn(Object o) {
        log.warn(o);
    }

    @Override
    public void trace(Object o) {
        log.trace(o);
    }

    @Override
    public boolean isTraceEnabled() {
        return log.isTraceEnabled();
    }
    /**
     * Created once when LoggerProxy is loaded and shared by every caller.
     */
    public static final JNILoggerProxy InodeLogger = new LoggerProxy(Inode.class);
}
