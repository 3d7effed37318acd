/*
 * Integration tests for FlywayMigrator against a PostgreSQL server on localhost, using a database
 * recreated once before all tests. One test walks the full cycle. The target version is known
 * before migrating, and an empty database has no current version. Migration reaches the target,
 * and a second migrate still reports it. The other test checks that a location holding no
 * migrations is refused with SchemaManagementException.
 */
package org.cyberix.softwlc.springboot.database.autoconfigure.management.flyway;

import static java.util.Collections.singletonMap;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.sql.Connection;

import org.cyberix.softwlc.springboot.database.SchemaManagementException;
import org.cyberix.softwlc.springboot.database.autoconfigure.ConnectionProvider;
import org.cyberix.softwlc.springboot.database.autoconfigure.JdbcConfiguration;
import org.cyberix.softwlc.springboot.database.autoconfigure.management.SchemaManagementConfiguration.FlywayConfiguration;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.support.StaticListableBeanFactory;
import org.springframework.boot.autoconfigure.flyway.FlywayConfigurationCustomizer;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.datasource.DriverManagerDataSource;
import org.springframework.jdbc.datasource.SingleConnectionDataSource;

class FlywayMigratorTest {

    private static final JdbcConfiguration JDBC = new JdbcConfiguration("postgres", "", "jdbc:postgresql://127.0.0.1:5432/flyway_migrator_test");

    @BeforeAll
    static void createDatabase() {
        // The root URL is needed because PostgreSQL cannot drop the database that a session is
        // connected to.
        JdbcTemplate root = new JdbcTemplate(new DriverManagerDataSource(JDBC.getRootUrl(), JDBC.getProperties()));
        root.execute("DROP DATABASE IF EXISTS flyway_migrator_test");
        root.execute("CREATE DATABASE flyway_migrator_test");
    }

    @Test
    void migratesToTargetVersion() throws Exception {
        FlywayConfiguration flyway = new FlywayConfiguration();
        // A custom history table name, which the count query at the end reads by name.
        flyway.setHistoryTable("migrator_history");
        flyway.setLocations("classpath:db/migration");
        FlywayConfigurationCustomizer customizer = config -> config.placeholders(singletonMap("label", "second"));
        // Customizers arrive through an ObjectProvider, here backed by a static bean factory that
        // holds one customizer.
        FlywayMigrator migrator = new FlywayMigrator(flyway, JDBC,
                new StaticListableBeanFactory(singletonMap("customizer", customizer)).getBeanProvider(FlywayConfigurationCustomizer.class));
        ConnectionProvider connectionProvider = new ConnectionProvider(JDBC);

        assertEquals("2", migrator.getTargetVersion().toString());
        // A migrator built from the JDBC settings alone reports the same target version.
        assertEquals("2", new FlywayMigrator(JDBC).getTargetVersion().toString());
        // Null before migrating, because the database was just created empty.
        assertNull(migrator.getCurrentVersion(connectionProvider));
        assertEquals("2", migrator.migrate(connectionProvider).toString());
        // After migrating, the current version equals the target.
        assertEquals(migrator.getTargetVersion(), migrator.getCurrentVersion(connectionProvider));
        assertEquals("2", migrator.migrate(connectionProvider).toString());
        try (Connection connection = connectionProvider.getConnection()) {
            // Counts the successful entries in the custom history table set above.
            assertEquals(3, new JdbcTemplate(new SingleConnectionDataSource(connection, true))
                    .queryForObject("SELECT count(*) FROM migrator_history WHERE success", Integer.class));
        }
    }

    @Test
    void refusesLocationWithoutMigrations() {
        FlywayConfiguration flyway = new FlywayConfiguration();
        flyway.setLocations("classpath:db/none");
        // Either building the migrator or asking for its target version must throw for a location
        // without migrations.
        assertThrows(SchemaManagementException.class, () -> new FlywayMigrator(flyway, JDBC).getTargetVersion());
    }

}
