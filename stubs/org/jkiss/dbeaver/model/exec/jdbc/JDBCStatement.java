// Stand-in for the host platform's API: a JDBC statement of a session.
package org.jkiss.dbeaver.model.exec.jdbc;

import java.sql.SQLException;
import java.sql.Statement;

public class JDBCStatement implements AutoCloseable {

    private final Statement statement;

    public JDBCStatement(Statement statement) {
        this.statement = statement;
    }

    public JDBCResultSet executeQuery(String sql) throws SQLException {
        return JDBCResultSet.of(statement.executeQuery(sql));
    }

    @Override
    public void close() throws SQLException {
        statement.close();
    }
}
