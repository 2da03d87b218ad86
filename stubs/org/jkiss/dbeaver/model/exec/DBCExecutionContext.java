// Stand-in for the host platform's API: the connection a session runs on.
package org.jkiss.dbeaver.model.exec;

public interface DBCExecutionContext {
}
