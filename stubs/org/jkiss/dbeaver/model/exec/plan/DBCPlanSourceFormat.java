// Stand-in for the host platform's API: the format of a plan's source data.
package org.jkiss.dbeaver.model.exec.plan;

public enum DBCPlanSourceFormat {
    TEXT
}
