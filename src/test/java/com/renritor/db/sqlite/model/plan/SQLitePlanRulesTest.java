/*
 * Tests the plan parsing rules without a full planner. It covers how one EXPLAIN QUERY PLAN detail
 * line is split into type, alias, access method, index, condition and node kind. It also covers
 * how table names and aliases are resolved from the query text, how an index named with a
 * LEFT-JOIN suffix is matched to one candidate index, and how raw plan rows are nested under their
 * parents.
 */
package com.renritor.db.sqlite.model.plan;

import static com.renritor.db.sqlite.TestSupport.MONITOR;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.renritor.db.sqlite.model.plan.SQLitePlanTableResolver.TableReference;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jkiss.dbeaver.ext.generic.model.GenericSchema;
import org.jkiss.dbeaver.ext.generic.model.GenericTableIndex;
import org.jkiss.dbeaver.ext.sqlite.model.SQLiteTable;
import org.jkiss.dbeaver.model.exec.plan.DBCPlanNodeKind;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

class SQLitePlanRulesTest {

    /**
     * The columns are: detail, a known alias, then the expected type, alias, access method, index,
     * condition and kind. Empty cells arrive as null. The second row shows that an alias
     * containing a space is split off only because it is among the known aliases. The fourth shows
     * that without a table list, " LEFT-JOIN" stays part of the index name.
     */
    @ParameterizedTest
    @CsvSource(delimiter = '|', value = {
        "SCAN CONSTANT ROW||SCAN CONSTANT ROW|||||RESULT",
        "SCAN my table USING INDEX ix|my table|SCAN|my table|INDEX|ix||INDEX_SCAN",
        "SCAN t LEFT-JOIN||SCAN|t||||TABLE_SCAN",
        "SEARCH t USING INDEX i LEFT-JOIN||SEARCH|t|INDEX|i LEFT-JOIN||INDEX_SCAN",
        "SEARCH t USING INDEX i (f(x)=?)||SEARCH|t|INDEX|i|f(x)=?|INDEX_SCAN",
        "SCAN v VIRTUAL TABLE INDEX 0:||SCAN|v|VIRTUAL TABLE INDEX 0:|||INDEX_SCAN",
        "USE TEMP B-TREE FOR GROUP BY||GROUP BY||TEMP B-TREE|||GROUP",
        "USE TEMP B-TREE FOR DISTINCT||DISTINCT||TEMP B-TREE|||AGGREGATE",
        "MATERIALIZE s||MATERIALIZE|s||||MATERIALIZE",
        "CO-ROUTINE s||CO-ROUTINE|s||||DEFAULT",
        "BLOOM FILTER ON t (x=?)||BLOOM FILTER|||||FILTER",
        "MERGE (UNION)||MERGE (UNION)|||||MERGE",
        "COMPOUND QUERY||COMPOUND QUERY|||||UNION",
    })
    void parsesPlanDetails(String detail, String alias, String type, String parsedAlias, String accessMethod, String index,
            String condition, DBCPlanNodeKind kind) {
        // A missing known alias becomes an empty set.
        SQLitePlanNodeDetails details = new SQLitePlanNodeDetails(detail, alias == null ? Set.of() : Set.of(alias));
        // Arrays.asList is used because several expected values are null, which List.of would
        // reject.
        assertEquals(Arrays.asList(type, parsedAlias, accessMethod, index, condition, kind), Arrays.asList(details.getType(),
                details.getAlias(), details.getAccessMethod(), details.getIndexName(), details.getCondition(), details.getKind()));
    }

    @Test
    void resolvesAliasesButNotDerivedOrAmbiguousNames() {
        // The query mixes an alias with INDEXED BY, a schema-qualified table, a bracket-quoted
        // name with NOT INDEXED, a CTE, a subquery alias, and one table name in two schemas.
        SQLitePlanTableResolver tables = new SQLitePlanTableResolver("WITH c AS (SELECT 1) SELECT * FROM t1 AS a INDEXED BY i1, "
                + "aux.t2, [My T] NOT INDEXED, c, (SELECT * FROM t3) t3, main.t4, aux.t4", null);
        // Lookup ignores case, so "A" finds alias a. The third field is the table text as written,
        // here "t1" and for t2 "aux.t2".
        assertEquals(new TableReference(null, "t1", "t1"), tables.getTable("A"));
        assertEquals(new TableReference("aux", "t2", "aux.t2"), tables.getTable("t2"));
        assertEquals(tables.getTable("t2"), tables.getTable("aux.t2"));
        assertEquals("My T", tables.getTable("my t").name());
        // A CTE, a subquery alias and a name found in two schemas all resolve to null. The
        // qualified aux.t4 still resolves.
        assertNull(tables.getTable("c"), "a CTE");
        assertNull(tables.getTable("t3"), "a subquery alias");
        assertNull(tables.getTable("t4"), "two tables");
        assertEquals("aux", tables.getTable("aux.t4").schema());
    }

    @Test
    void leftJoinIndexResolvesOnlyToOneMatch() throws Exception {
        // In-memory schemas and tables are built so that the same index name i2 exists on main.t2,
        // aux.t2 and main.t3.
        GenericSchema main = new GenericSchema(null, null, "main");
        GenericSchema aux = new GenericSchema(null, null, "aux");
        GenericTableIndex onMain = new GenericTableIndex(new SQLiteTable(main, "t2", "t2"), "i2");
        GenericTableIndex onAux = new GenericTableIndex(new SQLiteTable(aux, "t2", "t2"), "i2");
        GenericTableIndex onT3 = new GenericTableIndex(new SQLiteTable(main, "t3", "t3"), "i2");
        // "t3" and "aux.t2" each match exactly one candidate index, which is then used. "t2"
        // matches both main.t2 and aux.t2, and "x" matches none, so both keep the raw text "i2
        // LEFT-JOIN". Each entry is checked on its own, so the map's order does not matter.
        Map<String, Object> expected = Map.of("t3", onT3, "aux.t2", onAux, "t2", "i2 LEFT-JOIN", "x", "i2 LEFT-JOIN");
        for (Map.Entry<String, Object> source : expected.entrySet()) {
            SQLitePlanNode node = new SQLitePlanNode(1, 0,
                    new SQLitePlanNodeDetails("SCAN " + source.getKey() + " USING COVERING INDEX i2 LEFT-JOIN"), null, null);
            // The candidate indexes are handed in directly, so getIndex with a monitor returns
            // whatever this step settled on.
            node.resolveUnknownIndex(List.of(onMain, onAux, onT3));
            assertEquals(source.getValue(), node.getIndex(MONITOR), source.getKey());
        }
    }

    @Test
    void readPlanNestsRowsUnderTheirParents() throws Exception {
        // The VALUES rows imitate EXPLAIN QUERY PLAN output as id, parent, an unused column and
        // detail. They include a repeated id 5, a row whose parent is itself (7), a parent that
        // does not exist (9 under 4), and a null detail.
        SQLiteExecutionPlan plan = new SQLiteExecutionPlan("SELECT 1");
        try (Connection connection = DriverManager.getConnection("jdbc:sqlite::memory:");
             ResultSet rows = connection.createStatement().executeQuery("VALUES (2, 0, 0, 'CO-ROUTINE s'), (5, 2, 0, 'SCAN t1'), "
                     + "(5, 2, 0, 'SCAN t4'), (7, 7, 0, 'SCAN t2'), (9, 4, 0, NULL)")) {
            plan.readPlan(rows);
        }
        List<SQLitePlanNode> original = plan.getPlanNodes(Map.of("keepOriginal", true));
        // In the keepOriginal view, rows whose parent is not an earlier node (7 and 9) stay at the
        // top level beside 2.
        assertEquals(List.of(2, 7, 9), original.stream().map(SQLitePlanNode::getId).toList());
        // Of the two rows with id 5, only the later "SCAN t4" is nested under 2.
        assertEquals(List.of("SCAN t4"), original.getFirst().getNested().stream().map(SQLitePlanNode::getNodeDescription).toList());
        // The default view puts the same top-level nodes under one root node.
        SQLitePlanNode root = plan.getPlanNodes(Map.of()).getFirst();
        assertEquals(List.of(2, 7, 9), root.getNested().stream().map(SQLitePlanNode::getId).toList());
        // The source data keeps each row's id, parent and detail, tab-separated, in row order. The
        // null detail is written as an empty field and the unused column is dropped.
        assertEquals("2\t0\tCO-ROUTINE s\n5\t2\tSCAN t1\n5\t2\tSCAN t4\n7\t7\tSCAN t2\n9\t4\t\n", plan.getPlanSourceData());
    }
}
