/*
 * Contract for bringing a database schema up to date through a ConnectionProvider and returning
 * the version the schema ends at.
 */
package org.cyberix.softwlc.springboot.database;

import org.cyberix.softwlc.springboot.database.autoconfigure.ConnectionProvider;
import org.jetbrains.annotations.NotNull;

public interface SchemaMigrator {

    @NotNull
    SchemaVersion migrate(@NotNull ConnectionProvider connectionProvider);

}
