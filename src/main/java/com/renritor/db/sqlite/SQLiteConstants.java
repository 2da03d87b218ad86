/*
 * Property keys this SQLite extension reads from a connection configuration, covering remote file
 * sync, loadable extensions and attached databases, plus the names of the two built-in SQLite
 * schemas.
 */
package com.renritor.db.sqlite;

/**
 * SQLite constants
 */
public interface SQLiteConstants {

    String PROP_REMOTE_ENABLED = "sqlite-remote-enabled";
    String PROP_REMOTE_DATABASE_FILE = "sqlite-remote-database-file";
    String PROP_REMOTE_DATABASE_COUNTER = "sqlite-remote-database-counter";
    String PROP_EXTENSIONS = "sqlite-extensions";
    String PROP_USE_ATTACHED_DATABASES = "use-attached-databases";
    String PROP_USE_ATTACHED_DATABASES_NAMES = "sqlite-attached-databases-names";
    String PROP_USE_ATTACHED_DATABASES_PATHS = "sqlite-attached-databased-paths";

    String MAIN_SCHEMA = "main";
    String TEMP_SCHEMA = "temp";
}
