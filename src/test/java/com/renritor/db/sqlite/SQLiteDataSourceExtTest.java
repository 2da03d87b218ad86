/*
 * Tests the data source's connect-time setup against real files in a temporary folder. Attached
 * databases come from a names list and a paths list, paired by position, and are used only when
 * use-attached-databases is true. They show up as schemas that can be re-read after a temp table
 * appears. Extensions are loaded in list order, loading stops at the first failure, and a flag
 * turns loading off. The databases are written with TestSupport.createDatabase and opened with
 * TestSupport.open, which also initializes them.
 */
package com.renritor.db.sqlite;

import static com.renritor.db.sqlite.TestSupport.MONITOR;
import static com.renritor.db.sqlite.TestSupport.createDatabase;
import static com.renritor.db.sqlite.TestSupport.open;
import static com.renritor.db.sqlite.example.SQLiteExample.execute;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.renritor.db.sqlite.model.SQLiteAttachedDatabase;

import java.io.File;
import java.nio.file.Path;
import java.sql.SQLException;
import java.util.List;

import org.jkiss.dbeaver.DBException;
import org.jkiss.dbeaver.ext.generic.model.GenericTableBase;
import org.jkiss.dbeaver.model.exec.DBCException;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SQLiteDataSourceExtTest {

    /**
     * This is the shared library that adds REGEXP. The extension tests need it at this path.
     */
    private static final String PCRE = "/usr/lib/sqlite3/pcre.so";

    @TempDir
    Path folder;

    @Test
    void attachesDatabasesAtConnectAsSchemas() throws Exception {
        Path main = createDatabase(folder.resolve("main.db"), "CREATE TABLE m(a)");
        Path aux = createDatabase(folder.resolve("A.db"), "CREATE TABLE t(x)", "INSERT INTO t VALUES ('in aux')");
        Path arch = createDatabase(folder.resolve("B.db"));
        // Names and paths pair by position: aux with A.db and arch with B.db. The paths are joined
        // with the platform's path separator.
        SQLiteDataSourceExt dataSource = open(main, "use-attached-databases=true", "sqlite-attached-databases-names=aux,arch",
                "sqlite-attached-databased-paths=" + aux + File.pathSeparator + arch);

        // main comes first, then the attached databases in the order they were listed, each shown
        // with its file.
        assertEquals(List.of("main " + main, "aux " + aux, "arch " + arch), describeSchemas(dataSource));
        // In attached mode, the schemas are the data source's primary children.
        assertEquals(SQLiteAttachedDatabase.class, dataSource.getPrimaryChildType(MONITOR));
        GenericTableBase table = dataSource.findTable(MONITOR, null, "aux", "t");
        // The schema part of the qualified name is quoted but the table name is not.
        assertEquals("\"aux\".t", table.getFullyQualifiedName());
        assertEquals(List.of("in aux"), execute(MONITOR, dataSource, "SELECT * FROM aux.t"));

        // After a temp table is created, temp appears only once initialize re-reads the schemas.
        // It is second in the list, marked as a system schema, and has an empty file, hence the
        // two spaces before "system".
        execute(MONITOR, dataSource, "CREATE TEMP TABLE scratch(y)");
        dataSource.initialize(MONITOR);
        assertEquals(List.of("main " + main, "temp  system", "aux " + aux, "arch " + arch), describeSchemas(dataSource));
        dataSource.close();
    }

    /**
     * The cast assumes that every schema is an SQLiteAttachedDatabase, which holds in attached
     * mode.
     */
    private static List<String> describeSchemas(SQLiteDataSourceExt dataSource) {
        return dataSource.getSchemas().stream()
                .map(schema -> schema.getName() + " " + ((SQLiteAttachedDatabase) schema).getFile()
                        + (dataSource.getMetaModel().isSystemSchema(schema) ? " system" : ""))
                .toList();
    }

    @Test
    void withoutAttachedDatabasesListsTablesUnqualified() throws Exception {
        SQLiteDataSourceExt dataSource = open(createDatabase(folder.resolve("main.db"), "CREATE TABLE m(a)"),
                "sqlite-attached-databases-names=aux", "sqlite-attached-databased-paths=" + folder.resolve("A.db"));

        assertEquals(List.of(), dataSource.getSchemas());
        assertEquals(List.of("m"), dataSource.getTableContainers().getFirst().getTables(MONITOR).stream()
                .map(GenericTableBase::getFullyQualifiedName).toList());
        assertEquals(List.of("main"), execute(MONITOR, dataSource, "SELECT name FROM pragma_database_list"));
        dataSource.close();
    }

    @Test
    void attachingAnUnopenablePathFails() {
        // The path is the temporary folder itself, which SQLite cannot open as a database, so open
        // fails with a generic DBException.
        DBException error = assertThrows(DBException.class, () -> open(folder.resolve("main.db"), "use-attached-databases=true",
                "sqlite-attached-databases-names=aux", "sqlite-attached-databased-paths=" + folder));
        assertEquals("Error attaching databases", error.getMessage());
    }

    @Test
    void loadsExtensionsInOrderUnlessDisabled() throws Exception {
        Path main = folder.resolve("main.db");
        String regexp = "SELECT 'abc' REGEXP 'b.$', 'abc' REGEXP '^z'";
        // 'b.$' matches the end of "abc" and '^z' does not, giving the row "1|0".
        assertEquals(List.of("1|0"), execute(MONITOR, open(main, "sqlite-extensions=" + PCRE), regexp));

        // sqlite-native-extensions=False stops the listed extension from being loaded, so REGEXP
        // is unknown.
        SQLiteDataSourceExt disabled = open(main, "sqlite-extensions=" + PCRE, "sqlite-native-extensions=False");
        SQLException error = assertThrows(SQLException.class, () -> execute(MONITOR, disabled, regexp));
        assertTrue(error.getMessage().contains("no such function: REGEXP"), error.getMessage());
    }

    @Test
    void aFailingExtensionStopsTheOnesAfterIt() throws Exception {
        Path main = folder.resolve("main.db");
        String missing = folder.resolve("missing.so").toString();
        // Both orders are tried with a missing file. The extension before the failure stays
        // loaded, and the one after it is never tried.
        for (List<String> extensions : List.of(List.of(PCRE, missing), List.of(missing, PCRE))) {
            SQLiteDataSourceExt dataSource = new SQLiteDataSourceProviderExt().openDataSource(MONITOR,
                    TestSupport.container(main, List.of(), "sqlite-extensions=" + String.join(File.pathSeparator, extensions)));
            // Opening succeeds. The extensions are loaded by initialize, which is where the error
            // surfaces.
            DBCException error = assertThrows(DBCException.class, () -> dataSource.initialize(MONITOR));
            assertEquals("Error while loading extension '" + missing + "'", error.getMessage());
            boolean pcreLoaded = extensions.getFirst().equals(PCRE);
            assertEquals(pcreLoaded, isRegexpDefined(dataSource), String.valueOf(extensions));
        }
    }

    /**
     * Any failure of the probe query counts as REGEXP being undefined.
     */
    private static boolean isRegexpDefined(SQLiteDataSourceExt dataSource) {
        try {
            execute(MONITOR, dataSource, "SELECT 'a' REGEXP 'a'");
            return true;
        } catch (Exception e) {
            return false;
        }
    }
}
