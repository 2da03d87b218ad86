/*
 * Extends the SQLite data source with two startup steps that run at different times. Attached
 * databases are attached from the constructor, right after the superclass is built. Native
 * extensions are loaded in initialize, after the superclass has set itself up. Both steps take
 * their settings from provider properties of the container's connection configuration. The same
 * attached-databases flag also switches the primary child type to SQLiteAttachedDatabase, which
 * matches the schema objects that SQLiteMetaModelExt builds.
 */
package com.renritor.db.sqlite;

import com.renritor.db.sqlite.model.SQLiteAttachedDatabase;
import com.renritor.db.sqlite.model.SQLiteSQLDialectExt;

import java.io.File;
import java.sql.SQLException;

import org.jkiss.code.NotNull;
import org.jkiss.code.Nullable;
import org.jkiss.dbeaver.DBException;
import org.jkiss.dbeaver.ext.generic.model.meta.GenericMetaModel;
import org.jkiss.dbeaver.ext.sqlite.model.SQLiteDataSource;
import org.jkiss.dbeaver.model.DBPDataSourceContainer;
import org.jkiss.dbeaver.model.DBUtils;
import org.jkiss.dbeaver.model.connection.DBPConnectionConfiguration;
import org.jkiss.dbeaver.model.exec.DBCException;
import org.jkiss.dbeaver.model.exec.jdbc.JDBCPreparedStatement;
import org.jkiss.dbeaver.model.exec.jdbc.JDBCSession;
import org.jkiss.dbeaver.model.runtime.DBRProgressMonitor;
import org.jkiss.dbeaver.model.struct.DBSObject;
import org.jkiss.utils.CommonUtils;

public class SQLiteDataSourceExt extends SQLiteDataSource {

    /**
     * The first parameter is the file path and the second is the schema alias, which is the order
     * SQLite's ATTACH syntax uses.
     */
    private static final String SQL_ATTACH_DATABASE = "ATTACH DATABASE ? AS ?";

    public SQLiteDataSourceExt(@NotNull DBRProgressMonitor monitor, @NotNull DBPDataSourceContainer container, @NotNull GenericMetaModel metaModel) throws DBException {
        super(monitor, container, metaModel, new SQLiteSQLDialectExt());
        attachDatabases(monitor, getContainer().getConnectionConfiguration());
    }

    private void attachDatabases(@NotNull DBRProgressMonitor monitor, @NotNull DBPConnectionConfiguration configuration) throws DBException {
        // Nothing is attached unless the flag is true and the names list is non-empty. A true flag
        // with no names just leaves the main database alone.
        if (!CommonUtils.toBoolean(configuration.getProviderProperty(SQLiteConstants.PROP_USE_ATTACHED_DATABASES)) ||
                CommonUtils.isEmpty(configuration.getProviderProperty(SQLiteConstants.PROP_USE_ATTACHED_DATABASES_NAMES))) {
            return;
        }
        // Names are split on commas, but paths are split on the platform path separator (':' on
        // Unix, ';' on Windows). Entry i of each list forms one pair, so "a,b" with "/x.db:/y.db"
        // attaches /x.db as a and /y.db as b.
        String[] names = configuration.getProviderProperty(SQLiteConstants.PROP_USE_ATTACHED_DATABASES_NAMES).split(",");
        String[] paths = configuration.getProviderProperty(SQLiteConstants.PROP_USE_ATTACHED_DATABASES_PATHS).split(File.pathSeparator);
        try (JDBCSession session = (JDBCSession) DBUtils.openUtilSession(monitor, this, "Attach databases")) {
            try (JDBCPreparedStatement statement = session.prepareStatement(SQL_ATTACH_DATABASE)) {
                // The loop count comes from names, so paths must hold at least as many entries.
                // One prepared statement is reused and rebound for each pair.
                for (int i = 0; i < names.length; i++) {
                    statement.setString(1, paths[i]);
                    statement.setString(2, names[i]);
                    statement.execute();
                }
            } catch (SQLException e) {
                // A failure on any pair stops the loop, so databases attached before it stay
                // attached.
                throw new DBException("Error attaching databases", e);
            }
        }
        
    }

    @Override
    public Class<? extends DBSObject> getPrimaryChildType(@Nullable DBRProgressMonitor monitor) throws DBException {
        // This reads the same flag as attachDatabases, so the navigator expects attached-database
        // schemas exactly when they are being attached.
        if (CommonUtils.toBoolean(getContainer().getConnectionConfiguration().getProviderProperty(SQLiteConstants.PROP_USE_ATTACHED_DATABASES))) {
            return SQLiteAttachedDatabase.class;
        }
        return super.getPrimaryChildType(monitor);
    }

    @Override
    public void initialize(@NotNull DBRProgressMonitor monitor) throws DBException {
        super.initialize(monitor);
        DBPConnectionConfiguration configuration = getContainer().getConnectionConfiguration();
        String extensions = configuration.getProviderProperty(SQLiteConstants.PROP_EXTENSIONS);
        // Extensions load whenever the list is non-empty, unless "sqlite-native-extensions" is
        // explicitly "false" in any letter case. If that property is absent, they still load.
        if (CommonUtils.isNotEmpty(extensions) && !Boolean.FALSE.toString().equalsIgnoreCase(configuration.getProviderProperty("sqlite-native-extensions"))) {
            try (JDBCSession session = (JDBCSession) DBUtils.openUtilSession(monitor, this, "Load extensions")) {
                try (JDBCPreparedStatement stmt = session.prepareStatement("SELECT load_extension(?)")) {
                    // Entries are separated by the platform path separator, the same as the
                    // attached paths. They load in the listed order, and the first failure aborts
                    // the remaining ones.
                    for (String extension : extensions.split(File.pathSeparator)) {
                        try {
                            stmt.setString(1, extension);
                            stmt.executeQuery();
                        } catch (SQLException e) {
                            // This inner catch names the failing extension. The outer catch only
                            // covers failures from preparing the statement itself.
                            throw new DBCException("Error while loading extension '" + extension + "'", e, session.getExecutionContext());
                        }
                    }
                } catch (SQLException e) {
                    throw new DBCException("Error loading extensions", e, session.getExecutionContext());
                }
            }
        }
    }

}
