package com.zalberio.midev.dbms.jdbc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.SQLException;

import org.junit.jupiter.api.Test;

/**
 * The default choice, with neither system property nor properties file. The pom runs
 * {@link PoolingDataSourceFactoryFactoryConfiguredTest} in JVMs of their own for the configured choices.
 */
class PoolingDataSourceFactoryFactoryTest {

    /** Creates a pool through the factory that PoolingDataSourceFactoryFactory chose and returns its maxActive. */
    static int maxActiveOfChosenFactory() throws SQLException {
        final IPoolingDataSourceFactory factory = PoolingDataSourceFactoryFactory.getInstance().getPoolingDataSourceFactory();
        assertTrue(factory instanceof TomcatDataSourceFactory);
        final IDisposableDataSource dataSource = factory.createDataSource("org.h2.Driver",
            new DriverManagerConnectionDefinition("jdbc:h2:mem:chosen", null));
        try {
            return TomcatDataSourceFactoryTest.poolProperties(dataSource).getMaxActive();
        } finally {
            dataSource.dispose();
        }
    }

    @Test
    void defaultFactoryUsesDefaultProperties() throws SQLException {
        assertEquals(Integer.parseInt(TomcatDataSourceFactory.getDefaultProperties().getProperty("maxActive")),
            maxActiveOfChosenFactory());
    }
}
