// Stand-in for the host platform's API: an object editor that saves edits as SQL.
package org.jkiss.dbeaver.model.impl.sql.edit;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.jkiss.dbeaver.DBException;
import org.jkiss.dbeaver.model.DBPDataSource;
import org.jkiss.dbeaver.model.edit.DBECommandContext;
import org.jkiss.dbeaver.model.edit.DBEPersistAction;
import org.jkiss.dbeaver.model.exec.DBCExecutionContext;
import org.jkiss.dbeaver.model.runtime.DBRProgressMonitor;
import org.jkiss.dbeaver.model.struct.DBSObject;
import org.jkiss.dbeaver.model.struct.cache.DBSObjectCache;

public abstract class SQLObjectEditor<OBJECT_TYPE extends DBSObject, CONTAINER_TYPE> {

    public long getMakerOptions(DBPDataSource dataSource) {
        return 0;
    }

    public abstract DBSObjectCache<? extends DBSObject, OBJECT_TYPE> getObjectsCache(OBJECT_TYPE object);

    public boolean canEditObject(OBJECT_TYPE object) {
        return true;
    }

    public boolean canDeleteObject(OBJECT_TYPE object) {
        return true;
    }

    /**
     * Only builds the object, whereas DBeaver's editor also adds a create command to the command
     * context.
     */
    public OBJECT_TYPE createNewObject(DBRProgressMonitor monitor, DBECommandContext context, Object container, Object copyFrom, Map<String, Object> options) throws DBException {
        return createDatabaseObject(monitor, context, container, copyFrom, options);
    }

    public List<DBEPersistAction> getCreateActions(DBRProgressMonitor monitor, DBCExecutionContext executionContext, OBJECT_TYPE object, Map<String, Object> options) throws DBException {
        List<DBEPersistAction> actions = new ArrayList<>();
        addObjectCreateActions(monitor, executionContext, actions, new ObjectCreateCommand(object), options);
        return actions;
    }

    public List<DBEPersistAction> getDeleteActions(DBRProgressMonitor monitor, DBCExecutionContext executionContext, OBJECT_TYPE object, Map<String, Object> options) throws DBException {
        List<DBEPersistAction> actions = new ArrayList<>();
        addObjectDeleteActions(monitor, executionContext, actions, new ObjectDeleteCommand(object), options);
        return actions;
    }

    protected abstract OBJECT_TYPE createDatabaseObject(DBRProgressMonitor monitor, DBECommandContext context, Object container, Object copyFrom, Map<String, Object> options) throws DBException;

    protected abstract void addObjectCreateActions(DBRProgressMonitor monitor, DBCExecutionContext executionContext, List<DBEPersistAction> actions, ObjectCreateCommand command, Map<String, Object> options) throws DBException;

    protected abstract void addObjectDeleteActions(DBRProgressMonitor monitor, DBCExecutionContext executionContext, List<DBEPersistAction> actions, ObjectDeleteCommand command, Map<String, Object> options) throws DBException;

    public class ObjectCreateCommand {

        private final OBJECT_TYPE object;

        public ObjectCreateCommand(OBJECT_TYPE object) {
            this.object = object;
        }

        public OBJECT_TYPE getObject() {
            return object;
        }
    }

    public class ObjectDeleteCommand {

        private final OBJECT_TYPE object;

        public ObjectDeleteCommand(OBJECT_TYPE object) {
            this.object = object;
        }

        public OBJECT_TYPE getObject() {
            return object;
        }
    }
}
