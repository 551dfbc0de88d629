package com.zalberio.midev.dbms.jdbc;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.sql.SQLException;

import org.junit.jupiter.api.Test;

/**
 * Run by the pom's own surefire executions only: once with the system property
 * com.pb.poolingDataSourceFactory.configurationFile naming src/test/config/pooling-datasource-factory.properties,
 * once with src/test/config on the classpath.
 */
class PoolingDataSourceFactoryFactoryConfiguredTest {

    @Test
    void configuredFactoryMakesPoolsWithTheFilesSettings() throws SQLException {
        assertEquals(3, PoolingDataSourceFactoryFactoryTest.maxActiveOfChosenFactory());
    }
}
