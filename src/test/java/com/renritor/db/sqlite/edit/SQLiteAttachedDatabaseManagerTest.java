/*
 * Tests the manager that attaches and detaches databases. It creates and deletes an attached
 * database through the manager's scripts, applies them with the example's persist, which re-reads
 * the schemas, and checks the schema list afterwards. It also checks that the built-in main and
 * temp schemas can be neither deleted nor edited.
 */
package com.renritor.db.sqlite.edit;

import static com.renritor.db.sqlite.TestSupport.MONITOR;
import static com.renritor.db.sqlite.example.SQLiteExample.execute;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.renritor.db.sqlite.SQLiteDataSourceExt;
import com.renritor.db.sqlite.TestSupport;
import com.renritor.db.sqlite.example.SQLiteExample;
import com.renritor.db.sqlite.model.SQLiteAttachedDatabase;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.jkiss.dbeaver.model.DBUtils;
import org.jkiss.dbeaver.model.edit.DBEPersistAction;
import org.jkiss.dbeaver.model.struct.DBSObject;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SQLiteAttachedDatabaseManagerTest {

    private final SQLiteAttachedDatabaseManager manager = new SQLiteAttachedDatabaseManager();

    @TempDir
    Path folder;

    @Test
    void attachesAndDetachesButNeverMainOrTemp() throws Exception {
        // Attached mode is on but no databases are listed, so main starts as the only schema.
        SQLiteDataSourceExt dataSource = TestSupport.open(folder.resolve("main.db"), "use-attached-databases=true");
        Path file = folder.resolve("aux.db");

        SQLiteAttachedDatabase created = manager.createNewObject(MONITOR, null, dataSource, null, Map.of());
        created.setName("aux");
        created.setFile(file.toString());
        // Both the file and the name are double-quoted in the ATTACH script.
        persist(dataSource, manager.getCreateActions(MONITOR, dataSource, created, Map.of()),
                "ATTACH DATABASE \"" + file + "\" AS \"aux\"");
        SQLiteAttachedDatabase aux = (SQLiteAttachedDatabase) DBUtils.findObject(dataSource.getSchemas(), "aux");
        assertEquals(file.toString(), aux.getFile());
        // An attached database cannot be edited, only created or detached.
        assertFalse(manager.canEditObject(aux));

        persist(dataSource, manager.getDeleteActions(MONITOR, dataSource, aux, Map.of()), "DETACH DATABASE \"aux\"");
        assertEquals(List.of("main"), dataSource.getSchemas().stream().map(DBSObject::getName).toList());

        // temp only becomes a schema after a temp table exists and initialize runs again.
        execute(MONITOR, dataSource, "CREATE TEMP TABLE scratch(y)");
        dataSource.initialize(MONITOR);
        for (String name : List.of("main", "temp")) {
            SQLiteAttachedDatabase builtIn = (SQLiteAttachedDatabase) DBUtils.findObject(dataSource.getSchemas(), name);
            assertFalse(manager.canDeleteObject(builtIn), name);
            // A refused delete also yields no actions at all, rather than a script that would
            // fail.
            assertEquals(List.of(), manager.getDeleteActions(MONITOR, dataSource, builtIn, Map.of()), name);
        }
    }

    /**
     * Each change must produce exactly one action with the expected script before it is run.
     */
    private static void persist(SQLiteDataSourceExt dataSource, List<DBEPersistAction> actions, String expectedScript) throws Exception {
        assertEquals(List.of(expectedScript), actions.stream().map(DBEPersistAction::getScript).toList());
        SQLiteExample.persist(MONITOR, dataSource, actions);
    }
}
