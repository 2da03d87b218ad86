// Stand-in for the host platform's API: a table of a schema.
package org.jkiss.dbeaver.ext.generic.model;

import java.util.ArrayList;
import java.util.List;

import org.jkiss.dbeaver.DBException;
import org.jkiss.dbeaver.model.runtime.DBRProgressMonitor;
import org.jkiss.dbeaver.model.struct.DBSEntity;

public abstract class GenericTableBase implements DBSEntity {

    private final GenericSchema schema;
    private final String name;
    private final String fullyQualifiedName;

    protected GenericTableBase(GenericSchema schema, String name, String fullyQualifiedName) {
        this.schema = schema;
        this.name = name;
        this.fullyQualifiedName = fullyQualifiedName;
    }

    @Override
    public String getName() {
        return name;
    }

    public GenericSchema getSchema() {
        return schema;
    }

    public String getFullyQualifiedName() {
        return fullyQualifiedName;
    }

    /**
     * Queries on every call, whereas DBeaver keeps a table's indexes in its container's index
     * cache.
     */
    public List<GenericTableIndex> getIndexes(DBRProgressMonitor monitor) throws DBException {
        List<GenericTableIndex> indexes = new ArrayList<>();
        for (String index : schema.getDataSource().readNames(monitor, "SELECT name FROM pragma_index_list(?, ?)", name, schema.getName())) {
            indexes.add(new GenericTableIndex(this, index));
        }
        return indexes;
    }
}
