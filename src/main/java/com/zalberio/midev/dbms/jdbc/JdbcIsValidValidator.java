package com.zalberio.midev.dbms.jdbc;

import java.sql.Connection;

/**
 * {@link IConnectionValidator} which checks the connection's status using JDBC4.
 *
 * @deprecated Connection validation is explicitly supported by Tomcat-JDBC. You should set the validation query using the "validationQuery" property instead.
 */
@Deprecated
public final class JdbcIsValidValidator implements IConnectionValidator {
	/**
	 * Validated a connection in relation to its status.
	 *
	 * @param connection The connection to validate.
	 *
	 * @return <b>true</b> if the connection is alive, otherwise <b>false</b>.
	 */
	@Override
    public boolean validate(final Connection connection) {
		try {
			return connection.isValid(5);
		} catch (Exception e) {
			return false;
		}
	}
}
