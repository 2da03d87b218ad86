// Stand-in for the host platform's API: the SQLite dialect.
package org.jkiss.dbeaver.ext.sqlite.model;

import org.jkiss.dbeaver.model.sql.SQLDialect;

public class SQLiteSQLDialect implements SQLDialect {

    @Override
    public int getSchemaUsage() {
        return 0;
    }
}
