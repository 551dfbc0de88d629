package com.zalberio.midev.dbms.jdbc;

import javax.sql.DataSource;

/**
 * A DataSource that holds resources, such as a pool, until it is disposed of.
 */
public interface IDisposableDataSource extends DataSource {

    /**
     * Frees what is behind the data source.
     */
    void dispose();
}
