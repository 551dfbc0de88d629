/*
 * Tests that the three connection providers turn each kind of connection definition into working
 * connections on an in-memory H2 database, and that failures come out as RuntimeException. Each
 * test builds a definition, obtains a connection from a provider and checks one SELECT through
 * selectAndClose, which TomcatDataSourceFactoryTest also uses. The cases cover DriverManager URLs
 * with and without properties, a plain H2 DataSource, a Tomcat pool from TomcatDataSourceFactory,
 * and a DataSource bound in an in-memory JNDI context.
 */
package com.zalberio.midev.dbms.jdbc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Hashtable;
import java.util.Properties;

import javax.naming.Context;
import javax.naming.InitialContext;

import org.h2.jdbcx.JdbcDataSource;
import org.junit.jupiter.api.Test;

class ConnectionProvidersTest {

    /**
     * The URL has no DB_CLOSE_DELAY, so H2 drops this in-memory database once its last connection
     * closes; these tests keep no data between connections.
     */
    private static final String URL = "jdbc:h2:mem:providers";

    /** Runs SELECT on the connection, closes it and returns the row's value. */
    static String selectAndClose(final Connection connection, final String select) throws SQLException {
        // Try-with-resources closes the connection even when the assertion fails, and a pooled
        // connection goes back to its pool here.
        try (Connection c = connection; Statement st = c.createStatement(); ResultSet rs = st.executeQuery(select)) {
            // The query must yield at least one row, and only the first column of the first row is
            // returned, as a string.
            assertTrue(rs.next());
            return rs.getString(1);
        }
    }

    private static JdbcDataSource h2DataSource(final String url) {
        final JdbcDataSource dataSource = new JdbcDataSource();
        dataSource.setURL(url);
        // Only the user is set, so connections use sa with no password.
        dataSource.setUser("sa");
        return dataSource;
    }

    @Test
    void driverManagerProviderConnectsWithAndWithoutProperties() throws SQLException {
        final Properties properties = new Properties();
        properties.setProperty("user", "sa");
        properties.setProperty("password", "");
        final DriverManagerConnectionProvider provider =
            new DriverManagerConnectionProvider(new DriverManagerConnectionDefinition(URL, properties));
        // H2 reports the user name in upper case, so SA shows that the user property reached the
        // driver.
        assertEquals("SA", selectAndClose(provider.obtainConnection(), "SELECT CURRENT_USER"));
        // With null properties the provider still connects, from the URL alone.
        assertEquals("1", selectAndClose(new DriverManagerConnectionProvider(
            new DriverManagerConnectionDefinition(URL, null)).obtainConnection(), "SELECT 1"));
    }

    @Test
    void driverManagerProviderConnectsThroughNamedDriverOnly() throws SQLException {
        final DriverManagerConnectionProvider provider =
            new DriverManagerConnectionProvider(new DriverManagerConnectionDefinition(URL, null));
        // Naming a class that is a JDBC driver connects, while a class that is not one fails with
        // the message checked below.
        assertEquals("2", selectAndClose(provider.obtainConnection("org.h2.Driver"), "SELECT 2"));
        final RuntimeException e = assertThrows(RuntimeException.class,
            () -> provider.obtainConnection("java.lang.String"));
        assertEquals("Invalid driver class: java.lang.String", e.getMessage());
        // A URL that no registered driver accepts surfaces as a RuntimeException carrying the
        // DriverManager's "No suitable driver found" message.
        final RuntimeException noDriver = assertThrows(RuntimeException.class, () -> new DriverManagerConnectionProvider(
            new DriverManagerConnectionDefinition("jdbc:nosuchdb:x", null)).obtainConnection());
        assertTrue(noDriver.getMessage().startsWith("No suitable driver found"), noDriver.getMessage());
    }

    @Test
    void dataSourceProviderConnectsThroughPlainAndPooledDataSources() throws SQLException {
        assertEquals("3", selectAndClose(new DataSourceConnectionProvider(
            new DataSourceConnectionDefinition(h2DataSource(URL))).obtainConnection(), "SELECT 3"));
        // An empty Properties leaves the pool on the factory's own settings, and dispose in
        // finally closes the pool even if the assertion fails.
        final IDisposableDataSource pooled = new TomcatDataSourceFactory(new Properties())
            .createDataSource("org.h2.Driver", new DriverManagerConnectionDefinition(URL, null));
        try {
            assertEquals("4", selectAndClose(new DataSourceConnectionProvider(
                new DataSourceConnectionDefinition(pooled)).obtainConnection(), "SELECT 4"));
        } finally {
            pooled.dispose();
        }
        final DataSourceConnectionProvider failing = new DataSourceConnectionProvider(
            new DataSourceConnectionDefinition(h2DataSource("jdbc:h2:mem:x;NO_SUCH_SETTING=1")));
        assertTrue(assertThrows(RuntimeException.class, failing::obtainConnection).getCause() instanceof SQLException);
    }

    @Test
    void namedProviderLooksUpDataSourceInJndi() throws Exception {
        final Hashtable<String, String> environment = new Hashtable<>();
        // Simple-JNDI's in-memory context, with the shared flag set so that contexts built from
        // this environment, the provider's included, see the binding made here.
        environment.put(Context.INITIAL_CONTEXT_FACTORY, "org.osjava.sj.MemoryContextFactory");
        environment.put("org.osjava.sj.jndi.shared", "true");
        final InitialContext context = new InitialContext(environment);
        context.bind("jdbcTest", h2DataSource(URL));

        // With a user name the provider passes the credentials; without one, as below, the data
        // source's own user sa applies.
        final NamedConnectionProvider withCredentials = new NamedConnectionProvider(
            new NamedConnectionDefinition("jdbcTest", "sa", "", environment));
        assertEquals("SA", selectAndClose(withCredentials.obtainConnection(), "SELECT CURRENT_USER"));
        final NamedConnectionProvider withoutCredentials = new NamedConnectionProvider(
            new NamedConnectionDefinition("jdbcTest", null, null, environment));
        assertEquals("5", selectAndClose(withoutCredentials.obtainConnection(), "SELECT 5"));
        final NamedConnectionProvider unbound = new NamedConnectionProvider(
            new NamedConnectionDefinition("noSuchName", null, null, environment));
        // A name with no binding fails the lookup, reported as a RuntimeException.
        assertThrows(RuntimeException.class, unbound::obtainConnection);
        withCredentials.dispose();
        context.close();
    }
}
