/*
 * Plays the host's part for the tests. It builds a data source container from key=value provider
 * properties, opens and initializes a data source through the extended provider, and writes
 * database files directly with the SQLite JDBC driver. This keeps test setup independent of the
 * code under test.
 */
package com.renritor.db.sqlite;

import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.List;

import org.jkiss.dbeaver.model.DBPDataSourceContainer;
import org.jkiss.dbeaver.model.connection.DBPConnectionConfiguration;
import org.jkiss.dbeaver.model.net.DBWNetworkHandler;
import org.jkiss.dbeaver.model.runtime.DBRProgressMonitor;

/**
 * Does the host's part for the tests, as the example does.
 */
public class TestSupport {

    public static final DBRProgressMonitor MONITOR = new DBRProgressMonitor();

    /**
     * A container for the database with the given key=value provider properties.
     */
    public static DBPDataSourceContainer container(Path database, List<DBWNetworkHandler> handlers, String... properties) {
        DBPConnectionConfiguration configuration = new DBPConnectionConfiguration();
        configuration.setDatabaseName(database.toString());
        for (String property : properties) {
            // The split limit of 2 keeps any later '=' in the value. A property without '=' throws
            // when keyAndValue[1] is read.
            String[] keyAndValue = property.split("=", 2);
            configuration.setProviderProperty(keyAndValue[0], keyAndValue[1]);
        }
        // The nanoTime suffix gives each container its own id, which the remote-copy tests rely on
        // for distinct local file names.
        return new DBPDataSourceContainer("test-" + System.nanoTime(), configuration, handlers);
    }

    public static SQLiteDataSourceExt open(Path database, String... properties) throws Exception {
        SQLiteDataSourceExt dataSource = new SQLiteDataSourceProviderExt().openDataSource(MONITOR, container(database, List.of(), properties));
        dataSource.initialize(MONITOR);
        return dataSource;
    }

    /**
     * Writes a database file directly, outside the plug-in.
     */
    public static Path createDatabase(Path file, String... statements) throws Exception {
        // The driver creates the file if it does not exist. The statements run in order on one
        // connection, which is closed before the path is returned.
        try (Connection connection = DriverManager.getConnection("jdbc:sqlite:" + file);
             Statement statement = connection.createStatement()) {
            for (String sql : statements) {
                statement.execute(sql);
            }
        }
        return file;
    }
}
