/*
 * Adjusts the SQLite meta model for this extension. It supplies a custom query planner and treats
 * only "temp" as a system schema. Names in attached databases are qualified with the schema name,
 * and data sources are built as SQLiteDataSourceExt. When attached databases are enabled, the
 * schema list comes from SQLite's database list instead of the inherited loader, and reading
 * failures fall back to that loader unless the connection was lost.
 */
package com.renritor.db.sqlite;

import com.renritor.db.sqlite.model.SQLiteAttachedDatabase;
import com.renritor.db.sqlite.model.plan.SQLiteQueryPlanner;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.jkiss.dbeaver.DBDatabaseException;
import org.jkiss.dbeaver.DBException;
import org.jkiss.dbeaver.ext.generic.model.GenericCatalog;
import org.jkiss.dbeaver.ext.generic.model.GenericDataSource;
import org.jkiss.dbeaver.ext.generic.model.GenericSchema;
import org.jkiss.dbeaver.ext.generic.model.GenericStructContainer;
import org.jkiss.dbeaver.ext.sqlite.model.SQLiteMetaModel;
import org.jkiss.dbeaver.model.DBPDataSourceContainer;
import org.jkiss.dbeaver.model.DBPErrorAssistant;
import org.jkiss.dbeaver.model.DBUtils;
import org.jkiss.dbeaver.model.exec.jdbc.JDBCResultSet;
import org.jkiss.dbeaver.model.exec.jdbc.JDBCSession;
import org.jkiss.dbeaver.model.exec.jdbc.JDBCStatement;
import org.jkiss.dbeaver.model.exec.plan.DBCQueryPlanner;
import org.jkiss.dbeaver.model.impl.jdbc.JDBCUtils;
import org.jkiss.dbeaver.model.runtime.DBRProgressMonitor;
import org.jkiss.utils.CommonUtils;

public class SQLiteMetaModelExt extends SQLiteMetaModel {

    @Override
    public DBCQueryPlanner getQueryPlanner(GenericDataSource dataSource) {
        return new SQLiteQueryPlanner(dataSource);
    }

    @Override
    public boolean isSystemSchema(GenericSchema schema) {
        // "main" is not matched, so it is listed like any user schema.
        return schema.getName().equals(SQLiteConstants.TEMP_SCHEMA);
    }

    protected String getFullyQualifiedName(GenericStructContainer genericStructContainer, String value) {
        // Only attached-database containers get a prefix. For example, schema aux and value t1
        // give the quoted aux identifier followed by ".t1", and any other container returns t1
        // unchanged.
        return (genericStructContainer instanceof SQLiteAttachedDatabase ? DBUtils.getQuotedIdentifier(genericStructContainer) + "." : "") + value;
    }

    @Override
    public GenericDataSource createDataSourceImpl(DBRProgressMonitor monitor, DBPDataSourceContainer container) throws DBException {
        // This model instance is passed on, rather than a new one as in the provider's
        // openDataSource.
        return new SQLiteDataSourceExt(monitor, container, this);
    }

    @Override
    public List<GenericSchema> loadSchemas(JDBCSession session, GenericDataSource dataSource, GenericCatalog catalog) throws DBException {
        if (!CommonUtils.toBoolean(dataSource.getContainer().getConnectionConfiguration().getProviderProperty(SQLiteConstants.PROP_USE_ATTACHED_DATABASES))) {
            return super.loadSchemas(session, dataSource, catalog);
        }
        String sql = "SELECT * from pragma_database_list";
        boolean schemaReadFailed = false;
        List<GenericSchema> result = new ArrayList<>();
        try (JDBCStatement dbStat = session.createStatement(); JDBCResultSet dbResult = dbStat.executeQuery(sql)) {
            while (dbResult.next()) {
                int seq = JDBCUtils.safeGetInt(dbResult, "seq");
                String name = JDBCUtils.safeGetString(dbResult, "name");
                String file = JDBCUtils.safeGetString(dbResult, "file");
                SQLiteAttachedDatabase schema = new SQLiteAttachedDatabase(dataSource, catalog, name, seq, file);
                result.add(schema);
            }
        } catch (SQLException e) {
            // A lost connection is rethrown, because falling back would fail the same way. Any
            // other SQL error only marks the read as failed.
            if (dataSource.discoverErrorType(e) == DBPErrorAssistant.ErrorType.CONNECTION_LOST) {
                throw new DBDatabaseException(e, dataSource);
            }
            schemaReadFailed = true;
        }
        if (schemaReadFailed) {
            // The fallback runs after the statement and result set are closed. Any rows read
            // before the error are discarded.
            return super.loadSchemas(session, dataSource, catalog);
        }
        return result;
       
    }
}
