// Stand-in for the host platform's API: JDBC reads that give a default instead of failing.
package org.jkiss.dbeaver.model.impl.jdbc;

import java.sql.ResultSet;
import java.sql.SQLException;

public class JDBCUtils {

    public static int safeGetInt(ResultSet resultSet, String column) {
        try {
            return resultSet.getInt(column);
        } catch (SQLException e) {
            return 0;
        }
    }

    public static String safeGetString(ResultSet resultSet, String column) {
        try {
            return resultSet.getString(column);
        } catch (SQLException e) {
            return null;
        }
    }
}
