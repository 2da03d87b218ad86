// Stand-in for the host platform's API: tells what kind of failure an error is.
package org.jkiss.dbeaver.model;

public interface DBPErrorAssistant {

    enum ErrorType {
        NORMAL,
        CONNECTION_LOST
    }

    ErrorType discoverErrorType(Throwable error);
}
