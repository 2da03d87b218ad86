// Stand-in for the host platform's API: a session on a data source's one JDBC connection.
package org.jkiss.dbeaver.model.exec.jdbc;

import java.sql.DatabaseMetaData;
import java.sql.SQLException;

import org.jkiss.dbeaver.ext.generic.model.GenericDataSource;
import org.jkiss.dbeaver.model.exec.DBCSession;
import org.jkiss.dbeaver.model.runtime.DBRProgressMonitor;

public class JDBCSession implements DBCSession {

    private final DBRProgressMonitor monitor;
    private final GenericDataSource dataSource;

    public JDBCSession(DBRProgressMonitor monitor, GenericDataSource dataSource) {
        this.monitor = monitor;
        this.dataSource = dataSource;
    }

    @Override
    public GenericDataSource getExecutionContext() {
        return dataSource;
    }

    @Override
    public DBRProgressMonitor getProgressMonitor() {
        return monitor;
    }

    public JDBCStatement createStatement() throws SQLException {
        return new JDBCStatement(dataSource.getConnection().createStatement());
    }

    public JDBCPreparedStatement prepareStatement(String sql) throws SQLException {
        return new JDBCPreparedStatement(dataSource.getConnection().prepareStatement(sql));
    }

    public DatabaseMetaData getMetaData() throws SQLException {
        return dataSource.getConnection().getMetaData();
    }

    /**
     * The connection belongs to the data source and stays open.
     */
    @Override
    public void close() {
    }
}
