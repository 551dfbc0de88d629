/*
 * Tests TomcatDataSourceFactory end to end on an in-memory H2 database. The tests check that
 * settings given as Properties reach the Tomcat pool's configuration and how validation settings
 * and quotes are read. They check that a validator class is loaded and wired through
 * TomcatValidatorAdapter, and that pre- and post-SQL from the connection properties run on borrow
 * and on close with the thread's UserInfo filled in. They also check that an MBean is registered
 * on request. Each test builds a pool through create, reads it through poolProperties and disposes
 * of it.
 */
package com.zalberio.midev.dbms.jdbc;

import static com.zalberio.midev.dbms.jdbc.ConnectionProvidersTest.selectAndClose;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zalberio.midev.language.misql.function.miscellaneous.UserInfo;

import java.lang.management.ManagementFactory;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.Properties;

import javax.management.ObjectName;

import org.apache.tomcat.jdbc.pool.DataSource;
import org.apache.tomcat.jdbc.pool.PoolConfiguration;
import org.junit.jupiter.api.Test;

class TomcatDataSourceFactoryTest {

    /**
     * DB_CLOSE_DELAY=-1 keeps the database for the life of the JVM, so the audit table and its
     * rows outlive the closing of connections and pools.
     */
    private static final String URL = "jdbc:h2:mem:pooled;DB_CLOSE_DELAY=-1";

    /**
     * The settings alternate key and value, so their count must be even; an odd count ends in
     * ArrayIndexOutOfBoundsException.
     */
    private static IDisposableDataSource create(final Properties connectionProperties, final String... settings) {
        final Properties properties = new Properties();
        for (int i = 0; i < settings.length; i += 2) {
            properties.setProperty(settings[i], settings[i + 1]);
        }
        return new TomcatDataSourceFactory(properties)
            .createDataSource("org.h2.Driver", new DriverManagerConnectionDefinition(URL, connectionProperties));
    }

    static PoolConfiguration poolProperties(final IDisposableDataSource dataSource) throws SQLException {
        // Unwrapping to the Tomcat DataSource class reaches the pool behind TomcatDataSource,
        // whose configuration the assertions read.
        return dataSource.unwrap(DataSource.class).getPoolProperties();
    }

    @Test
    void settingsReachThePoolAndDisposeClosesIt() throws SQLException {
        // The padded, quoted validationQuery shows that the value is trimmed and one pair of
        // surrounding double quotes is stripped, leaving SELECT 1.
        final IDisposableDataSource dataSource = create(null, "maxActive", "3", "initialSize", "1",
            "transactionIsolationLevel", Integer.toString(Connection.TRANSACTION_SERIALIZABLE),
            "validationQuery", "  \"SELECT 1\" ", "testOnBorrow", "true", "validationInterval", "500",
            "validationQueryTimeout", "7", "jdbcInterceptors", "ConnectionState");
        final PoolConfiguration pool = poolProperties(dataSource);
        assertEquals(3, pool.getMaxActive());
        assertEquals(1, pool.getInitialSize());
        // An absent defaultAutoCommit stays null instead of becoming false.
        assertNull(pool.getDefaultAutoCommit());
        assertEquals(Connection.TRANSACTION_SERIALIZABLE, pool.getDefaultTransactionIsolation());
        assertEquals("SELECT 1", pool.getValidationQuery());
        assertEquals(500, pool.getValidationInterval());
        assertEquals(7, pool.getValidationQueryTimeout());
        assertEquals("ConnectionState", pool.getJdbcInterceptors());
        assertEquals("1", selectAndClose(dataSource.getConnection(), "SELECT 1"));
        dataSource.dispose();
        // After dispose the pool is closed, so borrowing throws.
        assertThrows(SQLException.class, dataSource::getConnection);
    }

    @Test
    void validationSettingsNeedTestOnBorrowAndOnlyPairedQuotesAreStripped() throws SQLException {
        // Without testOnBorrow the interval and timeout read as 0 even though they are given, and
        // a lone leading quote is kept because only a pair is stripped.
        final IDisposableDataSource dataSource = create(null, "validationQuery", "\"SELECT 1",
            "validationInterval", "500", "validationQueryTimeout", "7", "defaultAutoCommit", "false");
        final PoolConfiguration pool = poolProperties(dataSource);
        assertEquals("\"SELECT 1", pool.getValidationQuery());
        assertEquals(0, pool.getValidationInterval());
        assertEquals(0, pool.getValidationQueryTimeout());
        assertFalse(pool.getDefaultAutoCommit());
        dataSource.dispose();
    }

    @Test
    void validatorClassValidatesBorrowedConnections() throws SQLException {
        final IDisposableDataSource dataSource = create(null, "testOnBorrow", "true",
            "validatorClassName", JdbcIsValidValidator.class.getName());
        final TomcatValidatorAdapter validator = (TomcatValidatorAdapter) poolProperties(dataSource).getValidator();
        final Connection connection = dataSource.getConnection();
        // Unwrapping gives the driver's own connection beneath the pool's proxy, so the validator
        // can be called on it directly and it can be closed without the pool's involvement.
        final Connection raw = connection.unwrap(Connection.class);
        assertTrue(validator.validate(raw, 0));
        // The proxy goes back to the pool before the raw connection is closed.
        assertEquals("1", selectAndClose(connection, "SELECT 1"));
        raw.close();
        // A closed connection fails validation.
        assertFalse(validator.validate(raw, 0));
        dataSource.dispose();
        // A validator class that cannot be loaded makes pool creation fail with a
        // RuntimeException.
        assertThrows(RuntimeException.class, () -> create(null, "validatorClassName", "no.such.Validator"));
    }

    @Test
    void preAndPostSqlRunWithTheThreadsUserAndRoles() throws SQLException {
        // UserInfo holds its values per thread, so they apply to connections borrowed on this test
        // thread; they are cleared further down.
        UserInfo.getInstance().setLoginUser("alice");
        UserInfo.getInstance().setLoginUserRoles(Arrays.asList("admin", "editor"));
        final Properties connectionProperties = new Properties();
        // Both pre-SQL statements run on borrow, with the placeholders replaced by the login user
        // and by the roles joined with commas, giving alice/admin,editor.
        connectionProperties.setProperty(PrePostJdbcInterceptor.KEY_PRE_SQL,
            "CREATE TABLE IF NOT EXISTS audit(name VARCHAR(50)); SET @who = '{{SPECTRUM_USER}}/{{SPECTRUM_ROLES}}'");
        // Post-SQL runs when a connection is closed: it records @who in audit and then clears it,
        // so each borrow's value comes from its own pre-SQL.
        connectionProperties.setProperty(PrePostJdbcInterceptor.KEY_POST_SQL,
            "INSERT INTO audit VALUES (@who); SET @who = NULL");
        final IDisposableDataSource dataSource = create(connectionProperties, "jdbcInterceptors", "ConnectionState");
        // The factory puts PrePostJdbcInterceptor ahead of the configured ConnectionState.
        assertEquals(PrePostJdbcInterceptor.class.getCanonicalName() + ";ConnectionState",
            poolProperties(dataSource).getJdbcInterceptors());
        assertEquals("alice/admin,editor", selectAndClose(dataSource.getConnection(), "SELECT @who"));
        // This row was written by the post-SQL when the previous connection closed.
        assertEquals("alice/admin,editor", selectAndClose(dataSource.getConnection(), "SELECT MAX(name) FROM audit"));
        UserInfo.getInstance().setLoginUser(null);
        UserInfo.getInstance().setLoginUserRoles(null);
        // With no user or roles set, both placeholders become empty and only the slash is left.
        assertEquals("/", selectAndClose(dataSource.getConnection(), "SELECT @who"));
        dataSource.dispose();

        connectionProperties.setProperty(PrePostJdbcInterceptor.KEY_PRE_SQL, "SELECT * FROM no_such_table");
        // Pre-SQL that fails makes the borrow throw SQLException.
        final IDisposableDataSource failing = create(connectionProperties, "initialSize", "1");
        assertThrows(SQLException.class, failing::getConnection);
        failing.dispose();

        connectionProperties.remove(PrePostJdbcInterceptor.KEY_PRE_SQL);
        connectionProperties.setProperty(PrePostJdbcInterceptor.KEY_POST_SQL, "DROP TABLE no_such_table");
        final IDisposableDataSource failingPostSql = create(connectionProperties);
        // Post-SQL that fails makes close throw, yet the active count below shows the connection
        // still went back to the pool.
        assertThrows(SQLException.class, failingPostSql.getConnection()::close);
        assertEquals(0, failingPostSql.unwrap(DataSource.class).getPool().getActive());
        failingPostSql.dispose();
    }

    @Test
    void autoRegisterMBeanRegistersThePoolBean() throws Exception {
        final IDisposableDataSource dataSource = create(null, "autoRegisterMBean", "true");
        // The pool bean is registered under a name made from a fixed domain and type plus the
        // pool's own name.
        final ObjectName name = new ObjectName("Spatial Server:type=DataSource,name="
            + dataSource.unwrap(DataSource.class).getPool().getName());
        assertTrue(ManagementFactory.getPlatformMBeanServer().isRegistered(name));
        dataSource.dispose();
    }
}
