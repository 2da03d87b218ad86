// Stand-in for the host platform's API: the rules a data source reads its metadata by.
package org.jkiss.dbeaver.ext.generic.model.meta;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.jkiss.dbeaver.DBDatabaseException;
import org.jkiss.dbeaver.DBException;
import org.jkiss.dbeaver.ext.generic.model.GenericCatalog;
import org.jkiss.dbeaver.ext.generic.model.GenericDataSource;
import org.jkiss.dbeaver.ext.generic.model.GenericSchema;
import org.jkiss.dbeaver.ext.generic.model.GenericStructContainer;
import org.jkiss.dbeaver.ext.generic.model.GenericTableBase;
import org.jkiss.dbeaver.ext.sqlite.model.SQLiteTable;
import org.jkiss.dbeaver.model.DBPDataSourceContainer;
import org.jkiss.dbeaver.model.exec.jdbc.JDBCSession;
import org.jkiss.dbeaver.model.exec.plan.DBCQueryPlanner;
import org.jkiss.dbeaver.model.runtime.DBRProgressMonitor;

public abstract class GenericMetaModel {

    /**
     * Reads the schemas from the JDBC metadata; the SQLite driver reports none.
     */
    public List<GenericSchema> loadSchemas(JDBCSession session, GenericDataSource dataSource, GenericCatalog catalog) throws DBException {
        List<GenericSchema> schemas = new ArrayList<>();
        try (ResultSet result = session.getMetaData().getSchemas()) {
            while (result.next()) {
                schemas.add(new GenericSchema(dataSource, catalog, result.getString("TABLE_SCHEM")));
            }
        } catch (SQLException e) {
            throw new DBDatabaseException(e, dataSource);
        }
        return schemas;
    }

    public boolean isSystemSchema(GenericSchema schema) {
        return false;
    }

    public DBCQueryPlanner getQueryPlanner(GenericDataSource dataSource) {
        return null;
    }

    public abstract GenericDataSource createDataSourceImpl(DBRProgressMonitor monitor, DBPDataSourceContainer container) throws DBException;

    protected String getFullyQualifiedName(GenericStructContainer container, String name) {
        return name;
    }

    /**
     * Always gives a SQLiteTable, whereas DBeaver's generic meta model gives a GenericTable or a
     * GenericView by table type.
     */
    public GenericTableBase createTableImpl(GenericSchema schema, String name) {
        return new SQLiteTable(schema, name, getFullyQualifiedName(schema, name));
    }
}
