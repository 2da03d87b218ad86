// Stand-in for the host platform's API: what a plan node does.
package org.jkiss.dbeaver.model.exec.plan;

public enum DBCPlanNodeKind {
    DEFAULT,
    TABLE_SCAN,
    INDEX_SCAN,
    SORT,
    GROUP,
    AGGREGATE,
    MATERIALIZE,
    FILTER,
    MERGE,
    UNION,
    RESULT
}
