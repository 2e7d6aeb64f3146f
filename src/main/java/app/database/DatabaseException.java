/*
 * Checked exception type that carries no message or fields of its own.
 */
package app.database;

public class DatabaseException extends Exception {}
