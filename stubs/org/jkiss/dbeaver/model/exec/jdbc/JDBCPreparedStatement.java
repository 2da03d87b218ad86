// Stand-in for the host platform's API: a JDBC prepared statement of a session.
package org.jkiss.dbeaver.model.exec.jdbc;

import java.sql.PreparedStatement;
import java.sql.SQLException;

public class JDBCPreparedStatement extends JDBCStatement {

    private final PreparedStatement statement;

    public JDBCPreparedStatement(PreparedStatement statement) {
        super(statement);
        this.statement = statement;
    }

    public void setString(int index, String value) throws SQLException {
        statement.setString(index, value);
    }

    public boolean execute() throws SQLException {
        return statement.execute();
    }

    public JDBCResultSet executeQuery() throws SQLException {
        return JDBCResultSet.of(statement.executeQuery());
    }

    /**
     * Never null here: where JDBC gives null, calls on the wrapper throw NullPointerException.
     */
    public JDBCResultSet getResultSet() throws SQLException {
        return JDBCResultSet.of(statement.getResultSet());
    }
}
