// Stand-in for the host platform's API: a JDBC result set of a session.
package org.jkiss.dbeaver.model.exec.jdbc;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.sql.ResultSet;

public interface JDBCResultSet extends ResultSet {

    /**
     * Passes every call on to the driver's result set.
     */
    static JDBCResultSet of(ResultSet resultSet) {
        return (JDBCResultSet) Proxy.newProxyInstance(JDBCResultSet.class.getClassLoader(), new Class<?>[] {JDBCResultSet.class},
            (proxy, method, args) -> {
                try {
                    return method.invoke(resultSet, args);
                } catch (InvocationTargetException e) {
                    throw e.getCause();
                }
            });
    }
}
