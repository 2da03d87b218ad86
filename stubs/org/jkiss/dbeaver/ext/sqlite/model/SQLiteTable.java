// Stand-in for the host platform's API: a SQLite table.
package org.jkiss.dbeaver.ext.sqlite.model;

import org.jkiss.dbeaver.ext.generic.model.GenericSchema;
import org.jkiss.dbeaver.ext.generic.model.GenericTableBase;

public class SQLiteTable extends GenericTableBase {

    public SQLiteTable(GenericSchema schema, String name, String fullyQualifiedName) {
        super(schema, name, fullyQualifiedName);
    }
}
