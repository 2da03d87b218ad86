/*
 * Represents one SQLite attached database as a generic schema whose tables are SQLiteTable
 * objects. It adds the attachment's sequence and file path as properties; name and file can change
 * later, the sequence cannot.
 */
package com.renritor.db.sqlite.model;

import org.jkiss.dbeaver.DBException;
import org.jkiss.dbeaver.ext.generic.model.GenericCatalog;
import org.jkiss.dbeaver.ext.generic.model.GenericDataSource;
import org.jkiss.dbeaver.ext.generic.model.GenericSchema;
import org.jkiss.dbeaver.ext.sqlite.model.SQLiteTable;
import org.jkiss.dbeaver.model.meta.Property;
import org.jkiss.dbeaver.model.runtime.DBRProgressMonitor;
import org.jkiss.dbeaver.model.struct.DBSEntity;

public class SQLiteAttachedDatabase extends GenericSchema {

    private final int sequence;
    /**
     * Kept apart from the superclass name. getName returns this field, so setName changes both
     * what is shown and what the attach statement uses.
     */
    private String name;
    private String file;

    public SQLiteAttachedDatabase(GenericDataSource dataSource, GenericCatalog catalog,
                                  String name,
                                  int sequence, String file) {
        super(dataSource, catalog, name);
        this.name = name;
        this.sequence = sequence;
        this.file = file;
    }


    @Override
    @Property(viewable = true, order = 1)
    public String getName() {
       return name;
    }

    /**
     * Hidden from view, but still ordered between name and file.
     */
    @Property(viewable = false, order = 5)
    public int getSequence() {
        return sequence;
    }

    @Property(viewable = true, order = 6)
    public String getFile() {
        return file;
    }

    public void setFile(String file) {
        this.file = file;
    }

    public void setName(String name) {
        this.name = name;
    }

    @Override
    public Class<? extends DBSEntity> getPrimaryChildType(DBRProgressMonitor monitor) throws DBException {
        return SQLiteTable.class;
    }
}
