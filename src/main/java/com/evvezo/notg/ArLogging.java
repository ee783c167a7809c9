/*
 * Writes leveled log lines of the form LEVEL:message to standard output. Each public method turns
 * the message into text with toString, so a null message throws NullPointerException. The optional
 * throwable is passed through to write.
 */
package com.evvezo.notg;

public class ArLogging {
    private final String strFatal;
    private final String strError;
    private final String strWarning;
    private final String strDebug;
    private final String strTrace;
    private final String strInfo;

    /**
     * Every instance gets the same fixed labels.
     */
    public ArLogging() {
        strFatal = "FATAL";
        strError = "ERROR";
        strWarning = "WARNING";
        strDebug = "DEBUG";
        strTrace = "TRACE";
        strInfo = "INFO";
    }

    // level FATAL

    public void fatal(Object message) {
        // fatal("disk full") prints FATAL:disk full.
        write(strFatal, message.toString(), null);
    }

    public void fatal(Object message, Throwable t) {
        write(strFatal, message.toString(), t);
    }

    // level ERROR

    public void error(Object message) {
        write(strError, message.toString(), null);
    }

    public void error(Object message, Throwable t) {
        write(strError, message.toString(), t);
    }

    // level WARNING

    public void warn(Object message) {
        // Uses the literal WARN rather than strWarning, so warnings print as WARN:message.
        write("WARN", message.toString(), null);
    }

    public void warn(Object message, Throwable t) {
        write("WARN", message.toString(), t);
    }

    // level DEBUG

    public void debug(Object message) {
        write(strDebug, message.toString(), null);
    }

    public void debug(Object message, Throwable t) {
        write(strDebug, message.toString(), t);
    }

    // level TRACE

    public void trace(Object message) {
        write(strTrace, message.toString(), null);
    }

    public void trace(Object message, Throwable t) {
        write(strTrace, message.toString(), t);
    }

    // level INFO

    public void info(Object message) {
        write(strInfo, message.toString(), null);
    }

    public void info(Object message, Throwable t) {
        write(strInfo, message.toString(), t);
    }

    /**
     * Level and message are joined by a single colon, with no space or timestamp.
     */
    private void write(String logType, String message, Throwable t) {
        if (0 == message.length()) {
            message = "";
        }
        // When a throwable is given, the message is followed by its stack trace on standard error.
        System.out.println(logType + ":" + message);
        if (t != null) {
            t.printStackTrace();
        }
    }
}
