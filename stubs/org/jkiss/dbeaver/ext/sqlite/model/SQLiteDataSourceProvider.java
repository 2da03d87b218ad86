// Stand-in for the host platform's API: the provider the host opens SQLite data sources through.
package org.jkiss.dbeaver.ext.sqlite.model;

import org.jkiss.dbeaver.DBException;
import org.jkiss.dbeaver.model.DBPDataSource;
import org.jkiss.dbeaver.model.DBPDataSourceContainer;
import org.jkiss.dbeaver.model.runtime.DBRProgressMonitor;

public abstract class SQLiteDataSourceProvider {

    protected SQLiteDataSourceProvider(Class<? extends SQLiteDataSource> dataSourceClass) {
    }

    public abstract DBPDataSource openDataSource(DBRProgressMonitor monitor, DBPDataSourceContainer container) throws DBException;
}
