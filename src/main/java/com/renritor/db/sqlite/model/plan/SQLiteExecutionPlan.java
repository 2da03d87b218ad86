/*
 * Runs EXPLAIN QUERY PLAN over a JDBC session and turns its rows into a tree of SQLitePlanNode
 * objects. explain executes the query and calls readPlan, which builds the nodes, the raw text and
 * the list of nodes with LEFT-JOIN-marked index names. resolveUnknownIndexes then matches those
 * names against metadata, so readPlan must run first. Callers get either the top-level nodes or a
 * display tree with one synthetic root.
 */
package com.renritor.db.sqlite.model.plan;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.jkiss.dbeaver.DBException;
import org.jkiss.dbeaver.Log;
import org.jkiss.dbeaver.ext.generic.model.GenericDataSource;
import org.jkiss.dbeaver.ext.generic.model.GenericSchema;
import org.jkiss.dbeaver.ext.generic.model.GenericTableBase;
import org.jkiss.dbeaver.ext.generic.model.GenericTableIndex;
import org.jkiss.dbeaver.model.exec.DBCException;
import org.jkiss.dbeaver.model.exec.DBCSession;
import org.jkiss.dbeaver.model.exec.jdbc.JDBCResultSet;
import org.jkiss.dbeaver.model.exec.jdbc.JDBCSession;
import org.jkiss.dbeaver.model.exec.jdbc.JDBCStatement;
import org.jkiss.dbeaver.model.exec.plan.DBCPlanSourceFormat;
import org.jkiss.dbeaver.model.impl.plan.AbstractExecutionPlan;
import org.jkiss.dbeaver.model.runtime.DBRProgressMonitor;
import org.jkiss.dbeaver.model.sql.SQLDialect;
import org.jkiss.utils.CommonUtils;

/**
 * SQLite execution plan.
 */
public class SQLiteExecutionPlan extends AbstractExecutionPlan {
    private static final Log log = Log.getLog(SQLiteExecutionPlan.class);

    private final String query;
    private final SQLDialect dialect;
    private final GenericDataSource dataSource;
    private final List<SQLitePlanNode> nodes = new ArrayList<>();
    /**
     * Refilled on every readPlan call.
     */
    private final List<SQLitePlanNode> unknownIndexes = new ArrayList<>();
    /**
     * Same as nodes when there is at most one top-level node; otherwise a single copied root above
     * them.
     */
    private List<SQLitePlanNode> graphNodes = List.of();
    private String source = "";

    public SQLiteExecutionPlan(String query) {
        // Without a data source the dialect is null too, and resolveUnknownIndexes does nothing,
        // so index names stay as text.
        this(query, null, null);
    }

    public SQLiteExecutionPlan(String query, GenericDataSource dataSource) {
        this(query, dataSource.getSQLDialect(), dataSource);
    }

    private SQLiteExecutionPlan(String query, SQLDialect dialect, GenericDataSource dataSource) {
        this.query = query;
        this.dialect = dialect;
        this.dataSource = dataSource;
    }

    @Override
    public String getQueryString() {
        return query;
    }

    @Override
    public String getPlanQueryString() {
        return "EXPLAIN QUERY PLAN " + query;
    }

    public DBCPlanSourceFormat getPlanSourceDataFormat() {
        return DBCPlanSourceFormat.TEXT;
    }

    @Override
    public String getPlanSourceData() {
        return source;
    }

    @Override
    public List<SQLitePlanNode> getPlanNodes(Map<String, Object> options) {
        // A keepOriginal option equal to Boolean.TRUE returns the uncopied nodes; anything else
        // returns the display view. options must be non-null.
        return Boolean.TRUE.equals(options.get("keepOriginal")) ? nodes : graphNodes;
    }

    public void explain(DBCSession session) throws DBCException {
        try (JDBCStatement statement = ((JDBCSession) session).createStatement();
             JDBCResultSet result = statement.executeQuery(getPlanQueryString())) {
            readPlan(result);
        } catch (SQLException e) {
            throw new DBCException(e, session.getExecutionContext());
        }
        // Runs after the result set and statement are closed.
        resolveUnknownIndexes(session.getProgressMonitor());
    }

    void readPlan(ResultSet result) throws SQLException {
        Map<Integer, SQLitePlanNode> allNodes = new LinkedHashMap<>();
        SQLitePlanTableResolver tables = new SQLitePlanTableResolver(query, dialect);
        StringBuilder text = new StringBuilder();
        unknownIndexes.clear();
        while (result.next()) {
            // Columns 1, 2 and 4 carry the id, parent id and detail; column 3 is not read.
            int id = result.getInt(1);
            int parentId = result.getInt(2);
            String detail = CommonUtils.notEmpty(result.getString(4));
            SQLitePlanNodeDetails details = new SQLitePlanNodeDetails(detail, tables.getAliases());
            SQLitePlanNode node = new SQLitePlanNode(id, parentId, details, tables.getTable(details.getAlias()), dataSource);
            // LinkedHashMap keeps row order; a repeated id leaves only its last row in the tree.
            allNodes.put(id, node);
            if (details.getAmbiguousIndexName() != null) {
                unknownIndexes.add(node);
            }
            text.append(id).append('\t').append(parentId).append('\t').append(detail).append('\n');
        }

        nodes.clear();
        for (SQLitePlanNode node : allNodes.values()) {
            SQLitePlanNode parent = allNodes.get(node.getParentId());
            // A parent id with no matching row, or a self-reference, makes a top-level node. For
            // rows (2, 0, SCAN t) and (5, 2, SEARCH u), node 2 is top-level and node 5 becomes its
            // child.
            if (parent == null || parent == node) {
                nodes.add(node);
            } else {
                node.setParent(parent);
            }
        }
        // createPlanRoot copies the nodes, so this view freezes their current index state. It is
        // rebuilt after resolution.
        graphNodes = nodes.size() > 1 ? List.of(SQLitePlanNode.createPlanRoot(nodes)) : nodes;
        source = text.toString();
    }

    void resolveUnknownIndexes(DBRProgressMonitor monitor) {
        if (dataSource == null || unknownIndexes.isEmpty() || monitor.isCanceled()) {
            return;
        }
        try {
            List<GenericTableIndex> expandedSourceIndexes = null;
            for (SQLitePlanNode node : unknownIndexes) {
                if (monitor.isCanceled()) {
                    return;
                }
                Object table = node.getTable(monitor);
                // A node whose table is found is matched only against that table's indexes.
                if (table instanceof GenericTableBase tableBase) {
                    node.resolveUnknownIndex(CommonUtils.safeCollection(tableBase.getIndexes(monitor)));
                    continue;
                }
                // Otherwise the indexes of every schema are gathered once and reused for the
                // remaining nodes. When there are no schemas, the data source's own indexes are
                // used.
                if (expandedSourceIndexes == null) {
                    expandedSourceIndexes = new ArrayList<>();
                    if (CommonUtils.isEmpty(dataSource.getSchemas())) {
                        expandedSourceIndexes.addAll(CommonUtils.safeCollection(dataSource.getIndexes(monitor)));
                    } else {
                        for (GenericSchema schema : dataSource.getSchemas()) {
                            expandedSourceIndexes.addAll(CommonUtils.safeCollection(schema.getIndexes(monitor)));
                        }
                    }
                }
                if (!monitor.isCanceled()) {
                    node.resolveUnknownIndex(expandedSourceIndexes);
                }
            }
            if (!monitor.isCanceled()) {
                // Rebuilt so the display copies carry the newly resolved indexes. Cancellation
                // skips this and keeps the earlier copies.
                graphNodes = nodes.size() > 1 ? List.of(SQLitePlanNode.createPlanRoot(nodes)) : nodes;
            }
        } catch (DBException e) {
            // A metadata failure is only logged, leaving unresolved names and the earlier display
            // view.
            log.debug("Could not resolve ambiguous SQLite plan indexes", e);
        }
    }
}
