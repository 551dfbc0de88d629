package com.zalberio.midev.dbms.jdbc;

import com.zalberio.midev.logging.Logger;
import com.zalberio.midev.logging.LoggerFactory;
import com.zalberio.midev.util.ArgumentValidator;
import com.zalberio.midev.xml.read.IXmlReader;
import com.zalberio.midev.xml.read.XmlReaderException;
import com.zalberio.midev.xml.read.XmlReaderImpl;

import java.io.InputStream;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Properties;
import java.util.Set;

/**
 * A connection provider which uses java.sql.DriverManager.  The static initalizer
 * parses a set of known drivers in order to register them with DriverManager so that
 * they are loaded. This provider can be used to provide a Connection using JDBC base connectionURLs
 * without needing to know the driver to use for the specific URL.
 */
public final class DriverManagerConnectionProvider implements IJDBCConnectionProvider {

    private static final Logger LOG = LoggerFactory.getLogger(DriverManagerConnectionProvider.class);

    /** classes to load by default in case we cant find JDBCDrivers.xml. */
    private static final Set<String> DEFAULT_DRIVER_CLASS_NAMES = Collections.unmodifiableSet(
        new HashSet<String>(
            Arrays.asList(
                    "oracle.jdbc.OracleDriver",
                    "com.microsoft.sqlserver.jdbc.SQLServerDriver",
                    "org.postgresql.Driver",
                    "com.sap.db.jdbc.Driver",
                    "org.sqlite.JDBC"
            )
        )
    );

	/** The connection definition used to obtain connections. */
	private final DriverManagerConnectionDefinition m_connectionDefinition;

    /*
     * this static initializer parses JDBCDrivers.xml in order to register any
     * known drivers.  this takes place only once, when the class is loaded,
     * rather than for each connection.
     */
	static {

        final String DRIVER_XML = "/JDBCDrivers.xml";
        final InputStream is = DriverManagerConnectionProvider.class.getResourceAsStream(DRIVER_XML);
        if (is == null) {
            LOG.info("Unable to find " + DRIVER_XML + " on CLASSPATH.");
            // if we can't find that file, we still want to register these drivers.
            for (String driverClass : DEFAULT_DRIVER_CLASS_NAMES) {
                registerDriver(driverClass);
            }
        } else {
            try {
                final IXmlReader reader = new XmlReaderImpl(is, false);
                try {
                    reader.readStartElement("Drivers");

                    while (reader.isStartElement("Driver")) {
                        final String driverClass = reader.readElementString("Driver").trim();
                        registerDriver(driverClass);
                    }
                } finally {
                    reader.close();
                }
            } catch (XmlReaderException e) {
                LOG.debug("Error encountered parsing " + DRIVER_XML, e);
                throw new RuntimeException(e);
            }
         }
	}

    /**
     * Attempt to register a driver. If we can't find a driver, no problem. We want
     * this to be graceful.
     * @param driverClass the class of the driver.
     */
    private static void registerDriver(String driverClass) {
        try {
            Class.forName(driverClass);
        } catch (ClassNotFoundException e) {
            // nothing to do here.
        }
    }

	/**
	 * Creates a connectionProvider.
	 *
	 * @param connectionDefinition  A connection definition (may not be <code>null</code>).
	 */
	public DriverManagerConnectionProvider(final DriverManagerConnectionDefinition connectionDefinition) {

		// Ensure that there is a connection definition
		//
		ArgumentValidator.assertNotNullReference(
			"connectionDefinition", connectionDefinition
		);
		m_connectionDefinition = connectionDefinition;
	}

    /**
     * @return a Connection
     */
	@Override
    public Connection obtainConnection() {
        try {
            final Properties connectionProperties = m_connectionDefinition.getConnectionProperties();
            if (connectionProperties == null) {
                return DriverManager.getConnection(m_connectionDefinition.getJdbcURL());
            }
            return DriverManager.getConnection(
                m_connectionDefinition.getJdbcURL(),
                (Properties) connectionProperties.clone()
            );
        } catch (SQLException e) {
            SQLException e1 = e;
			LOG.debug("Error obtaining Connection", e1);
            String msg = e1.getMessage();
            if (msg != null && msg.startsWith("invalid database address: ")) {
                e1 = new SQLException(
                    "No suitable driver found for " + m_connectionDefinition.getJdbcURL(),
                    "08001"
                );
            }
			throw new RuntimeException(e1.getMessage(), e1);
        }
    }

    public Connection obtainConnection(String driver) {
        try {
        	ArgumentValidator.assertNotNullReference("driver", driver);
        	final Driver drv;
        	try {
        		final Object obj = Class.forName(driver).newInstance();
        		if (obj instanceof Driver) {
        			drv = (Driver) obj;
        		} else {
        			throw new RuntimeException();
        		}
        	} catch (Exception e) {
        		LOG.debug("Invalid driver class: " + driver);
        		throw new RuntimeException("Invalid driver class: " + driver);
        	}
        	Properties connectionProperties = m_connectionDefinition.getConnectionProperties();
        	connectionProperties = (connectionProperties == null) ? new Properties() : connectionProperties;
            final Connection connection = drv.connect(
                m_connectionDefinition.getJdbcURL(),
                (Properties) connectionProperties.clone()
            );
            if (connection == null) {
                throw new SQLException("No suitable driver found for " + m_connectionDefinition.getJdbcURL(), "08001");
            }
            return connection;
        } catch (SQLException e) {
			LOG.debug("Error obtaining Connection", e);
			throw new RuntimeException(e.getMessage(), e);
        }
    }

    /**
	 * Disposes of any resources held by the connectionProvider.  The currently
	 * existing connectionProvider does not have anything to dispose.
	 */
    @Override
    public void dispose() {
        // this provider has no resources which need disposing.
    }

}
