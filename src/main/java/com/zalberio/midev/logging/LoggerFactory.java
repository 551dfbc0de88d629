package com.zalberio.midev.logging;

/**
 * Creates the {@link Logger}s of the classes that log.
 */
public final class LoggerFactory {

    /** No instances: the factory has static methods only. */
    private LoggerFactory() {
    }

    /**
     * Returns a Logger named after a class.
     *
     * @param clazz the class that logs.
     * @return a Logger named after the class.
     */
    public static Logger getLogger(final Class<?> clazz) {
        return new Logger(java.util.logging.Logger.getLogger(clazz.getName()));
    }
}
