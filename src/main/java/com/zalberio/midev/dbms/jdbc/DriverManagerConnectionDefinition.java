package com.zalberio.midev.dbms.jdbc;

import com.zalberio.midev.util.ArgumentValidator;

import java.util.Properties;

/**
 * A connection definition for connections made through a JDBC URL.
 */
public final class DriverManagerConnectionDefinition {

    /** The JDBC URL. */
    private final String m_jdbcURL;

    /** The connection properties, such as user and password; may be <code>null</code>. */
    private final Properties m_connectionProperties;

    /**
     * Creates a DriverManagerConnectionDefinition.
     *
     * @param jdbcURL the JDBC URL (may not be <code>null</code>).
     * @param connectionProperties the connection properties (may be <code>null</code>).
     */
    public DriverManagerConnectionDefinition(final String jdbcURL, final Properties connectionProperties) {
        ArgumentValidator.assertNotNullReference("jdbcURL", jdbcURL);
        m_jdbcURL = jdbcURL;
        m_connectionProperties = connectionProperties;
    }

    /**
     * @return the JDBC URL.
     */
    public String getJdbcURL() {
        return m_jdbcURL;
    }

    /**
     * @return the connection properties, or <code>null</code> when there are none.
     */
    public Properties getConnectionProperties() {
        return m_connectionProperties;
    }
}
