/*
 * Reports Integer.MAX_VALUE from getSchemaUsage instead of the inherited SQLite dialect value.
 */
package com.renritor.db.sqlite.model;

import org.jkiss.dbeaver.ext.sqlite.model.SQLiteSQLDialect;

public class SQLiteSQLDialectExt extends SQLiteSQLDialect {

    @Override
    public int getSchemaUsage() {
        return Integer.MAX_VALUE;
    }
}
