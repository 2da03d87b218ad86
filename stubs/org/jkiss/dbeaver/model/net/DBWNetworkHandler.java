// Stand-in for the host platform's API: a network handler active on a connection.
package org.jkiss.dbeaver.model.net;

public interface DBWNetworkHandler {
}
