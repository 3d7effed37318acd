/*
 * Wraps a Flyway MigrationVersion as a SchemaVersion, taking equality, hash and text from it.
 */
package org.cyberix.softwlc.springboot.database.autoconfigure.management.flyway;

import static java.util.Optional.ofNullable;

import lombok.EqualsAndHashCode;
import lombok.RequiredArgsConstructor;
import org.cyberix.softwlc.springboot.database.SchemaVersion;
import org.flywaydb.core.api.MigrationVersion;
import org.flywaydb.core.api.output.MigrateResult;

@EqualsAndHashCode
@RequiredArgsConstructor
public class FlywaySchemaVersion implements SchemaVersion {

    private final MigrationVersion version;

    public FlywaySchemaVersion(MigrateResult result) {
        // Uses the version the run reached; when that is null, falls back to the version the
        // schema had before the run.
        this(MigrationVersion.fromVersion(ofNullable(result.targetSchemaVersion).orElse(result.initialSchemaVersion)));
    }

    @Override
    public String toString() {
        return version.toString();
    }

}
