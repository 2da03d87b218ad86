/*
 * Plugs SQLite query planning into DBeaver as a PLAN-style planner bound to one generic data
 * source. Each planQueryExecution call builds a SQLiteExecutionPlan for the query, runs its
 * explain in the given session and returns it, without reading the configuration.
 */
package com.renritor.db.sqlite.model.plan;

import org.jkiss.dbeaver.DBException;
import org.jkiss.dbeaver.ext.generic.model.GenericDataSource;
import org.jkiss.dbeaver.model.exec.DBCSession;
import org.jkiss.dbeaver.model.exec.plan.DBCPlan;
import org.jkiss.dbeaver.model.exec.plan.DBCPlanStyle;
import org.jkiss.dbeaver.model.exec.plan.DBCQueryPlanner;
import org.jkiss.dbeaver.model.exec.plan.DBCQueryPlannerConfiguration;

/**
 * SQLite query planner
 */
public class SQLiteQueryPlanner implements DBCQueryPlanner {

    private final GenericDataSource dataSource;

    public SQLiteQueryPlanner(GenericDataSource dataSource) {
        this.dataSource = dataSource;
    }

    @Override
    public GenericDataSource getDataSource() {
        return dataSource;
    }

    @Override
    public DBCPlan planQueryExecution(DBCSession session, String query, DBCQueryPlannerConfiguration configuration) throws DBException {
        SQLiteExecutionPlan plan = new SQLiteExecutionPlan(query, dataSource);
        // A new plan object is created for each call, so no explain state is shared between
        // queries.
        plan.explain(session);
        return plan;
    }

    @Override
    public DBCPlanStyle getPlanStyle() {
        return DBCPlanStyle.PLAN;
    }

}
