// Stand-in for the host platform's API: the base of execution plans.
package org.jkiss.dbeaver.model.impl.plan;

import org.jkiss.dbeaver.model.exec.plan.DBCPlan;

public abstract class AbstractExecutionPlan implements DBCPlan {
}
