package com.zalberio.midev.dbms.jdbc;

import java.sql.Connection;

/**
 * Tells whether a connection can still be used.
 */
public interface IConnectionValidator {

    /**
     * Validates a connection.
     *
     * @param connection the connection to validate.
     * @return <b>true</b> if the connection can be used, otherwise <b>false</b>.
     */
    boolean validate(Connection connection);
}
