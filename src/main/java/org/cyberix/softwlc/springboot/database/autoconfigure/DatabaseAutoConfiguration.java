/*
 * Spring configuration that binds the JDBC and schema management properties and exposes a
 * ConnectionProvider. When schema management is enabled, it also prepares and migrates the
 * database while the context starts. The migrator bean first runs each bootstrap script in list
 * order against the root URL. It then builds a FlywayMigrator and migrates before returning it. A
 * failing script or migration therefore stops context startup instead of surfacing later.
 */
package org.cyberix.softwlc.springboot.database.autoconfigure;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

import lombok.extern.slf4j.Slf4j;
import org.cyberix.softwlc.springboot.database.autoconfigure.management.SchemaManagementConfiguration;
import org.cyberix.softwlc.springboot.database.autoconfigure.management.flyway.FlywayMigrator;
import org.springframework.beans.factory.ObjectProvider;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.boot.autoconfigure.flyway.FlywayConfigurationCustomizer;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.io.ResourceLoader;
import org.springframework.jdbc.datasource.init.ScriptUtils;

@Slf4j
@Configuration(proxyBeanMethods = false)
@EnableConfigurationProperties({JdbcConfiguration.class, SchemaManagementConfiguration.class})
public class DatabaseAutoConfiguration {

    @Bean
    public ConnectionProvider connectionProvider(JdbcConfiguration jdbcConfiguration) throws ClassNotFoundException {
        // Loads the driver class so that DriverManager can find it; a wrong class name fails bean
        // creation with ClassNotFoundException.
        Class.forName(jdbcConfiguration.getDriverClass());
        return new ConnectionProvider(jdbcConfiguration);
    }

    // Created only when schema-management.enabled is true; otherwise no bootstrap script or
    // migration runs at all.
    @Bean
    @ConditionalOnProperty(prefix = "schema-management", name = "enabled", havingValue = "true")
    public FlywayMigrator flywayMigrator(
            SchemaManagementConfiguration schemaManagementConfiguration,
            JdbcConfiguration jdbcConfiguration,
            ConnectionProvider connectionProvider,
            ObjectProvider<FlywayConfigurationCustomizer> customizers,
            ResourceLoader resourceLoader
    ) throws SQLException {
        for (String script : schemaManagementConfiguration.getBootstrapScripts()) {
            log.info("Executing bootstrap script {}", script);
            // Uses the root URL rather than the database URL, so a script can run before the
            // target database exists; each script gets its own connection, closed afterwards.
            try (Connection connection = DriverManager.getConnection(jdbcConfiguration.getRootUrl(), jdbcConfiguration.getProperties())) {
                ScriptUtils.executeSqlScript(connection, resourceLoader.getResource(script));
            }
        }
        FlywayMigrator migrator = new FlywayMigrator(schemaManagementConfiguration.getFlyway(), jdbcConfiguration, customizers);
        // Migrates eagerly, so the database is at the target version before any bean that depends
        // on the migrator is built.
        migrator.migrate(connectionProvider);
        return migrator;
    }

}
