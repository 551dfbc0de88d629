package com.zalberio.midev.dbms.jdbc;

import com.zalberio.midev.logging.Logger;
import com.zalberio.midev.logging.LoggerFactory;
import com.zalberio.midev.util.ArgumentValidator;

import java.sql.Connection;
import java.sql.SQLException;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.sql.DataSource;

/**
 * This provider uses JNDI in order to create connections from an app server.
 */
public final class NamedConnectionProvider implements IJDBCConnectionProvider {

	private static final Logger LOG = LoggerFactory.getLogger(NamedConnectionProvider.class);

    private Context m_initialContext;

    private final String m_dataSourceName;
    private final String m_username;
    private final String m_password;

    /**
     * Creates a NamedConnectionProvider based on a definition.
     *
     * @param connectionDefinition the named connection definition to base this connection on.
     */
    public NamedConnectionProvider(final NamedConnectionDefinition connectionDefinition) {

        // Ensure that there is a connection definition
        //
        ArgumentValidator.assertNotNullReference(
            "connectionDefinition", connectionDefinition
        );
        //
        // create our initial context that we'll use for looking up the connections
        //
        try {
            m_initialContext = new InitialContext(connectionDefinition.getEnvironment());
        } catch (NamingException e) {
            LOG.error("Error getting the initial context.", e);
            throw new RuntimeException(e);
        }
        m_dataSourceName = connectionDefinition.getDataSourceName();
        m_username = connectionDefinition.getUsername();
        m_password = connectionDefinition.getPassword();
    }

    /**
     * @return a Connection.
     */
    @Override
    public Connection obtainConnection() {
        try {
            final DataSource dataSource = (DataSource) m_initialContext.lookup(m_dataSourceName);
            if (dataSource == null) {
                throw new RuntimeException("Unknown DataSource: " + m_dataSourceName);
            }
            return (m_username == null)
            		? dataSource.getConnection()
           			: dataSource.getConnection(m_username, m_password);
        } catch (NamingException e) {
            throw new RuntimeException(e);
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }

    /**
	 * Disposes of any resources held by the provider by closing the initial context.
	 */
    @Override
    public void dispose() {
        try {
            m_initialContext.close();
        } catch (NamingException e) {
            LOG.error("Error disposing of the initial context.", e);
        } finally {
            m_initialContext = null;
        }
    }


}
