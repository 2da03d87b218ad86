// Stand-in for the host platform's API: a provider whose database has a local and a remote copy.
package org.jkiss.dbeaver.model;

import org.jkiss.dbeaver.DBException;
import org.jkiss.dbeaver.model.runtime.DBRProgressMonitor;

public interface DBPDataSourceProviderSynchronizable {

    void syncLocalDataSource(DBRProgressMonitor monitor, DBPDataSourceContainer container) throws DBException;

    void syncRemoteDataSource(DBRProgressMonitor monitor, DBPDataSourceContainer container) throws DBException;

    boolean isLocalDataSourceSynchronized(DBRProgressMonitor monitor, DBPDataSourceContainer container) throws DBException;

    boolean isRemoteDataSourceSynchronized(DBRProgressMonitor monitor, DBPDataSourceContainer container) throws DBException;

    boolean isSynchronizationEnabled(DBPDataSourceContainer container);
}
