package com.zalberio.midev.dbms.jdbc;

import com.zalberio.midev.util.ArgumentValidator;

import javax.sql.DataSource;

/**
 * A connection definition for connections obtained from a given DataSource.
 */
public final class DataSourceConnectionDefinition {

    /** The data source. */
    private final DataSource m_dataSource;

    /**
     * Creates a DataSourceConnectionDefinition.
     *
     * @param dataSource the data source (may not be <code>null</code>).
     */
    public DataSourceConnectionDefinition(final DataSource dataSource) {
        ArgumentValidator.assertNotNullReference("dataSource", dataSource);
        m_dataSource = dataSource;
    }

    /**
     * @return the data source.
     */
    public DataSource getDataSource() {
        return m_dataSource;
    }
}
