// Stand-in for the host platform's API: the options of one planning request.
package org.jkiss.dbeaver.model.exec.plan;

public class DBCQueryPlannerConfiguration {
}
