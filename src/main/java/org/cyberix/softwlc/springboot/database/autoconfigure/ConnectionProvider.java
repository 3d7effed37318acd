/*
 * Opens a new JDBC connection on every call, using the configured URL and properties.
 */
package org.cyberix.softwlc.springboot.database.autoconfigure;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

import lombok.RequiredArgsConstructor;

@RequiredArgsConstructor
public class ConnectionProvider {

    private final JdbcConfiguration jdbcConfiguration;

    /**
     * Each call returns a separate connection, and the caller must close it.
     */
    public Connection getConnection() throws SQLException {
        return DriverManager.getConnection(jdbcConfiguration.getUrl(), jdbcConfiguration.getProperties());
    }

}
