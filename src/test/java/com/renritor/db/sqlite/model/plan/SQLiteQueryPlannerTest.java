/*
 * Tests planning through the data source's real planner on a main file with an attached aux file.
 * It checks the parsed fields of each plan node, that plan nodes are tied to the real table and
 * index objects, including an index found only by name on a LEFT JOIN scan, and that planning
 * fails with a DBCException for an unknown table. The plan helper opens a util session, plans the
 * query and returns the default, nested view of the nodes.
 */
package com.renritor.db.sqlite.model.plan;

import static com.renritor.db.sqlite.TestSupport.MONITOR;
import static com.renritor.db.sqlite.TestSupport.createDatabase;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.renritor.db.sqlite.SQLiteDataSourceExt;
import com.renritor.db.sqlite.TestSupport;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.jkiss.dbeaver.ext.generic.model.GenericTableIndex;
import org.jkiss.dbeaver.model.DBUtils;
import org.jkiss.dbeaver.model.exec.DBCException;
import org.jkiss.dbeaver.model.exec.DBCSession;
import org.jkiss.dbeaver.model.exec.plan.DBCQueryPlannerConfiguration;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SQLiteQueryPlannerTest {

    @TempDir
    Path folder;

    /**
     * Plans the query as the example does and gives the nodes of the default view.
     */
    private static List<SQLitePlanNode> plan(SQLiteDataSourceExt dataSource, String query) throws Exception {
        // The session only needs to live while planning runs; the returned nodes are used after it
        // closes.
        try (DBCSession session = DBUtils.openUtilSession(MONITOR, dataSource, "Explain")) {
            return ((SQLiteExecutionPlan) dataSource.getMetaModel().getQueryPlanner(dataSource)
                    .planQueryExecution(session, query, new DBCQueryPlannerConfiguration())).getPlanNodes(Map.of());
        }
    }

    @Test
    void explainsWithRealTableAndIndexNames() throws Exception {
        Path main = createDatabase(folder.resolve("main.db"), "CREATE TABLE t1(id INTEGER PRIMARY KEY, x)", "CREATE INDEX i1 ON t1(x)");
        Path aux = createDatabase(folder.resolve("aux.db"), "CREATE TABLE t2(id INTEGER PRIMARY KEY, y, z)", "CREATE INDEX i2 ON t2(y)");
        SQLiteDataSourceExt dataSource = TestSupport.open(main, "use-attached-databases=true",
                "sqlite-attached-databases-names=aux", "sqlite-attached-databased-paths=" + aux);

        // t1 is aliased a in main, and t2 is aliased b in the attached aux database.
        SQLitePlanNode root = plan(dataSource, "SELECT * FROM t1 a LEFT JOIN aux.t2 b ON a.id = b.id WHERE a.x = 'q' ORDER BY b.y").getFirst();
        assertEquals("QUERY PLAN", root.getNodeType());
        List<SQLitePlanNode> nodes = root.getNested();
        // Each line is type, node name, alias, access method, condition and kind, with null fields
        // shown as "null", as in the ORDER BY node.
        assertEquals(List.of("SEARCH t1 a COVERING INDEX x=? INDEX_SCAN", "SEARCH aux.t2 b INTEGER PRIMARY KEY rowid=? INDEX_SCAN",
                "ORDER BY null null TEMP B-TREE null SORT"), nodes.stream().map(SQLiteQueryPlannerTest::describe).toList());
        // With a monitor, the index name on the node resolves to the index object of the right
        // table.
        GenericTableIndex i1 = (GenericTableIndex) nodes.getFirst().getIndex(MONITOR);
        assertEquals(List.of("i1", "t1"), List.of(i1.getName(), i1.getTable().getName()));

        SQLitePlanNode scan = plan(dataSource, "SELECT t2.y FROM t1 LEFT JOIN t2 ON 1").getFirst().getNested().get(1);
        assertEquals("SCAN t2 USING COVERING INDEX i2 LEFT-JOIN", scan.getNodeDescription());
        // Called without a monitor, getIndex gives the name that planning already stripped of "
        // LEFT-JOIN". With a monitor it gives the index object, found in aux where t2 lives.
        assertEquals("i2", scan.getIndex(null), "resolved while planning");
        GenericTableIndex i2 = (GenericTableIndex) scan.getIndex(MONITOR);
        assertEquals(List.of("i2", "aux"), List.of(i2.getName(), i2.getTable().getSchema().getName()));

        // For this query, the first node is named by the alias a and no table name is resolved for
        // it.
        SQLitePlanNode unparsed = plan(dataSource, "SELECT * FROM t1 a WHERE x GLOB 'q*'").getFirst();
        assertEquals("a", unparsed.getNodeName());
        assertNull(unparsed.getTableName());

        assertThrows(DBCException.class, () -> plan(dataSource, "SELECT * FROM missing"));
    }

    /**
     * Null fields are joined as the text "null".
     */
    private static String describe(SQLitePlanNode node) {
        return String.join(" ", node.getNodeType(), node.getNodeName(), node.getAlias(), node.getAccessMethod(),
                node.getNodeCondition(), node.getNodeKind().name());
    }
}
