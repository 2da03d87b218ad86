// Stand-in for the host platform's API: the plan of a query.
package org.jkiss.dbeaver.model.exec.plan;

import java.util.List;
import java.util.Map;

import org.jkiss.dbeaver.model.impl.plan.AbstractExecutionPlanNode;

public interface DBCPlan {

    String getQueryString();

    String getPlanQueryString();

    List<? extends AbstractExecutionPlanNode> getPlanNodes(Map<String, Object> options);

    String getPlanSourceData();
}
