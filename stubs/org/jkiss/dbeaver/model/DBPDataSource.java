// Stand-in for the host platform's API: an open data source.
package org.jkiss.dbeaver.model;

public interface DBPDataSource {
}
