package com.zalberio.midev.dbms.jdbc;

/**
 * Creates pooled data sources.
 */
public interface IPoolingDataSourceFactory {

    /**
     * Creates a pooled data source.
     *
     * @param driverClassName the class name of the JDBC driver.
     * @param connectionDefinition the JDBC URL and connection properties of the pooled connections.
     * @return a data source to dispose of when it is no longer used.
     */
    IDisposableDataSource createDataSource(String driverClassName, DriverManagerConnectionDefinition connectionDefinition);
}
