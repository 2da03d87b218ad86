// Stand-in for the host platform's API: sessions, identifier quoting and lookups by name.
package org.jkiss.dbeaver.model;

import java.util.Collection;

import org.jkiss.dbeaver.ext.generic.model.GenericDataSource;
import org.jkiss.dbeaver.model.exec.DBCSession;
import org.jkiss.dbeaver.model.exec.jdbc.JDBCSession;
import org.jkiss.dbeaver.model.runtime.DBRProgressMonitor;
import org.jkiss.dbeaver.model.struct.DBSObject;

public class DBUtils {

    public static DBCSession openUtilSession(DBRProgressMonitor monitor, GenericDataSource dataSource, String title) {
        return new JDBCSession(monitor, dataSource);
    }

    /**
     * Always quotes, whereas DBeaver's DBUtils quotes only names that the data source's dialect
     * needs quoted.
     */
    public static String getQuotedIdentifier(DBPDataSource dataSource, String name) {
        return '"' + name.replace("\"", "\"\"") + '"';
    }

    public static String getQuotedIdentifier(DBSObject object) {
        return getQuotedIdentifier(null, object.getName());
    }

    public static <T extends DBSObject> T findObject(Collection<T> objects, String name) {
        for (T object : objects) {
            if (object.getName().equalsIgnoreCase(name)) {
                return object;
            }
        }
        return null;
    }
}
