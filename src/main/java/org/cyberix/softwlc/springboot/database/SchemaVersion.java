/*
 * Empty marker interface, so any equality or text form comes from implementations.
 */
package org.cyberix.softwlc.springboot.database;

public interface SchemaVersion {
}
