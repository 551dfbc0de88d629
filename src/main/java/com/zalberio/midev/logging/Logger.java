package com.zalberio.midev.logging;

import java.util.logging.Level;

/**
 * A logger that hands its messages on to java.util.logging: debug is FINE, info is INFO,
 * warn is WARNING and error is SEVERE.
 */
public final class Logger {

    /** The java.util.logging logger the messages are handed on to. */
    private final java.util.logging.Logger m_logger;

    /**
     * Creates a Logger.
     *
     * @param logger the java.util.logging logger to hand messages on to.
     */
    Logger(final java.util.logging.Logger logger) {
        m_logger = logger;
    }

    /**
     * Logs a debug message.
     *
     * @param message the message.
     */
    public void debug(final String message) {
        log(Level.FINE, message, null);
    }

    /**
     * Logs a debug message with its cause.
     *
     * @param message the message.
     * @param cause the throwable to log with it.
     */
    public void debug(final String message, final Throwable cause) {
        log(Level.FINE, message, cause);
    }

    /**
     * Logs an info message.
     *
     * @param message the message.
     */
    public void info(final String message) {
        log(Level.INFO, message, null);
    }

    /**
     * Logs an info message with its cause.
     *
     * @param message the message.
     * @param cause the throwable to log with it.
     */
    public void info(final String message, final Throwable cause) {
        log(Level.INFO, message, cause);
    }

    /**
     * Logs a warning.
     *
     * @param message the message.
     */
    public void warn(final String message) {
        log(Level.WARNING, message, null);
    }

    /**
     * Logs an error with its cause.
     *
     * @param message the message.
     * @param cause the throwable to log with it.
     */
    public void error(final String message, final Throwable cause) {
        log(Level.SEVERE, message, cause);
    }

    /**
     * @return <b>true</b> if debug messages are logged, otherwise <b>false</b>.
     */
    public boolean isDebugEnabled() {
        return m_logger.isLoggable(Level.FINE);
    }

    /**
     * Logs a message under the logger's name, so that the record names the class that logs
     * rather than this one.
     *
     * @param level the level.
     * @param message the message.
     * @param cause the throwable to log with it (may be <code>null</code>).
     */
    private void log(final Level level, final String message, final Throwable cause) {
        m_logger.logp(level, m_logger.getName(), null, message, cause);
    }
}
