// Stand-in for the host platform's API: the base of execution plan nodes.
package org.jkiss.dbeaver.model.impl.plan;

import java.util.Collection;

import org.jkiss.dbeaver.model.exec.plan.DBCPlanNodeKind;

public abstract class AbstractExecutionPlanNode {

    public abstract String getNodeName();

    public abstract DBCPlanNodeKind getNodeKind();

    public abstract String getNodeDescription();

    public abstract AbstractExecutionPlanNode getParent();

    public abstract Collection<? extends AbstractExecutionPlanNode> getNested();
}
