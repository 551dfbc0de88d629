package com.zalberio.midev.util;

/**
 * Checks the arguments handed to a method.
 */
public final class ArgumentValidator {

    /** No instances: the validator has static methods only. */
    private ArgumentValidator() {
    }

    /**
     * Ensures that an argument is not <code>null</code>.
     *
     * @param name the name of the argument.
     * @param value the value of the argument.
     * @throws IllegalArgumentException if the value is <code>null</code>.
     */
    public static void assertNotNullReference(final String name, final Object value) {
        if (value == null) {
            throw new IllegalArgumentException("Argument " + name + " may not be null.");
        }
    }
}
