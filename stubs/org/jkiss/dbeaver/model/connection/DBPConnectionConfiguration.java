// Stand-in for the host platform's API: a connection's database and its two property sets.
package org.jkiss.dbeaver.model.connection;

import java.util.HashMap;
import java.util.Map;

public class DBPConnectionConfiguration {

    private String databaseName;
    private final Map<String, String> properties = new HashMap<>();
    private final Map<String, String> providerProperties = new HashMap<>();

    public DBPConnectionConfiguration() {
    }

    public DBPConnectionConfiguration(DBPConnectionConfiguration source) {
        this.databaseName = source.databaseName;
        this.properties.putAll(source.properties);
        this.providerProperties.putAll(source.providerProperties);
    }

    public String getDatabaseName() {
        return databaseName;
    }

    public void setDatabaseName(String databaseName) {
        this.databaseName = databaseName;
    }

    public String getProperty(String name) {
        return properties.get(name);
    }

    public void setProperty(String name, String value) {
        properties.put(name, value);
    }

    public String getProviderProperty(String name) {
        return providerProperties.get(name);
    }

    public void setProviderProperty(String name, String value) {
        providerProperties.put(name, value);
    }
}
