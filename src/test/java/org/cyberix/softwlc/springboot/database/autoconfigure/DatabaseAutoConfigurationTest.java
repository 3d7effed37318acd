/*
 * Integration tests that start the auto-configuration against a PostgreSQL server on localhost and
 * check both the enabled and the disabled path. The shared runner points at a dedicated test
 * database and lists two bootstrap scripts, which run in order before migration. The enabled test
 * checks that startup migrated the database, applied the customizer's placeholder and passed extra
 * JDBC properties to the server. The disabled test first removes the database, then checks that it
 * is still absent after startup, which shows nothing touched the server.
 */
package org.cyberix.softwlc.springboot.database.autoconfigure;

import static java.util.Collections.singletonMap;
import static org.assertj.core.api.Assertions.assertThat;

import java.sql.Connection;

import org.cyberix.softwlc.springboot.database.autoconfigure.management.flyway.FlywayMigrator;
import org.junit.jupiter.api.Test;
import org.springframework.boot.autoconfigure.AutoConfigurations;
import org.springframework.boot.autoconfigure.flyway.FlywayConfigurationCustomizer;
import org.springframework.boot.test.context.runner.ApplicationContextRunner;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.datasource.DriverManagerDataSource;
import org.springframework.jdbc.datasource.SingleConnectionDataSource;

class DatabaseAutoConfigurationTest {

    /**
     * Property values shared by both tests; schema-management.enabled is left unset here, so each
     * test decides it.
     */
    private final ApplicationContextRunner runner = new ApplicationContextRunner()
            .withConfiguration(AutoConfigurations.of(DatabaseAutoConfiguration.class))
            .withPropertyValues(
                    "database.jdbc.url=jdbc:postgresql://127.0.0.1:5432/autoconfiguration_test",
                    "database.jdbc.driverClass=org.postgresql.Driver",
                    "database.jdbc.properties.ApplicationName=autoconfiguration",
                    "database.user=postgres",
                    "database.password=",
                    "schema-management.bootstrap-scripts=classpath:db/bootstrap/drop.sql, classpath:db/bootstrap/create.sql",
                    "schema-management.flyway.locations=classpath:db/migration");

    @Test
    void bootstrapsAndMigratesAtStart() {
        // Enables schema management and registers a customizer that sets the label placeholder
        // used by the migrations.
        runner.withPropertyValues("schema-management.enabled=true")
                .withBean(FlywayConfigurationCustomizer.class, () -> config -> config.placeholders(singletonMap("label", "customized")))
                .run(context -> {
                    ConnectionProvider connectionProvider = context.getBean(ConnectionProvider.class);
                    // The context has only started, so reading version 2 shows that migration ran
                    // during bean creation.
                    assertThat(context.getBean(FlywayMigrator.class).getCurrentVersion(connectionProvider)).hasToString("2");
                    try (Connection connection = connectionProvider.getConnection()) {
                        // The true flag suppresses close, so the try block, not JdbcTemplate,
                        // closes the connection.
                        JdbcTemplate jdbc = new JdbcTemplate(new SingleConnectionDataSource(connection, true));
                        // The row named customized shows the customizer's placeholder reached the
                        // migrations; ORDER BY name fixes the expected order.
                        assertThat(jdbc.queryForList("SELECT name FROM item ORDER BY name", String.class))
                                .containsExactly("customized", "first");
                        // Checks that the extra JDBC property reached the server as the session's
                        // application name.
                        assertThat(jdbc.queryForObject("SELECT current_setting('application_name')", String.class))
                                .isEqualTo("autoconfiguration");
                    }
                });
    }

    @Test
    void doesNothingWhenDisabled() {
        JdbcTemplate root = new JdbcTemplate(new DriverManagerDataSource("jdbc:postgresql://127.0.0.1:5432/postgres", "postgres", ""));
        // Drops the target database first, so its absence afterwards proves no bootstrap script
        // ran.
        root.execute("DROP DATABASE IF EXISTS autoconfiguration_test");
        // With the property unset the condition fails, so the context starts without a migrator
        // bean.
        runner.run(context -> assertThat(context).hasNotFailed().doesNotHaveBean(FlywayMigrator.class));
        assertThat(root.queryForList("SELECT datname FROM pg_database WHERE datname = ?", String.class, "autoconfiguration_test"))
                .isEmpty();
    }

}
