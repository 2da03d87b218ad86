// Stand-in for the host platform's API: a SQL dialect.
package org.jkiss.dbeaver.model.sql;

public interface SQLDialect {

    /**
     * Where schema qualifiers may be used, as bit flags.
     */
    int getSchemaUsage();
}
