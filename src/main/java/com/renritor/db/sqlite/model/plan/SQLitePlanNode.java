/*
 * Holds one row of a SQLite query plan, linked to its parent and children. It carries the parsed
 * details and, when known, the referenced table and a matched index. getTable and getIndex look
 * these up in data-source metadata when given a monitor, and otherwise fall back to plain names.
 * resolveUnknownIndex settles LEFT-JOIN-marked index names, and createPlanRoot deep-copies
 * top-level trees under a synthetic QUERY PLAN root.
 */
package com.renritor.db.sqlite.model.plan;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.jkiss.dbeaver.DBException;
import org.jkiss.dbeaver.ext.generic.model.GenericDataSource;
import org.jkiss.dbeaver.ext.generic.model.GenericTableBase;
import org.jkiss.dbeaver.ext.generic.model.GenericTableIndex;
import org.jkiss.dbeaver.model.DBUtils;
import org.jkiss.dbeaver.model.exec.plan.DBCPlanNodeKind;
import org.jkiss.dbeaver.model.impl.plan.AbstractExecutionPlanNode;
import org.jkiss.dbeaver.model.meta.Property;
import org.jkiss.dbeaver.model.runtime.DBRProgressMonitor;
import org.jkiss.utils.CommonUtils;

/**
 * SQLite execution plan node
 */
public class SQLitePlanNode extends AbstractExecutionPlanNode {

    private final int id;
    private final int parentId;
    private final SQLitePlanNodeDetails details;
    private final SQLitePlanTableResolver.TableReference table;
    private final GenericDataSource dataSource;
    private final List<SQLitePlanNode> nested = new ArrayList<>();
    private SQLitePlanNode parent;
    /**
     * Set only by resolveUnknownIndex or by copying. Once set, it takes priority for the table,
     * node name and index.
     */
    private GenericTableIndex resolvedIndex;
    /**
     * Set when several indexes match equally, so getIndex shows the raw name rather than picking
     * one.
     */
    private boolean ambiguousIndexMetadata;

    SQLitePlanNode(int id, int parentId, SQLitePlanNodeDetails details, SQLitePlanTableResolver.TableReference table,
            GenericDataSource dataSource) {
        this.id = id;
        this.parentId = parentId;
        this.details = details;
        this.table = table;
        this.dataSource = dataSource;
    }

    @Property(viewable = true, order = 0)
    public Integer getId() {
        // Negative ids, like the synthetic root's -1, show as empty.
        return id < 0 ? null : id;
    }

    @Property(order = 1)
    public int getParentId() {
        return parentId;
    }

    @Override
    public String getNodeName() {
        // Prefers the table reference parsed from the query, then the resolved index's table, then
        // the alias.
        return table != null ? table.displayName()
                : resolvedIndex != null ? resolvedIndex.getTable().getName() : details.getAlias();
    }

    public String getTableName() {
        return table != null ? table.displayName() : resolvedIndex == null ? null : resolvedIndex.getTable().getName();
    }

    @Property(viewable = true, order = 4, supportsPreview = true)
    public Object getTable(DBRProgressMonitor monitor) throws DBException {
        if (resolvedIndex != null) {
            return resolvedIndex.getTable();
        }
        if (monitor != null && dataSource != null && table != null) {
            // Looks up the table by the schema and name taken from the query. If none is found,
            // the node name string is returned.
            GenericTableBase object = dataSource.findTable(monitor, null, table.schema(), table.name());
            if (object != null) {
                return object;
            }
        }
        return getNodeName();
    }

    @Property(viewable = true, order = 5)
    public String getAlias() {
        return details.getAlias();
    }

    @Property(viewable = true, order = 6)
    public String getAccessMethod() {
        return details.getAccessMethod();
    }

    @Property(viewable = true, order = 7, supportsPreview = true)
    public Object getIndex(DBRProgressMonitor monitor) throws DBException {
        if (resolvedIndex != null) {
            // Without a monitor, only the name is returned.
            return monitor == null ? resolvedIndex.getName() : resolvedIndex;
        }
        if (ambiguousIndexMetadata) {
            return details.getAmbiguousIndexName();
        }
        String name = details.getIndexName();
        // With no name, no monitor or no table found in metadata, the parsed name is shown.
        if (name == null || monitor == null || !(getTable(monitor) instanceof GenericTableBase object)) {
            return name;
        }
        Collection<? extends GenericTableIndex> indexes = CommonUtils.safeCollection(object.getIndexes(monitor));
        if (details.getAmbiguousIndexName() != null) {
            // This can change the node, setting resolvedIndex or the ambiguity flag for later
            // calls.
            resolveUnknownIndex(indexes);
            return resolvedIndex == null ? details.getAmbiguousIndexName() : resolvedIndex;
        }
        Object index = DBUtils.findObject(indexes, name);
        return index == null ? name : index;
    }

    /**
     * Resolves an index name marked with a LEFT-JOIN suffix, but only when the metadata
     * contains exactly one matching index.
     */
    void resolveUnknownIndex(Collection<? extends GenericTableIndex> indexes) {
        String name = details.getAmbiguousIndexName();
        String alias = details.getAlias();
        if (name == null || alias == null || !name.endsWith(" LEFT-JOIN")) {
            return;
        }
        String full = SQLitePlanTableResolver.normalizeIdentifier(name);
        // Drops the last 10 characters, the length of the " LEFT-JOIN" suffix checked above, so an
        // index named with or without the marker matches.
        String withoutMarker = full.substring(0, full.length() - 10);
        List<? extends GenericTableIndex> candidates = indexes.stream()
                .filter(index -> {
                    String actual = SQLitePlanTableResolver.normalizeIdentifier(index.getName());
                    return actual.equals(full) || actual.equals(withoutMarker);
                })
                .toList();
        List<? extends GenericTableIndex> sourceCandidates = candidates.stream()
                .filter(index -> matchesIndexTable(index, alias))
                .toList();
        // Indexes on the alias's own table win; the full candidate list is used only when none of
        // them match.
        List<? extends GenericTableIndex> matches = sourceCandidates.isEmpty() ? candidates : sourceCandidates;
        // For idx_a LEFT-JOIN with alias t and indexes idx_a on t and on u, one source candidate
        // remains and is chosen. With alias x, both remain and the node is flagged ambiguous. With
        // no match, the node is left unchanged.
        if (matches.size() == 1) {
            resolvedIndex = matches.getFirst();
        } else if (!matches.isEmpty()) {
            // Never display an arbitrary owner for silently ambiguous database metadata.
            ambiguousIndexMetadata = true;
        }
    }

    private static boolean matchesIndexTable(GenericTableIndex index, String alias) {
        GenericTableBase table = index.getTable();
        String source = SQLitePlanTableResolver.normalizeIdentifier(alias);
        String name = SQLitePlanTableResolver.normalizeIdentifier(table.getName());
        // The dotted comparison runs only when the alias has a dot and the table has a schema, so
        // alias main.t matches table t in schema main.
        return name.equals(source) || source.indexOf('.') >= 0 && table.getSchema() != null
                && SQLitePlanTableResolver.normalizeIdentifier(table.getSchema().getName() + "." + table.getName())
                        .equals(source);
    }

    @Override
    public DBCPlanNodeKind getNodeKind() {
        return details.getKind();
    }

    @Property(viewable = true, order = 2)
    public String getNodeType() {
        return details.getType();
    }

    @Override
    public String getNodeDescription() {
        return details.getDetail();
    }

    @Property(viewable = true, order = 8)
    public String getNodeCondition() {
        return details.getCondition();
    }

    @Override
    public SQLitePlanNode getParent() {
        return parent;
    }

    @Override
    public List<SQLitePlanNode> getNested() {
        return nested;
    }

    void setParent(SQLitePlanNode parent) {
        this.parent = parent;
        // Links both ways; calling this twice for one node adds it to the parent's children twice.
        parent.nested.add(this);
    }

    static SQLitePlanNode createPlanRoot(List<SQLitePlanNode> roots) {
        SQLitePlanNode root = new SQLitePlanNode(
                -1,
                -1,
                new SQLitePlanNodeDetails("QUERY PLAN"),
                null,
                null
        );
        for (SQLitePlanNode node : roots) {
            // Each tree is copied rather than re-parented, so the originals keep no parent and the
            // plan's top-level list stays intact.
            node.copyTo(root);
        }
        return root;
    }

    private void copyTo(SQLitePlanNode parent) {
        // The copy shares the details and table reference, but gets its own children and the index
        // state at copy time.
        SQLitePlanNode copy = new SQLitePlanNode(id, parentId, details, table, dataSource);
        copy.resolvedIndex = resolvedIndex;
        copy.ambiguousIndexMetadata = ambiguousIndexMetadata;
        copy.setParent(parent);
        for (SQLitePlanNode child : nested) {
            child.copyTo(copy);
        }
    }
}
