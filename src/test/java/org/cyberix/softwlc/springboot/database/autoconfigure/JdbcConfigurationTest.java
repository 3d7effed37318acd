/*
 * Unit tests for the database name and root URL that JdbcConfiguration derives from its JDBC URL,
 * and for the URLs it rejects.
 */
package org.cyberix.softwlc.springboot.database.autoconfigure;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

class JdbcConfigurationTest {

    @Test
    void derivesDatabaseAndRootUrl() {
        // From a URL ending in /shop, the database is shop and the root URL keeps the trailing
        // slash.
        JdbcConfiguration configuration = new JdbcConfiguration("postgres", "", "jdbc:postgresql://127.0.0.1:5432/shop");
        assertEquals("shop", configuration.getDatabase());
        assertEquals("jdbc:postgresql://127.0.0.1:5432/", configuration.getRootUrl());
    }

    @Test
    void refusesUrlWithoutDatabase() {
        // An empty URL and a URL ending at the slash are both rejected when the object is built,
        // each with its own message.
        assertEquals("JDBC URL must not be empty", assertThrows(IllegalArgumentException.class,
                () -> new JdbcConfiguration("postgres", "", "")).getMessage());
        assertEquals("Database must be specified in the JDBC URL", assertThrows(IllegalArgumentException.class,
                () -> new JdbcConfiguration("postgres", "", "jdbc:postgresql://127.0.0.1:5432/")).getMessage());
    }

}
