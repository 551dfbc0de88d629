package com.zalberio.midev.dbms.jdbc;

import com.zalberio.midev.util.ArgumentValidator;

import java.util.Hashtable;

/**
 * A connection definition for connections obtained from a DataSource bound under a JNDI name.
 */
public final class NamedConnectionDefinition {

    /** The JNDI name of the data source. */
    private final String m_dataSourceName;

    /** The user name; <code>null</code> for the data source's own credentials. */
    private final String m_username;

    /** The password. */
    private final String m_password;

    /** The JNDI environment; <code>null</code> for the default one. */
    private final Hashtable<?, ?> m_environment;

    /**
     * Creates a NamedConnectionDefinition.
     *
     * @param dataSourceName the JNDI name of the data source (may not be <code>null</code>).
     * @param username the user name (<code>null</code> for the data source's own credentials).
     * @param password the password.
     * @param environment the JNDI environment (<code>null</code> for the default one).
     */
    public NamedConnectionDefinition(final String dataSourceName, final String username,
                                     final String password, final Hashtable<?, ?> environment) {
        ArgumentValidator.assertNotNullReference("dataSourceName", dataSourceName);
        m_dataSourceName = dataSourceName;
        m_username = username;
        m_password = password;
        m_environment = environment;
    }

    /**
     * @return the JNDI name of the data source.
     */
    public String getDataSourceName() {
        return m_dataSourceName;
    }

    /**
     * @return the user name, or <code>null</code> for the data source's own credentials.
     */
    public String getUsername() {
        return m_username;
    }

    /**
     * @return the password.
     */
    public String getPassword() {
        return m_password;
    }

    /**
     * @return the JNDI environment, or <code>null</code> for the default one.
     */
    public Hashtable<?, ?> getEnvironment() {
        return m_environment;
    }
}
