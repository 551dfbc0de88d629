/*
 * Builds Apache Tomcat JDBC pool data sources from a Properties configuration. The constructor
 * reads every pool setting once through PropertiesEx, falls back to the class defaults for missing
 * keys, and logs each resolved value. createDataSource then calls createPoolDataSource, which
 * copies those settings together with the driver, URL and connection properties into a fresh
 * PoolProperties. It also places PrePostJdbcInterceptor first when the connection properties carry
 * PreSQL or PostSQL. The fields are assigned only in the constructor, so one factory can produce
 * several data sources that share the same pool settings but differ in connection definition.
 */
package com.zalberio.midev.dbms.jdbc;

import com.zalberio.midev.logging.Logger;
import com.zalberio.midev.logging.LoggerFactory;
import com.zalberio.midev.util.ArgumentValidator;

import java.lang.management.ManagementFactory;
import java.sql.Connection;
import java.util.Properties;

import javax.management.MBeanServer;
import javax.management.ObjectName;

import org.apache.commons.lang3.StringUtils;
import org.apache.tomcat.jdbc.pool.DataSource;
import org.apache.tomcat.jdbc.pool.PoolProperties;

/**
 * Factory to create Apache Tomcat JDBC Pool Data Sources.
 *
 */
public final class TomcatDataSourceFactory
   implements IPoolingDataSourceFactory
{
   
   private static final
      Logger LOG = LoggerFactory.getLogger(TomcatDataSourceFactory.class);
   
   // pool properties specifications
   private static final int DEFAULT_MAX_ACTIVE = 20;
   private static final int DEFAULT_MAX_IDLE = 20;
   private static final int DEFAULT_MIN_IDLE = 10;
   
   // pool size specifications
   private static final int DEFAULT_INITIAL_SIZE = 10;
   
   // wait specifications
   private static final int DEFAULT_MAX_WAIT_MILLIS = 30000;
   
   // idle connection evictor specifications
   private static final int DEFAULT_TIME_BETWEEN_EVICTION_RUNS_MILLIS = 5000;
   /**
    * Together with the 5000 ms run interval, a connection idle for 60000 ms becomes evictable, and
    * the next evictor run, at most 5 s later, can remove it.
    */
   private static final int DEFAULT_MIN_EVICTABLE_IDLE_TIME_MILLIS = 60000;
   
   // abandoned connections specifications
   private static final boolean DEFAULT_REMOVE_ABANDONED = false;
   /**
    * Measured in seconds, unlike the millisecond values around it.
    */
   private static final int DEFAULT_REMOVE_ABANDONED_TIMEOUT = 60;
   private static final boolean DEFAULT_LOG_ABANDONED = false;
   
   // jmx specifications
   private static final boolean DEFAULT_JMX_ENABLED = true;
   
   // max age of a connection specifications
   private static final int DEFAULT_MAX_AGE_MILLIS = 0;
   
   // validation specifications
   private static final boolean DEFAULT_TEST_ON_BORROW = false;
   /**
    * Read only when testOnBorrow is enabled; it is in milliseconds, while the query timeout below
    * is in seconds.
    */
   private static final int DEFAULT_VALIDATION_INTERVEL_MILLIS = 34000;
   private static final int DEFAULT_VALIDATION_TIMEOUT_SECONDS = 3;
   
   // transaction isolation level specification
   private static final int DEFAULT_TRANSACTION_ISOLATION_LEVEL = Connection.TRANSACTION_READ_COMMITTED;
   
   // register jmx mbeans
   private static final boolean DEFAULT_AUTO_REGISTER_MBEAN = false;
   
   /**
    * Default values as strings, under the same keys the constructor reads; the validation,
    * testOnBorrow and autoRegisterMBean defaults are not included.
    */
   private static final Properties DEFAULT_PROPERTIES;
   
   static
   {
      DEFAULT_PROPERTIES = new Properties();
      DEFAULT_PROPERTIES.setProperty("maxActive", Integer.toString(DEFAULT_MAX_ACTIVE));
      DEFAULT_PROPERTIES.setProperty("maxIdle", Integer.toString(DEFAULT_MAX_IDLE));
      DEFAULT_PROPERTIES.setProperty("minIdle", Integer.toString(DEFAULT_MIN_IDLE));
      DEFAULT_PROPERTIES.setProperty("initialSize", Integer.toString(DEFAULT_INITIAL_SIZE));
      DEFAULT_PROPERTIES.setProperty("maxWaitMillis", Integer.toString(DEFAULT_MAX_WAIT_MILLIS));
      DEFAULT_PROPERTIES.setProperty("timeBetweenEvictionRunsMillis", Integer.toString(DEFAULT_TIME_BETWEEN_EVICTION_RUNS_MILLIS));
      DEFAULT_PROPERTIES.setProperty("minEvictableIdleTimeMillis", Integer.toString(DEFAULT_MIN_EVICTABLE_IDLE_TIME_MILLIS));
      DEFAULT_PROPERTIES.setProperty("removeAbandoned", Boolean.toString(DEFAULT_REMOVE_ABANDONED));
      DEFAULT_PROPERTIES.setProperty("removeAbandonedTimeout", Integer.toString(DEFAULT_REMOVE_ABANDONED_TIMEOUT));
      DEFAULT_PROPERTIES.setProperty("logAbandoned", Boolean.toString(DEFAULT_LOG_ABANDONED));
      DEFAULT_PROPERTIES.setProperty("jmxEnabled", Boolean.toString(DEFAULT_JMX_ENABLED));
      DEFAULT_PROPERTIES.setProperty("maxAgeMillis", Integer.toString(DEFAULT_MAX_AGE_MILLIS));
      // Stored as the integer value of the JDBC READ_COMMITTED constant, matching how
      // transactionIsolationLevel is read back with getInt.
      DEFAULT_PROPERTIES.setProperty("transactionIsolationLevel", Integer.toString(DEFAULT_TRANSACTION_ISOLATION_LEVEL));
   }
   
   public static
   Properties getDefaultProperties() {
      // Returns a copy, so callers can change or add entries without touching the shared defaults
      // that every caller sees.
      return (Properties) DEFAULT_PROPERTIES.clone();
   }
   
   /**
    * Read without a default and kept as a boxed Boolean, so it can hold no value; it goes
    * unchanged to setDefaultAutoCommit.
    */
   private Boolean m_defaultAutoCommit;
   
   // pool properties specifications
   private int m_maxActive;
   private int m_maxIdle;
   private int m_minIdle;
   
   // pool size specifications
   private int m_initialSize;
   
   // wait specifications
   private int m_maxWaitMillis;
   
   // idle connection evictor specifications
   private int m_timeBetweenEvictionRunsMillis;
   private int m_minEvictableIdleTimeMillis;
   
   // abandoned connections specifications
   private boolean m_removeAbandoned;
   private int m_removeAbandonedTimeout;
   private boolean m_logAbandoned;
   
   // jmx specifications
   private boolean m_jmxEnabled;
   
   // max age of a connection specifications
   private long m_maxAgeMillis;
   
   // validation specifications
   private boolean m_testOnBorrow;
   private String m_validationQuery;
   private String m_validatorClassName;
   /**
    * Both stay 0 unless testOnBorrow is true, because the constructor reads them only in that
    * case, yet createPoolDataSource always passes them to the pool.
    */
   private int m_validationInterval;
   private int m_validationQueryTimeout;
   
   // jdbc interceptor specifications
   private String m_jdbcInterceptors;
   
   // transaction isolation level specification
   private int m_transactionIsolationLevel;
   
   // register jmx mbeans
   private boolean m_autoRegisterMBean;
   
   /**
    * Resolves and logs every setting up front, so a data source created later never re-reads the
    * caller's Properties.
    */
   public
   TomcatDataSourceFactory(Properties properties)
   {
      ArgumentValidator.assertNotNullReference("properties", properties);
      // Wraps the caller's properties to get typed getters with defaults.
      PropertiesEx propertiesEx = new PropertiesEx(properties);
      
      m_defaultAutoCommit = propertiesEx.getBoolean("defaultAutoCommit");
      LOG.info("defaultAutoCommit = " + m_defaultAutoCommit);
      m_maxActive = propertiesEx.getInt("maxActive", DEFAULT_MAX_ACTIVE);
      LOG.info("maxActive = " + m_maxActive);
      m_maxIdle = propertiesEx.getInt("maxIdle", DEFAULT_MAX_IDLE);
      LOG.info("maxIdle = " + m_maxIdle);
      m_minIdle = propertiesEx.getInt("minIdle", DEFAULT_MIN_IDLE);
      LOG.info("minIdle = " + m_minIdle);
      m_initialSize = propertiesEx.getInt("initialSize", DEFAULT_INITIAL_SIZE);
      LOG.info("initialSize = " + m_initialSize);
      m_maxWaitMillis = propertiesEx.getInt("maxWaitMillis", DEFAULT_MAX_WAIT_MILLIS);
      LOG.info("maxWaitMillis = " + m_maxWaitMillis);
      m_timeBetweenEvictionRunsMillis = propertiesEx.getInt("timeBetweenEvictionRunsMillis", DEFAULT_TIME_BETWEEN_EVICTION_RUNS_MILLIS);
      LOG.info("timeBetweenEvictionRunsMillis = " + m_timeBetweenEvictionRunsMillis);
      m_minEvictableIdleTimeMillis = propertiesEx.getInt("minEvictableIdleTimeMillis", DEFAULT_MIN_EVICTABLE_IDLE_TIME_MILLIS);
      LOG.info("minEvictableIdleTimeMillis = " + m_minEvictableIdleTimeMillis);
      
      m_removeAbandoned = propertiesEx.getBoolean("removeAbandoned", DEFAULT_REMOVE_ABANDONED);
      LOG.info("removeAbandoned = " + m_removeAbandoned);
      m_removeAbandonedTimeout = propertiesEx.getInt("removeAbandonedTimeout", DEFAULT_REMOVE_ABANDONED_TIMEOUT);
      LOG.info("removeAbandonedTimeout = " + m_removeAbandonedTimeout);
      m_logAbandoned = propertiesEx.getBoolean("logAbandoned", DEFAULT_LOG_ABANDONED);
      LOG.info("logAbandoned = " + m_logAbandoned);
      m_jmxEnabled = propertiesEx.getBoolean("jmxEnabled", DEFAULT_JMX_ENABLED);
      LOG.info("jmxEnabled = " + m_jmxEnabled);
      // The int result is widened to the long field that setMaxAge takes.
      m_maxAgeMillis = propertiesEx.getInt("maxAgeMillis", DEFAULT_MAX_AGE_MILLIS);
      LOG.info("maxAgeMillis = " + m_maxAgeMillis);
      
      // validation specifications
      m_testOnBorrow = propertiesEx.getBoolean("testOnBorrow", DEFAULT_TEST_ON_BORROW);
      LOG.info("testOnBorrow = " + m_testOnBorrow);
      m_validatorClassName = propertiesEx.getString("validatorClassName");
      LOG.info("validatorClassName = " + m_validatorClassName);
      // The raw query is normalised below: "  \"SELECT 1\"  " is trimmed to "\"SELECT 1\"" and
      // then loses one pair of outer quotes, giving SELECT 1.
      m_validationQuery = propertiesEx.getString("validationQuery");
      
      if (m_validationQuery != null) {
         m_validationQuery = m_validationQuery.trim();
         
         // Only one pair of quotes is stripped, and only when the trimmed value both starts and
         // ends with a double quote.
         if (m_validationQuery.startsWith("\"") && m_validationQuery.endsWith("\"")) {
            m_validationQuery = m_validationQuery.substring(1, m_validationQuery.length() - 1);
         }
      }
      
      LOG.info("validationQuery = " + m_validationQuery);
      
      // The interval and timeout defaults apply only when testOnBorrow is set; otherwise these
      // fields keep their initial 0.
      if (m_testOnBorrow) {
         m_validationInterval = propertiesEx.getInt("validationInterval", DEFAULT_VALIDATION_INTERVEL_MILLIS);
         LOG.info("validationInterval = " + m_validationInterval);
         m_validationQueryTimeout = propertiesEx.getInt("validationQueryTimeout", DEFAULT_VALIDATION_TIMEOUT_SECONDS);
         LOG.info("validationQueryTimeout = " + m_validationQueryTimeout);
      }
      
      // Kept as the raw semicolon-separated list; createPoolDataSource may prepend to it.
      m_jdbcInterceptors = propertiesEx.getString("jdbcInterceptors");
      LOG.info("jdbcInterceptors = " + m_jdbcInterceptors);
      
      m_transactionIsolationLevel = propertiesEx.getInt("transactionIsolationLevel", DEFAULT_TRANSACTION_ISOLATION_LEVEL);
      LOG.info("transactionIsolationLevel = " + m_transactionIsolationLevel);
      m_autoRegisterMBean = propertiesEx.getBoolean("autoRegisterMBean", DEFAULT_AUTO_REGISTER_MBEAN);
      LOG.info("autoRegisterMBean = " + m_autoRegisterMBean);
   }
   
   /**
    * Returns a TomcatDataSource wrapping the created Tomcat DataSource
    * that is associated with the pool.
    */
   @Override
   public
   IDisposableDataSource createDataSource(
         String driverClassName, DriverManagerConnectionDefinition connectionDefinition)
   {
      // Every call builds a new pool from the same factory settings, wrapped so callers get an
      // IDisposableDataSource.
      return new TomcatDataSource(createPoolDataSource(driverClassName, connectionDefinition));
   }
   
   /**
    * Returns a Tomcat DataSource associated with a pool.
    */
   protected
   DataSource createPoolDataSource(
         String driverClassName, DriverManagerConnectionDefinition connectionDefinition)
   {
      // Both arguments are checked before any pool configuration starts.
      ArgumentValidator.assertNotNullReference("driverClassName", driverClassName);
      ArgumentValidator.assertNotNullReference("driverManagerConnectionDefinition", connectionDefinition);
      String jdbcUri = connectionDefinition.getJdbcURL();
      Properties connectionProperties = connectionDefinition.getConnectionProperties();
      
      // configure PoolProperties
      PoolProperties poolProperties = new PoolProperties();
      poolProperties.setUrl(jdbcUri);
      poolProperties.setDriverClassName(driverClassName);
      poolProperties.setDbProperties(connectionProperties);
      poolProperties.setDefaultAutoCommit(m_defaultAutoCommit);
      poolProperties.setInitialSize(m_initialSize);           // initial number of connections
      poolProperties.setMaxActive(m_maxActive);
      poolProperties.setMaxAge(m_maxAgeMillis);
      poolProperties.setMaxIdle(m_maxIdle);
      poolProperties.setMaxWait(m_maxWaitMillis);
      poolProperties.setMinEvictableIdleTimeMillis(m_minEvictableIdleTimeMillis);
      poolProperties.setMinIdle(m_minIdle); // make sure the pool always keeps at least this many inactive connections
      poolProperties.setRemoveAbandoned(m_removeAbandoned);
      poolProperties.setRemoveAbandonedTimeout(m_removeAbandonedTimeout);
      poolProperties.setTimeBetweenEvictionRunsMillis(m_timeBetweenEvictionRunsMillis);
      poolProperties.setJmxEnabled(m_jmxEnabled);
      poolProperties.setLogAbandoned(m_logAbandoned);
      
      // validation and transaction isolation specifications
      poolProperties.setTestOnBorrow(m_testOnBorrow);
      
      // setValidator is called only for a non-empty class name; a null or empty name leaves the
      // validator unset.
      if (StringUtils.isNotEmpty(m_validatorClassName)) {
         poolProperties.setValidator(
               TomcatValidatorAdapter.withValidator(m_validatorClassName));
      }
      
      // A null query is passed through unchanged.
      poolProperties.setValidationQuery(m_validationQuery);
      poolProperties.setValidationInterval(m_validationInterval);
      poolProperties.setValidationQueryTimeout(m_validationQueryTimeout);
      poolProperties.setDefaultTransactionIsolation(m_transactionIsolationLevel);
      
   /*
    * prepend PrePostJdbcInterceptor when PreSQL or PostSQL connection properties are present
    */
      if (connectionDefinition.getConnectionProperties() != null
         && (connectionDefinition.getConnectionProperties().getProperty("PreSQL") != null
            || connectionDefinition.getConnectionProperties().getProperty("PostSQL") != null))
      {
         // With m_jdbcInterceptors "A;B" the result is the interceptor's canonical name followed
         // by ";A;B"; with null it is the canonical name alone, with no trailing separator.
         poolProperties.setJdbcInterceptors(PrePostJdbcInterceptor.class
               .getCanonicalName() + (m_jdbcInterceptors == null ? "" : ";" + m_jdbcInterceptors));
         LOG.debug("Interceptors: " + poolProperties.getJdbcInterceptors());
      }
      else {
         // May set null when no jdbcInterceptors key was configured.
         poolProperties.setJdbcInterceptors(m_jdbcInterceptors);
      }
      
      // construct the Tomcat DataSource
      DataSource ds = new DataSource(poolProperties);
      
   /*
    * register MBean to ManagementServer with ObjectName "Spatial Server:type=DataSource,name=PoolName";
    * the pool has to be created first so that its JMX pool exists
    */
      if (m_autoRegisterMBean) {
         
         // Pool creation is inside the try as well, so a failure either there or in registration
         // is only logged and ds is still returned.
         try {
            ds.createPool();
            MBeanServer mserver = ManagementFactory.getPlatformMBeanServer();
            // The object name comes from the JMX pool's name; a name that is not valid in an
            // ObjectName, or one already registered, throws an exception that the catch below
            // handles.
            mserver.registerMBean(ds.getPool().getJmxPool(),
                  new ObjectName("Spatial Server:type=DataSource,name=" + ds.getPool().getJmxPool().getName()));
         }
         catch (Exception exp) {
            // Only the exception message is logged, without the stack trace.
            LOG.warn("Failed to register DataSource PoolMBean - " + exp.getMessage());
         }
      }
      
      // Without autoRegisterMBean, createPool is never called here.
      return ds;
   }
   
}
