/*
 * Turns creating and deleting SQLite attached databases into ATTACH DATABASE and DETACH DATABASE
 * statements for the object editor. createDatabaseObject builds a placeholder attachment, and
 * addObjectCreateActions formats the attach statement from its file and name.
 * addObjectDeleteActions and canDeleteObject both exclude the main and temp schemas, and
 * canEditObject turns editing off.
 */
package com.renritor.db.sqlite.edit;

import com.renritor.db.sqlite.SQLiteConstants;
import com.renritor.db.sqlite.model.SQLiteAttachedDatabase;

import java.util.List;
import java.util.Map;

import org.jkiss.dbeaver.DBException;
import org.jkiss.dbeaver.ext.generic.model.GenericDataSource;
import org.jkiss.dbeaver.ext.sqlite.model.SQLiteDataSource;
import org.jkiss.dbeaver.model.DBPDataSource;
import org.jkiss.dbeaver.model.DBUtils;
import org.jkiss.dbeaver.model.edit.DBECommandContext;
import org.jkiss.dbeaver.model.edit.DBEPersistAction;
import org.jkiss.dbeaver.model.exec.DBCExecutionContext;
import org.jkiss.dbeaver.model.impl.edit.SQLDatabasePersistAction;
import org.jkiss.dbeaver.model.impl.sql.edit.SQLObjectEditor;
import org.jkiss.dbeaver.model.runtime.DBRProgressMonitor;
import org.jkiss.dbeaver.model.struct.DBSObject;
import org.jkiss.dbeaver.model.struct.cache.DBSObjectCache;

public class SQLiteAttachedDatabaseManager extends SQLObjectEditor<SQLiteAttachedDatabase, SQLiteDataSource> {

    /**
     * The attach template takes the quoted file first, then the quoted schema name.
     */
    private static final String SQL_ATTACH_DATABASE = "ATTACH DATABASE %s AS %s";
    private static final String SQL_DETACH_DATABASE = "DETACH DATABASE %s";

    @Override
    public long getMakerOptions(DBPDataSource dataSource) {
        return 1L;
    }

    @Override
    public DBSObjectCache<? extends DBSObject, SQLiteAttachedDatabase> getObjectsCache(SQLiteAttachedDatabase object)
    {
        return null;
    }

    @Override
    protected SQLiteAttachedDatabase createDatabaseObject(
            DBRProgressMonitor monitor,
            DBECommandContext context,
            Object container,
            Object copyFrom,
            Map<String, Object> options) throws DBException {
        // A new attachment starts as TMP with sequence -1, no catalog and an empty file. The
        // create action reads whatever getName and getFile hold when it runs.
        return new SQLiteAttachedDatabase(
                (GenericDataSource)container, null,
                "TMP", -1,
                "");
    }

    protected void addObjectCreateActions(
            DBRProgressMonitor monitor,
            DBCExecutionContext executionContext,
            List<DBEPersistAction> actions,
            ObjectCreateCommand command,
            Map<String, Object> options) throws DBException {
        SQLiteAttachedDatabase object = command.getObject();
        // For an attachment named aux, this yields ATTACH DATABASE, the file quoted by the
        // identifier rule, AS, and aux quoted the same way.
        actions.add(new SQLDatabasePersistAction(
                "Attach Database", String.format(
                            SQL_ATTACH_DATABASE,
                            DBUtils.getQuotedIdentifier(
                                    object.getDataSource(),
                                    object.getFile()),
                            DBUtils.getQuotedIdentifier(
                                    object.getDataSource(),
                                    object.getName()))));
    }


    protected void addObjectDeleteActions(
            DBRProgressMonitor monitor,
            DBCExecutionContext executionContext,
            List<DBEPersistAction> actions,
            ObjectDeleteCommand command,
            Map<String, Object> options) throws DBException {
        SQLiteAttachedDatabase object = command.getObject();
        // SQLite cannot detach main or temp, so for those names no action is added and deleting
        // produces no SQL. getName must be non-null here.
        if (object.getName().equals(SQLiteConstants.MAIN_SCHEMA) ||
            object.getName().equals(SQLiteConstants.TEMP_SCHEMA))
            return;
        actions.add(new SQLDatabasePersistAction(
                "Detach Database",
                String.format(SQL_DETACH_DATABASE, DBUtils.getQuotedIdentifier(object))));
    }

    @Override
    public boolean canDeleteObject(SQLiteAttachedDatabase object) {
        // Applies the same main and temp exclusion as addObjectDeleteActions, and holds only when
        // the inherited check also allows deletion.
        return super.canDeleteObject(object) && !SQLiteConstants.TEMP_SCHEMA.equals(object.getName()) && !SQLiteConstants.MAIN_SCHEMA.equals(object.getName());
    }

    @Override
    public boolean canEditObject(SQLiteAttachedDatabase object) {
        // Existing attachments are never editable, so this editor produces SQL only for attaching
        // and detaching.
        return false;
    }
}
