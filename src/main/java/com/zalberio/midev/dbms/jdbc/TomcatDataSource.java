package com.zalberio.midev.dbms.jdbc;

import com.zalberio.midev.util.ArgumentValidator;

import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.logging.Logger;

import org.apache.tomcat.jdbc.pool.DataSource;

/**
 * {@link IDisposableDataSource} that hands on to an Apache Tomcat JDBC Pool DataSource; disposing
 * of it closes the pool.
 */
public final class TomcatDataSource implements IDisposableDataSource {

    /** The pool data source handed on to. */
    private final DataSource m_dataSource;

    /**
     * Creates a TomcatDataSource.
     *
     * @param dataSource the pool data source to wrap (may not be <code>null</code>).
     */
    public TomcatDataSource(final DataSource dataSource) {
        ArgumentValidator.assertNotNullReference("dataSource", dataSource);
        m_dataSource = dataSource;
    }

    @Override
    public Connection getConnection() throws SQLException {
        return m_dataSource.getConnection();
    }

    @Override
    public Connection getConnection(final String username, final String password) throws SQLException {
        return m_dataSource.getConnection(username, password);
    }

    @Override
    public PrintWriter getLogWriter() throws SQLException {
        return m_dataSource.getLogWriter();
    }

    @Override
    public void setLogWriter(final PrintWriter out) throws SQLException {
        m_dataSource.setLogWriter(out);
    }

    @Override
    public void setLoginTimeout(final int seconds) throws SQLException {
        m_dataSource.setLoginTimeout(seconds);
    }

    @Override
    public int getLoginTimeout() throws SQLException {
        return m_dataSource.getLoginTimeout();
    }

    @Override
    public Logger getParentLogger() throws SQLFeatureNotSupportedException {
        return m_dataSource.getParentLogger();
    }

    @Override
    public <T> T unwrap(final Class<T> iface) throws SQLException {
        return m_dataSource.unwrap(iface);
    }

    @Override
    public boolean isWrapperFor(final Class<?> iface) throws SQLException {
        return m_dataSource.isWrapperFor(iface);
    }

    /**
     * Closes the pool.
     */
    @Override
    public void dispose() {
        m_dataSource.close();
    }
}
