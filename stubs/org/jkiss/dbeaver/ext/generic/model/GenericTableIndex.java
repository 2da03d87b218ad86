// Stand-in for the host platform's API: an index of a table.
package org.jkiss.dbeaver.ext.generic.model;

import org.jkiss.dbeaver.model.struct.DBSObject;

public class GenericTableIndex implements DBSObject {

    private final GenericTableBase table;
    private final String name;

    public GenericTableIndex(GenericTableBase table, String name) {
        this.table = table;
        this.name = name;
    }

    @Override
    public String getName() {
        return name;
    }

    public GenericTableBase getTable() {
        return table;
    }
}
