// Stand-in for the host platform's API: a schema, that is an attached SQLite database.
package org.jkiss.dbeaver.ext.generic.model;

import java.util.ArrayList;
import java.util.List;

import org.jkiss.dbeaver.DBException;
import org.jkiss.dbeaver.model.runtime.DBRProgressMonitor;
import org.jkiss.dbeaver.model.struct.DBSEntity;

public class GenericSchema implements GenericStructContainer {

    private final GenericDataSource dataSource;
    private final String name;

    /**
     * Drops the catalog, whereas DBeaver's GenericSchema keeps it as its parent.
     */
    public GenericSchema(GenericDataSource dataSource, GenericCatalog catalog, String name) {
        this.dataSource = dataSource;
        this.name = name;
    }

    @Override
    public String getName() {
        return name;
    }

    public GenericDataSource getDataSource() {
        return dataSource;
    }

    /**
     * Reads afresh on every call, whereas DBeaver's GenericSchema caches its tables.
     */
    public List<GenericTableBase> getTables(DBRProgressMonitor monitor) throws DBException {
        List<GenericTableBase> tables = new ArrayList<>();
        for (String table : dataSource.readNames(monitor,
                "SELECT name FROM pragma_table_list WHERE schema = ? AND type = 'table' AND name NOT LIKE 'sqlite!_%' ESCAPE '!'", getName())) {
            tables.add(dataSource.getMetaModel().createTableImpl(this, table));
        }
        return tables;
    }

    public List<GenericTableIndex> getIndexes(DBRProgressMonitor monitor) throws DBException {
        List<GenericTableIndex> indexes = new ArrayList<>();
        for (GenericTableBase table : getTables(monitor)) {
            indexes.addAll(table.getIndexes(monitor));
        }
        return indexes;
    }

    public Class<? extends DBSEntity> getPrimaryChildType(DBRProgressMonitor monitor) throws DBException {
        return GenericTableBase.class;
    }
}
