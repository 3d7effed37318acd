/*
 * Reports the version a database is at, read through a connection, and the version its migrations
 * lead to.
 */
package org.cyberix.softwlc.springboot.database;

import org.cyberix.softwlc.springboot.database.autoconfigure.ConnectionProvider;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface SchemaVersionProvider {

    /**
     * May be null for a database that has no version yet.
     */
    @Nullable
    SchemaVersion getCurrentVersion(@NotNull ConnectionProvider connectionProvider);

    @NotNull
    SchemaVersion getTargetVersion();

}
