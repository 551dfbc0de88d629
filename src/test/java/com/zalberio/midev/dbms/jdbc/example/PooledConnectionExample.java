package com.zalberio.midev.dbms.jdbc.example;

import com.zalberio.midev.dbms.jdbc.DataSourceConnectionDefinition;
import com.zalberio.midev.dbms.jdbc.DataSourceConnectionProvider;
import com.zalberio.midev.dbms.jdbc.DriverManagerConnectionDefinition;
import com.zalberio.midev.dbms.jdbc.IDisposableDataSource;
import com.zalberio.midev.dbms.jdbc.PoolingDataSourceFactoryFactory;
import com.zalberio.midev.dbms.jdbc.PrePostJdbcInterceptor;
import com.zalberio.midev.language.misql.function.miscellaneous.UserInfo;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Arrays;
import java.util.Properties;

/**
 * Does what a caller of the library does: sets the login user and roles on UserInfo, makes a
 * pooled data source through the factory that PoolingDataSourceFactoryFactory chose, with a
 * PreSQL that records {{SPECTRUM_USER}} and {{SPECTRUM_ROLES}}, obtains a connection through
 * DataSourceConnectionProvider and prints what the PreSQL recorded.
 * <br><br>
 * Arguments: login user, comma separated roles, and a JDBC URL (H2 in memory when none is given).
 */
public final class PooledConnectionExample {

    /** No instances. */
    private PooledConnectionExample() {
    }

    /**
     * Runs the example.
     *
     * @param args login user, comma separated roles and, optionally, a JDBC URL.
     * @throws SQLException if no driver accepts the URL or the query fails.
     */
    public static void main(final String[] args) throws SQLException {
        if (args.length < 2) {
            System.err.println("Usage: PooledConnectionExample <login user> <comma separated roles> [JDBC URL]");
            System.exit(1);
        }
        final String jdbcURL = (args.length > 2) ? args[2] : "jdbc:h2:mem:example";
        UserInfo.getInstance().setLoginUser(args[0]);
        UserInfo.getInstance().setLoginUserRoles(Arrays.asList(args[1].split(",")));

        final Properties connectionProperties = new Properties();
        connectionProperties.setProperty(PrePostJdbcInterceptor.KEY_PRE_SQL,
            "CREATE TABLE login_audit (login_user VARCHAR(100), login_roles VARCHAR(200));"
            + "INSERT INTO login_audit VALUES ('{{SPECTRUM_USER}}', '{{SPECTRUM_ROLES}}')");
        connectionProperties.setProperty(PrePostJdbcInterceptor.KEY_POST_SQL, "DROP TABLE login_audit");
        final IDisposableDataSource dataSource = PoolingDataSourceFactoryFactory.getInstance()
            .getPoolingDataSourceFactory().createDataSource(DriverManager.getDriver(jdbcURL).getClass().getName(),
                new DriverManagerConnectionDefinition(jdbcURL, connectionProperties));
        try (Connection connection = new DataSourceConnectionProvider(
                 new DataSourceConnectionDefinition(dataSource)).obtainConnection();
             Statement statement = connection.createStatement();
             ResultSet resultSet = statement.executeQuery("SELECT login_user, login_roles FROM login_audit")) {
            while (resultSet.next()) {
                System.out.println("PreSQL ran for user " + resultSet.getString(1)
                    + " with roles " + resultSet.getString(2));
            }
        } finally {
            dataSource.dispose();
        }
    }
}
