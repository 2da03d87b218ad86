// Stand-in for the host platform's API: a tunnel handler and the session that implements it.
package org.jkiss.dbeaver.model.net;

public interface DBWTunnel extends DBWNetworkHandler {

    Object getImplementation();
}
