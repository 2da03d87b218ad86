// Stand-in for the host platform's API: a registered connection, saved and as connected.
package org.jkiss.dbeaver.model;

import java.util.List;

import org.jkiss.dbeaver.model.connection.DBPConnectionConfiguration;
import org.jkiss.dbeaver.model.net.DBWNetworkHandler;

public class DBPDataSourceContainer {

    private final String id;
    private final DBPConnectionConfiguration configuration;
    private final DBPConnectionConfiguration actualConfiguration;
    private final List<DBWNetworkHandler> networkHandlers;

    public DBPDataSourceContainer(String id, DBPConnectionConfiguration configuration, List<DBWNetworkHandler> networkHandlers) {
        this.id = id;
        this.configuration = configuration;
        // A plain copy taken once here, whereas DBeaver builds the actual configuration at connect
        // time, resolving variables and applying network handlers.
        this.actualConfiguration = new DBPConnectionConfiguration(configuration);
        this.networkHandlers = networkHandlers;
    }

    public String getId() {
        return id;
    }

    public DBPConnectionConfiguration getConnectionConfiguration() {
        return configuration;
    }

    public DBPConnectionConfiguration getActualConnectionConfiguration() {
        return actualConfiguration;
    }

    public List<DBWNetworkHandler> getActiveNetworkHandlers() {
        return networkHandlers;
    }
}
