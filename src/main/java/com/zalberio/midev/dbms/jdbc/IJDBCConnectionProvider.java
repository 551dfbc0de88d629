package com.zalberio.midev.dbms.jdbc;

import java.sql.Connection;

/**
 * Provides JDBC connections built from a connection definition.
 */
public interface IJDBCConnectionProvider {

    /**
     * @return a Connection.
     */
    Connection obtainConnection();

    /**
     * Disposes of any resources held by the provider.
     */
    void dispose();
}
