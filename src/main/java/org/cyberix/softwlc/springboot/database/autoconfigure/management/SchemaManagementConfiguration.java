/*
 * Binds the "schema-management" properties: whether schema management is on, the bootstrap scripts
 * to run, and the nested Flyway settings. Both list properties can be set from a single property
 * string, and both getters return read-only views. The configuration is logged once binding has
 * finished.
 */
package org.cyberix.softwlc.springboot.database.autoconfigure.management;

import static java.util.Arrays.asList;
import static java.util.Collections.emptyList;
import static java.util.Collections.unmodifiableList;

import java.util.List;

import javax.annotation.PostConstruct;

import lombok.Data;
import lombok.extern.slf4j.Slf4j;
import org.cyberix.softwlc.springboot.util.StringTools;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.context.properties.ConfigurationProperties;

@Slf4j
@Data
@ConfigurationProperties(prefix = "schema-management")
public class SchemaManagementConfiguration {

    private boolean enabled = false;
    /**
     * Starts as an empty list, so the getter never returns null before a value is bound.
     */
    private List<String> bootstrapScripts = emptyList();
    private FlywayConfiguration flyway;

    public void setBootstrapScripts(String bootstrapScripts) {
        // Converts the single property string into a list, replacing any previous value.
        this.bootstrapScripts = StringTools.propertyToList(bootstrapScripts);
    }

    public List<String> getBootstrapScripts() {
        // A read-only view, so callers cannot change the configured scripts through it.
        return unmodifiableList(this.bootstrapScripts);
    }

    @PostConstruct
    public void postConstruct() {
        log.info("Schema management configuration: {}", this);
    }

    @Override
    public String toString() {
        return StringTools.toString(this);
    }

    @Data
    public static class FlywayConfiguration {

        /**
         * Name of the table where Flyway records applied migrations, unless a property sets it.
         */
        private String historyTable = "schema_history";
        private List<String> locations = emptyList();

        @Autowired
        public void setLocations(String locations) {
            this.locations = StringTools.propertyToList(locations);
        }

        public void setLocations(String... locations) {
            // Arrays.asList gives a fixed-size list backed by the passed array.
            this.locations = asList(locations);
        }

        public List<String> getLocations() {
            return unmodifiableList(this.locations);
        }

        @Override
        public String toString() {
            return StringTools.toString(this);
        }
    }

}
