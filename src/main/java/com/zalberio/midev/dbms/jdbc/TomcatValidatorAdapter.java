package com.zalberio.midev.dbms.jdbc;

import com.zalberio.midev.util.ArgumentValidator;

import java.sql.Connection;

import org.apache.tomcat.jdbc.pool.Validator;

/**
 * Lets the Apache Tomcat JDBC Pool validate its connections through an {@link IConnectionValidator}.
 */
public final class TomcatValidatorAdapter implements Validator {

    /** The validator handed on to. */
    private final IConnectionValidator m_validator;

    /**
     * Creates a TomcatValidatorAdapter.
     *
     * @param validator the validator to hand on to.
     */
    private TomcatValidatorAdapter(final IConnectionValidator validator) {
        m_validator = validator;
    }

    /**
     * Creates an adapter for a validator class.
     *
     * @param className the name of an {@link IConnectionValidator} class with a no-argument constructor.
     * @return an adapter that hands on to a new instance of that class.
     * @throws RuntimeException if the class cannot be loaded or created.
     */
    public static TomcatValidatorAdapter withValidator(final String className) {
        ArgumentValidator.assertNotNullReference("className", className);
        try {
            return new TomcatValidatorAdapter((IConnectionValidator)
                Class.forName(className).getDeclaredConstructor().newInstance());
        } catch (Exception e) {
            throw new RuntimeException("Unable to create the validator " + className, e);
        }
    }

    /**
     * Validates a connection through the IConnectionValidator.
     *
     * @param connection the connection to validate.
     * @param validateAction the action the pool validates for.
     * @return <b>true</b> if the connection can be used, otherwise <b>false</b>.
     */
    @Override
    public boolean validate(final Connection connection, final int validateAction) {
        return m_validator.validate(connection);
    }
}
