package com.zalberio.midev.dbms.jdbc;

import com.zalberio.midev.logging.Logger;
import com.zalberio.midev.logging.LoggerFactory;
import com.zalberio.midev.util.ArgumentValidator;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * A connection provider that is based on the datasource of a connection definition.
 */
public final class DataSourceConnectionProvider implements IJDBCConnectionProvider {

    private static final Logger LOG = LoggerFactory.getLogger(DataSourceConnectionProvider.class);

	/** The connection definition used to obtain connections. */
	private final DataSourceConnectionDefinition m_connectionDefinition;

	/**
	 * Creates a DataSourceConnectionProvider.
	 *
	 * @param connectionDefinition  A connection definition (may not be <code>null</code>).
	 */
	public DataSourceConnectionProvider(final DataSourceConnectionDefinition connectionDefinition) {

		// Ensure that there is a connection definition
		//
		ArgumentValidator.assertNotNullReference(
			"connectionDefinition", connectionDefinition
		);
		m_connectionDefinition = connectionDefinition;
	}

    /**
     * @return a Connection.
     */
	@Override
    public Connection obtainConnection() {
		try {
			return m_connectionDefinition.getDataSource().getConnection();
		} catch (SQLException e) {
	        LOG.debug("Error obtaining Connection", e);
			throw new RuntimeException(e);
		}
    }

    /**
	 * Disposes of any resources held by the provider.
	 */
    @Override
    public void dispose() {
        // this provider has no resources which need disposing.
    }

}
