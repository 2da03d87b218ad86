// Stand-in for the host platform's API: a data source on one sqlite-jdbc connection.
package org.jkiss.dbeaver.ext.generic.model;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Properties;

import org.jkiss.dbeaver.DBDatabaseException;
import org.jkiss.dbeaver.DBException;
import org.jkiss.dbeaver.ext.generic.model.meta.GenericMetaModel;
import org.jkiss.dbeaver.model.DBPDataSource;
import org.jkiss.dbeaver.model.DBPDataSourceContainer;
import org.jkiss.dbeaver.model.DBPErrorAssistant;
import org.jkiss.dbeaver.model.DBUtils;
import org.jkiss.dbeaver.model.exec.DBCExecutionContext;
import org.jkiss.dbeaver.model.exec.jdbc.JDBCPreparedStatement;
import org.jkiss.dbeaver.model.exec.jdbc.JDBCSession;
import org.jkiss.dbeaver.model.runtime.DBRProgressMonitor;
import org.jkiss.dbeaver.model.sql.SQLDialect;
import org.jkiss.dbeaver.model.struct.DBSObject;

/**
 * Serves as its own execution context on a single connection, whereas DBeaver's data sources hand
 * out separate execution contexts, each on its own JDBC connection.
 */
public class GenericDataSource implements DBPDataSource, DBPErrorAssistant, DBCExecutionContext {

    private final DBPDataSourceContainer container;
    private final GenericMetaModel metaModel;
    private final SQLDialect dialect;
    private final Connection connection;
    private List<GenericSchema> schemas = List.of();

    /**
     * Opens the connection to the actual configuration's database, with extension loading
     * allowed.
     */
    public GenericDataSource(DBRProgressMonitor monitor, DBPDataSourceContainer container, GenericMetaModel metaModel, SQLDialect dialect) throws DBException {
        this.container = container;
        this.metaModel = metaModel;
        this.dialect = dialect;
        Properties properties = new Properties();
        // Opens with only this one driver property, whereas DBeaver's JDBC data sources also pass
        // the connection configuration's properties and credentials to the driver.
        properties.setProperty("enable_load_extension", "true");
        try {
            connection = DriverManager.getConnection("jdbc:sqlite:" + container.getActualConnectionConfiguration().getDatabaseName(), properties);
        } catch (SQLException e) {
            throw new DBDatabaseException(e, this);
        }
    }

    public DBPDataSourceContainer getContainer() {
        return container;
    }

    public SQLDialect getSQLDialect() {
        return dialect;
    }

    public GenericMetaModel getMetaModel() {
        return metaModel;
    }

    public Connection getConnection() {
        return connection;
    }

    public void initialize(DBRProgressMonitor monitor) throws DBException {
        try (JDBCSession session = (JDBCSession) DBUtils.openUtilSession(monitor, this, "Read schemas")) {
            schemas = metaModel.loadSchemas(session, this, null);
        }
    }

    public List<GenericSchema> getSchemas() {
        return schemas;
    }

    public Collection<GenericTableIndex> getIndexes(DBRProgressMonitor monitor) throws DBException {
        List<GenericTableIndex> indexes = new ArrayList<>();
        for (GenericSchema schema : getTableContainers()) {
            indexes.addAll(schema.getIndexes(monitor));
        }
        return indexes;
    }

    /**
     * Without a schema name, the schemas are searched in their order.
     */
    public GenericTableBase findTable(DBRProgressMonitor monitor, String catalogName, String schemaName, String tableName) throws DBException {
        for (GenericSchema schema : getTableContainers()) {
            if (schemaName == null || schema.getName().equalsIgnoreCase(schemaName)) {
                GenericTableBase table = DBUtils.findObject(schema.getTables(monitor), tableName);
                if (table != null) {
                    return table;
                }
            }
        }
        return null;
    }

    /**
     * The tables of a data source without schemas are those of main.
     */
    public List<GenericSchema> getTableContainers() {
        return schemas.isEmpty() ? List.of(new GenericSchema(this, null, "main")) : schemas;
    }

    /**
     * Runs a query with string parameters and gives the first column of each row.
     */
    public List<String> readNames(DBRProgressMonitor monitor, String sql, String... parameters) throws DBException {
        List<String> names = new ArrayList<>();
        try (JDBCSession session = (JDBCSession) DBUtils.openUtilSession(monitor, this, "Read metadata");
             JDBCPreparedStatement statement = session.prepareStatement(sql)) {
            for (int i = 0; i < parameters.length; i++) {
                statement.setString(i + 1, parameters[i]);
            }
            ResultSet result = statement.executeQuery();
            while (result.next()) {
                names.add(result.getString(1));
            }
        } catch (SQLException e) {
            throw new DBDatabaseException(e, this);
        }
        return names;
    }

    /**
     * Ignores the error and checks only whether the connection is closed, whereas DBeaver's JDBC
     * data sources judge by the error itself, such as its SQL state.
     */
    @Override
    public ErrorType discoverErrorType(Throwable error) {
        try {
            return connection.isClosed() ? ErrorType.CONNECTION_LOST : ErrorType.NORMAL;
        } catch (SQLException e) {
            return ErrorType.CONNECTION_LOST;
        }
    }

    public Class<? extends DBSObject> getPrimaryChildType(DBRProgressMonitor monitor) throws DBException {
        return schemas.isEmpty() ? GenericTableBase.class : GenericSchema.class;
    }

    public void close() throws DBException {
        try {
            connection.close();
        } catch (SQLException e) {
            throw new DBDatabaseException(e, this);
        }
    }
}
