/*
 * Holds the JDBC connection settings bound from the "database" properties and prepares them for
 * use. Setting the URL splits it into the database name and the root URL before that name. Setting
 * the user or password also copies it into a Properties object, so that object can be handed to a
 * driver as is.
 */
package org.cyberix.softwlc.springboot.database.autoconfigure;

import static org.apache.commons.lang3.StringUtils.removeEnd;
import static org.apache.commons.lang3.StringUtils.substringAfterLast;
import static org.cyberix.softwlc.springboot.util.StringTools.requireNotEmpty;

import java.util.Properties;

import javax.annotation.PostConstruct;

import lombok.AccessLevel;
import lombok.Getter;
import lombok.RequiredArgsConstructor;
import lombok.experimental.FieldDefaults;
import lombok.extern.slf4j.Slf4j;
import org.cyberix.softwlc.springboot.util.StringTools;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.context.properties.ConfigurationProperties;

@Slf4j
@FieldDefaults(level = AccessLevel.PRIVATE)
@RequiredArgsConstructor(onConstructor_ = {@Autowired})
@ConfigurationProperties(prefix = "database.jdbc")
public class JdbcConfiguration {

    @Getter final Properties properties = new Properties();

    @Getter String user;
    @Getter String password;
    @Getter String url;
    @Getter String rootUrl;
    @Getter String database;
    @Getter String driverClass;

    public JdbcConfiguration(String user, String password, String url) {
        setUser(user);
        setPassword(password);
        setUrl(url);
    }

    @Value("${database.jdbc.url}")
    public void setUrl(String url) {
        // Each call recomputes url, database and rootUrl together, so the three always describe
        // the same URL.
        this.url = requireNotEmpty(url, "JDBC URL must not be empty");
        this.database = requireNotEmpty(substringAfterLast(url, "/"), "Database must be specified in the JDBC URL");
        this.rootUrl = removeEnd(url, database);
    }

    @Value("${database.user}")
    public void setUser(String user) {
        this.user = user;
        // Properties rejects null values, so a null user fails here with a NullPointerException;
        // the same holds for the password below.
        this.properties.setProperty("user", user);
    }

    @Value("${database.password}")
    public void setPassword(String password) {
        this.password = password;
        this.properties.setProperty("password", password);
    }

    @Value("${database.jdbc.driverClass}")
    public void setDriverClass(String driverClass) {
        this.driverClass = driverClass;
    }

    public void setProperties(Properties properties) {
        // Merges into the existing entries rather than replacing them, so a "user" or "password"
        // key here overrides the value from the setters only if this runs after them.
        this.properties.putAll(properties);
    }

    @PostConstruct
    public void postConstruct() {
        log.info("JDBC configuration: {}", this);
    }

    @Override
    public String toString() {
        return StringTools.toString(this);
    }

}
