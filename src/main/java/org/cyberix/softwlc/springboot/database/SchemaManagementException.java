/*
 * Unchecked exception holding only a message, so callers need not declare it.
 */
package org.cyberix.softwlc.springboot.database;

public class SchemaManagementException extends RuntimeException {

    public SchemaManagementException(String message) {
        super(message);
    }

}
