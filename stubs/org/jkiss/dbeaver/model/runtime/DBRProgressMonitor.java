// Stand-in for the host platform's API: a progress monitor with no UI that is never canceled.
package org.jkiss.dbeaver.model.runtime;

public class DBRProgressMonitor {

    public void beginTask(String name, int totalWork) {
    }

    public void worked(int work) {
    }

    public void done() {
    }

    public boolean isCanceled() {
        return false;
    }
}
