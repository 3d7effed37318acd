/*
 * Runs Flyway migrations and reports schema versions using one Flyway instance, which is built
 * once in the constructor. That build combines the history table and locations from the Flyway
 * settings with the JDBC URL and credentials, then any Spring customizers, then environment
 * variables. Each status query reads Flyway's migration info again, turning it into a current
 * version, a target version and a pending count. The target is the newest version that has a
 * migration script available. Migrating logs that status first, then applies the pending
 * migrations and wraps the result.
 */
package org.cyberix.softwlc.springboot.database.autoconfigure.management.flyway;

import static java.nio.charset.StandardCharsets.UTF_8;
import static java.util.Arrays.stream;
import static java.util.Collections.reverseOrder;
import static java.util.Objects.requireNonNull;
import static java.util.Optional.ofNullable;
import static org.springframework.util.CollectionUtils.isEmpty;

import java.util.Objects;

import lombok.Getter;
import lombok.extern.slf4j.Slf4j;
import org.cyberix.softwlc.springboot.database.SchemaManagementException;
import org.cyberix.softwlc.springboot.database.SchemaMigrator;
import org.cyberix.softwlc.springboot.database.SchemaVersionProvider;
import org.cyberix.softwlc.springboot.database.autoconfigure.ConnectionProvider;
import org.cyberix.softwlc.springboot.database.autoconfigure.JdbcConfiguration;
import org.cyberix.softwlc.springboot.database.autoconfigure.management.SchemaManagementConfiguration;
import org.cyberix.softwlc.springboot.util.StringTools;
import org.flywaydb.core.Flyway;
import org.flywaydb.core.api.FlywayException;
import org.flywaydb.core.api.Location;
import org.flywaydb.core.api.MigrationInfo;
import org.flywaydb.core.api.MigrationInfoService;
import org.flywaydb.core.api.MigrationVersion;
import org.flywaydb.core.api.configuration.FluentConfiguration;
import org.flywaydb.core.api.output.MigrateResult;
import org.flywaydb.core.api.resolver.ResolvedMigration;
import org.flywaydb.core.internal.info.MigrationInfoImpl;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.springframework.beans.factory.ObjectProvider;
import org.springframework.boot.autoconfigure.flyway.FlywayConfigurationCustomizer;

@Slf4j
public class FlywayMigrator implements SchemaMigrator, SchemaVersionProvider {

    private final Flyway flyway;

    public FlywayMigrator(JdbcConfiguration jdbcConfiguration) {
        // Uses a fresh Flyway settings object, so the default history table and no explicit
        // locations apply.
        this(new SchemaManagementConfiguration.FlywayConfiguration(), jdbcConfiguration, null);
    }

    public FlywayMigrator(SchemaManagementConfiguration.FlywayConfiguration flywayConfiguration, JdbcConfiguration jdbcConfiguration) {
        this(flywayConfiguration, jdbcConfiguration, null);
    }

    public FlywayMigrator(
            SchemaManagementConfiguration.FlywayConfiguration flywayConfiguration,
            JdbcConfiguration jdbcConfiguration,
            ObjectProvider<FlywayConfigurationCustomizer> customizers
    ) {
        flyway = initFlyway(flywayConfiguration, jdbcConfiguration, customizers);
    }

    private Flyway initFlyway(
            @NotNull SchemaManagementConfiguration.FlywayConfiguration flywayConfiguration,
            @NotNull JdbcConfiguration jdbcConfiguration,
            @Nullable ObjectProvider<FlywayConfigurationCustomizer> customizers
    ) {
        requireNonNull(flywayConfiguration, "Flyway configuration must not be null");
        requireNonNull(jdbcConfiguration, "JDBC configuration must not be null");
        // Disabling clean blocks Flyway's schema wipe. With ignoreFutureMigrations off, applied
        // versions newer than any known script make validation fail.
        FluentConfiguration config = Flyway.configure()
                .encoding(UTF_8)
                .table(flywayConfiguration.getHistoryTable())
                .cleanDisabled(true)
                .ignoreFutureMigrations(false)
                .dataSource(jdbcConfiguration.getUrl(), jdbcConfiguration.getUser(), jdbcConfiguration.getPassword());
        // A null result leaves Flyway's default locations in place.
        ofNullable(getLocations(flywayConfiguration))
                .ifPresent(config::locations);
        if (customizers != null) {
            // Customizers run after the base settings, in their declared order, so they can
            // override any of them.
            customizers.orderedStream().forEach(customizer -> customizer.customize(config));
        }
        // Applied last, so Flyway environment variables take priority over both the settings and
        // the customizers.
        config.envVars();
        return config.load();
    }

    @Override
    @NotNull
    public FlywaySchemaVersion migrate(@NotNull ConnectionProvider connectionProvider) throws FlywayException {
        // Queries the migration info separately before migrating, so the logged numbers describe
        // the schema as it was before this run.
        FlywayMigrationInfo info = getInfo();
        log.info("Current schema version: {}", info.getCurrentVersion());
        log.info("Latest available migration version: {}", info.getTargetVersion());
        log.info("Migrations to be applied: {}", info.getMigrationsCount());
        log.info("Executing migrations...");
        MigrateResult result = flyway.migrate();
        log.info("Migration completed: {}", StringTools.toString(result));
        return new FlywaySchemaVersion(result);
    }

    @Override
    @Nullable
    public FlywaySchemaVersion getCurrentVersion(@NotNull ConnectionProvider connectionProvider) {
        // Null when Flyway reports no applied migration, for example on an empty schema.
        return getInfo().getCurrentVersion();
    }

    @Override
    @NotNull
    public FlywaySchemaVersion getTargetVersion() {
        return getInfo().getTargetVersion();
    }

    @Nullable
    private Location[] getLocations(SchemaManagementConfiguration.FlywayConfiguration flywayConfiguration) {
        if ((flywayConfiguration != null) && !isEmpty(flywayConfiguration.getLocations())) {
            // Null entries are dropped, and each remaining string becomes a Flyway location.
            return flywayConfiguration.getLocations().stream()
                    .filter(Objects::nonNull).map(Location::new)
                    .toArray(Location[]::new);
        }
        return null;
    }

    private FlywayMigrationInfo getInfo() {
        // Fresh info from the database on every call; nothing is cached between calls.
        return new FlywayMigrationInfo(flyway.info());
    }

    @Getter
    private static class FlywayMigrationInfo {

        private final FlywaySchemaVersion currentVersion;
        private final FlywaySchemaVersion targetVersion;
        private final int migrationsCount;

        private FlywayMigrationInfo(MigrationInfoService info) {
            // Keeps only the version number of the latest applied migration, or null if none is
            // applied.
            this.currentVersion = ofNullable(info.current())
                    .map(c -> new FlywaySchemaVersion(c.getVersion()))
                    .orElse(null);
            this.targetVersion = new FlywaySchemaVersion(getLastResolved(info.all()));
            // Number of migrations still waiting to be applied, as counted by Flyway.
            this.migrationsCount = info.pending().length;
        }

        @NotNull
        private MigrationVersion getLastResolved(MigrationInfo[] allMigrations) {
            // Sorts newest first, skips entries that have no script (applied only) or no version
            // (repeatable), and takes the first one left. Example: V1 and V2 applied and V3
            // pending gives V3. Throws if no versioned script exists. The cast assumes Flyway's
            // internal info class.
            return stream(allMigrations)
                    .sorted(reverseOrder())
                    .map(MigrationInfoImpl.class::cast)
                    .map(MigrationInfoImpl::getResolvedMigration)
                    .filter(Objects::nonNull)
                    .filter(migration -> migration.getVersion() != null)
                    .findFirst()
                    .map(ResolvedMigration::getVersion)
                    .orElseThrow(() -> new SchemaManagementException("No initial flyway migration found"));
        }
    }

}
