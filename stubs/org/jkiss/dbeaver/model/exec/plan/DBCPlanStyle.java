// Stand-in for the host platform's API: how a planner's plans are shown.
package org.jkiss.dbeaver.model.exec.plan;

public enum DBCPlanStyle {
    PLAN
}
