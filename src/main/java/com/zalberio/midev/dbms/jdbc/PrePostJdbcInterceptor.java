package com.zalberio.midev.dbms.jdbc;

import com.zalberio.midev.language.misql.function.miscellaneous.UserInfo;
import com.zalberio.midev.logging.Logger;
import com.zalberio.midev.logging.LoggerFactory;

import java.lang.reflect.Method;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;
import java.util.Objects;
import java.util.Properties;

import org.apache.tomcat.jdbc.pool.ConnectionPool;
import org.apache.tomcat.jdbc.pool.JdbcInterceptor;
import org.apache.tomcat.jdbc.pool.PooledConnection;

/**
 * This JDBC interceptor allows to execute specific SQL statements just after connection has been opened and before it is closed.
 * To use this interceptor, you need to register it in your mapinfo-datasource-definition.xml 
 * by setting jdbcInterceptors="com.zalberio.midev.dbms.jdbc.PrePostJdbcInterceptor".
 * <br><br>
 * The SQL statements to be execute are passed through database properties "PreSQL" (executed just after the connection opens) 
 * and "PostSQL" (executed just before the connection closes). These properties can be passed by adding connectionProperties="PreSQL=<first_statement>;PostSQL=<last_statement>"
 * ((the char ; is escaped as &#59;)). An example is given below:<br>
 *
 * &lt;NamedConnectionDefinition dataSourceName="geom_open"<br>
 *   jdbcInterceptors="com.zalberio.midev.dbms.jdbc.PrePostJdbcInterceptor"<br>
 *   jdbcdriver="org.postgresql.Driver"<br>
 *   initialSize="2"<br>
 *   removeAbandonedTimeout="30"<br>
 *   connectionProperties="PreSQL=set search_path to &#123;&#123;SPECTRUM_USER&#125;&#125;;&#59;PostSQL=reset search_path;"<br>
 *   validationQuery="select now()"<br>
 *   testWhileIdle="true"<br>
 *   testOnBorrow="true"<br>
 *   testOnReturn="false"<br>
 *   initSQL="select current_schema()" ...<br>
 *   &lt;/NamedConnectionDefinition&gt; <br>
 * <br>
 * This example shows how to set the PreSQL to be executed.
 * <br><br>
 * Note that you can use two tokens inside the SQL statements:
 * <br><code>"{{SPECTRUM_USER}}"</code> will be replaced by the connected 
 * user name if you are using WMS (this is only useful for WMS database connnections)
 * <br><code>"{{SPECTRUM_ROLES}}"</code> will be replaced by the list of role 
 * names which the connected user belongs to (this is also only useful for WMS database connnections.)
 */
public final class PrePostJdbcInterceptor extends JdbcInterceptor  {

	private static final Logger LOGGER = LoggerFactory.getLogger(PrePostJdbcInterceptor.class);
	
	public static final String KEY_PRE_SQL = "PreSQL";
	public static final String KEY_POST_SQL = "PostSQL";
	private static final String TOKEN_USER = "{{SPECTRUM_USER}}";
	private static final String TOKEN_ROLE = "{{SPECTRUM_ROLES}}";
	
	private String m_preSQL;
	private String m_postSQL;
	private boolean m_init = false;
	private String m_poolName;
	private Connection m_connection; //We keep this reference in order to execute the PostSQL on the same connection

	/**
	 * This method is called when the connection is first opened, therefore we execute the PreSQL
	 */
    @Override
	public void reset(ConnectionPool cp, PooledConnection con) {
		if (con==null) return;
		if (!m_init) { //First time, let's load the properties
			Properties props = con.getPoolProperties().getDbProperties();
			m_preSQL = (String) props.get(KEY_PRE_SQL); //This should be a ; separated list of SQL statements
			m_postSQL = (String) props.get(KEY_POST_SQL); //This should be a ; separated list of SQL statements
			
			if (LOGGER.isDebugEnabled())
				m_poolName = cp.getJmxPool()!=null?cp.getJmxPool().getName():"";
			
			m_init = true;
		}
		m_connection = con.getConnection();
		if (m_preSQL!=null) {
			try {
				if (LOGGER.isDebugEnabled()) LOGGER.debug("Executing PreSQL [pool="+m_poolName+",connection="+getConnectionID()+"] - "+m_preSQL);
				executeSQL(m_connection, m_preSQL); 
			} catch (SQLException ex) {
				throw new RuntimeException(ex.getMessage());
			}
		}
	}

	/**
	 * This method is called every time a SQL statement is called on the connection, here we intercept the close call
	 * @param args call arguments
	 * @param proxy the proxied connection
	 * @param method the invoked method
	 */
    @Override
    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
        // Current method is close ?
        if (compare("close", method)) {
        	try {
        		closeInvoked();
        	} catch (SQLException | RuntimeException ex) {
        		super.invoke(proxy, method, args); //the connection still goes back to the pool when the PostSQL fails
        		throw ex;
        	}
        }
        return super.invoke(proxy, method, args);
    }
	
    /**
     * Called when close method is called on connection: executes the PostSQL just before closing
     * @throws SQLException if the PostSQL fails
     */
    private void closeInvoked() throws SQLException {
    	if (m_postSQL != null) {
    		if (!m_connection.isClosed()) {
    			if (LOGGER.isDebugEnabled()) LOGGER.debug("Executing PostSQL [pool="+m_poolName+",connection="+getConnectionID()+"] - "+m_postSQL);
    			executeSQL(m_connection, m_postSQL);
    		}
    	}
    }

    /**
     * Helper to execute sql statements
     * @param con the connection to execute on
     * @param sql a ; separated list of SQL statements, possibly containing tokens
     * @throws SQLException if a statement fails
     */
    public static void executeSQL(final Connection con, String sql) throws SQLException {
    	String statm = sql;
    	if (sql.contains(TOKEN_USER)) {
    		final String user = getUser();
    		statm = statm.replace(TOKEN_USER, user);
    	}
    	if (sql.contains(TOKEN_ROLE)) {
    		final String roles = getRoles();
    		statm = statm.replace(TOKEN_ROLE, roles);
    	}
		try (Statement sqlStmts = con.createStatement()) {
			String[] statms = statm.split(";");
			//
			// execute the statements one by one...
			//
			long t_s = System.currentTimeMillis();
			for (String st : statms) {
				if (!st.trim().isEmpty()) {
					boolean isResultSet = sqlStmts.execute(st);
					if (isResultSet) sqlStmts.getResultSet().close();
				}
			}
			long t_e = System.currentTimeMillis();
			if (LOGGER.isDebugEnabled()) {
				LOGGER.debug("Executed in " + (t_e - t_s) + " ms");
			}
		}
    }

    /**
     * 
     * @return the connection's id
     */
    private String getConnectionID() {
		String name = m_connection.toString();
		return name.substring(name.indexOf("@")+1);
	}
    
    /**
     * @return the login user name obtained from UserInfo, or an empty string if none is set; this is only useful for WMS db connections.
     */
    private static String getUser() {
		return Objects.toString(UserInfo.getInstance().getLoginUser(), "");
    }
    
    /**
     * Helper to get the identity of user's roles; this is only useful when the pools are for WMS database connections.
     * @return the roles in a comma separated lists in a string (formated in that way to be used directly in a sql query), empty if there are none
     */
    private static String getRoles() {
    	List<String> roles = UserInfo.getInstance().getLoginUserRoles();
    	if (roles!=null) {
    		return String.join(",",roles);
    	}
    	return "";
    }
}
