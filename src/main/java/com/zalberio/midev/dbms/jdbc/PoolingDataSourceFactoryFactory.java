package com.zalberio.midev.dbms.jdbc;

import com.zalberio.midev.logging.Logger;
import com.zalberio.midev.logging.LoggerFactory;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.Properties;

import org.apache.commons.io.IOUtils;

/**
 * This simple factory is a singleton that needs to be used for creating IPoolDataSourceFactories.
 * By default it uses a <code>TomcatDataSourceFactory</code> with its default properties.
 * If a system property or a properties file is available, it will instead
 * instantiate an instance of the class noted by the property <code>poolingDataSourceFactoryClass</code>.
 *
 */
public final class PoolingDataSourceFactoryFactory {

    /** The property file which holds configurable properties for the factory. */
    private static final String POOLING_DATASOURCE_FACTORY_PROPERTIES =
        "/pooling-datasource-factory.properties";

    /** the name of the system property used to set the properties file. */
    public static final String FILE_SYSTEM_PROPERTY = "com.pb.poolingDataSourceFactory.configurationFile";

	/** The name of the property that specifies the class of the factory to use. */
	private static final String POOLING_DATA_SOURCE_FACTOR_CLASS_PROPERTY = "poolingDataSourceFactoryClass";

	private static final Logger LOG = LoggerFactory.getLogger(PoolingDataSourceFactoryFactory.class);

	/** the singleton instance. */
	private static PoolingDataSourceFactoryFactory instance;

	/**
	 * Returns the singleton PoolingDatasourceFactoryFactory. It can be configured by setting the system property
     * <code>poolingDataSourceFactoryClass</code> to the class of the factory to use.
	 * Otherwise, it will attempt to instantiate an instance of the class using a properties file that
	 * exists on the CLASSPATH.
	 */
	public static synchronized PoolingDataSourceFactoryFactory getInstance() {

        // instance will only ever be null once
        //
		if (instance == null) {
			instance = createDefaultInstance();

            String poolingDataSourceFactorClass = System.getProperty(POOLING_DATA_SOURCE_FACTOR_CLASS_PROPERTY);

			// if theres a system property, attempt to use that.
			//
			if (poolingDataSourceFactorClass != null) {
				try {

					// instantiate the factory class...
					//
					final Class<IPoolingDataSourceFactory> clazz =
						(Class<IPoolingDataSourceFactory>) Class.forName(poolingDataSourceFactorClass);
					final IPoolingDataSourceFactory poolingDataSourceFactory = clazz.newInstance();

					// and return the new instance of the factory...
					//
					instance = new PoolingDataSourceFactoryFactory(poolingDataSourceFactory);
					LOG.info("Use " + poolingDataSourceFactorClass + ".");
					return instance;
				} catch (Exception e) {
					//
					// note that we still continue, since the next step is to attempt to use a properties file.
					// if all ends up failing, we'll just keep the default.
					//
					LOG.info("Failed to load class " + poolingDataSourceFactorClass +
						". Keep trying other ways.", e
					);
				}
            }
            //
			// if we got to this point, we still need to do some more work.
			// attempt to use a properties file to get the class to instantiate.
			//
            final InputStream inputStream = getPropertiesStream();
			if (inputStream ==  null) {
				LOG.info("Failed to find " + POOLING_DATASOURCE_FACTORY_PROPERTIES +
                         ". Using default connection pooling.");
				return instance;
			}
			//
			// got the properties file as a stream, lets load up the properties.
			//
			final Properties properties = new Properties();
			try {
				properties.load(inputStream);
			} catch (IOException e) {
				LOG.info("Failed to load " + POOLING_DATASOURCE_FACTORY_PROPERTIES +
						". Using default connection pooling.");
				return instance;
			} finally {
                // we don't need this anymore, close it.
				IOUtils.closeQuietly(inputStream);
			}
			poolingDataSourceFactorClass = properties.getProperty(POOLING_DATA_SOURCE_FACTOR_CLASS_PROPERTY);

			if (poolingDataSourceFactorClass == null) {
				LOG.info("Failed to find " + POOLING_DATASOURCE_FACTORY_PROPERTIES  + ". Using default connection pooling.");
				return instance;
			}
			//
	        // Get the class of the factory to instantiate...
			//
			final Class<IPoolingDataSourceFactory> clazz;
			try {
				clazz = (Class<IPoolingDataSourceFactory>) Class.forName(poolingDataSourceFactorClass);
			} catch (ClassNotFoundException e) {
				LOG.info("Failed to find class " + poolingDataSourceFactorClass +
						". Using default connection pooling.");
				return instance;
			}
			//
			// Obtain the factory class constructor that takes the properties.
			//
			final Constructor<IPoolingDataSourceFactory> constructor;
			try {
				constructor = clazz.getConstructor(Properties.class);
			} catch (NoSuchMethodException e) {
				LOG.info("Unable to find constructor on " + poolingDataSourceFactorClass +
						" with a constructor that takes a java.util.Properties. Using default connection pooling.");
				return instance;
			}
			//
			// Attempt to instantiate the factory...
			//
			final IPoolingDataSourceFactory poolingDataSourceFactory;
			try {
				poolingDataSourceFactory = constructor.newInstance(properties);
			} catch (InstantiationException e) {
				LOG.info("Unable to instantiate " + poolingDataSourceFactorClass +
						" with a constructor that takes a java.util.Properties. Using default connection pooling.", e);
				return instance;
			} catch (IllegalAccessException e) {
				LOG.info("Unable to instantiate " + poolingDataSourceFactorClass +
						" with a constructor that takes a java.util.Properties. Using default connection pooling.", e);
				return instance;
			} catch (InvocationTargetException e) {
				LOG.info("Unable to instantiate " + poolingDataSourceFactorClass +
						" with a constructor that takes a java.util.Properties. Using default connection pooling.", e);
				return instance;
			}
			instance = new PoolingDataSourceFactoryFactory(poolingDataSourceFactory);
		}
		return instance;
	}

    /**
     * Creates instance of factory with default settings.
     * @return a factory using a TomcatDataSourceFactory with default properties.
     */
    private static PoolingDataSourceFactoryFactory createDefaultInstance() {
        LOG.info("Creating default connection pooling settings");
        return new PoolingDataSourceFactoryFactory(
            new TomcatDataSourceFactory(TomcatDataSourceFactory.getDefaultProperties())
        );
    }
	/** the operative factory. */
	private final IPoolingDataSourceFactory m_poolingDataSourceFactory;

	/**
	 * Creates a PoolingDataSourceFactoryFactory that uses the provided IPoolingDatasourceFactory.
	 *
	 * @param dataSourceFactory IPoolingDatasourceFactory to use.
	 */
	private PoolingDataSourceFactoryFactory(final IPoolingDataSourceFactory dataSourceFactory) {
		m_poolingDataSourceFactory = dataSourceFactory;
	}

	/**
	 * Gets the InputStream that references the properties file.
	 * <br><br>
	 * If the system property is set, an attempt is made to create a FileInputStream
	 * from it.
	 *
	 * @return An InputStream.
	 */
	private static InputStream getPropertiesStream() {

		// If the system property has been set, then use it to load up the properties...
		//
		final String propertiesFile = System.getProperty(FILE_SYSTEM_PROPERTY);
		LOG.debug(FILE_SYSTEM_PROPERTY + " = " + propertiesFile);

		if (propertiesFile == null) {

			// the system property is not defined, attempt to use the default properties file.
			//
			return PoolingDataSourceFactoryFactory.class.getResourceAsStream(POOLING_DATASOURCE_FACTORY_PROPERTIES);
		} else {

			// System property is defined, attempt to use it.  If the file can't be found, 
            // then we're not going to keep looking.
			//
			try {
				return new FileInputStream(propertiesFile);
			} catch (FileNotFoundException e) {
				LOG.error("Error loading properties file: " + propertiesFile, e);
				return null;
			}
		}
	}

	/**
	 * Returns the IPoolingDataSourceFactory implementation.
	 *
	 * @return An IPoolingDataSourceFactory.
	 */
	public IPoolingDataSourceFactory getPoolingDataSourceFactory() {
		return m_poolingDataSourceFactory;
	}
}
