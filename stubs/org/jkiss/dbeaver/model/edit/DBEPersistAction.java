// Stand-in for the host platform's API: one step that saves an edit.
package org.jkiss.dbeaver.model.edit;

public interface DBEPersistAction {

    /**
     * SQL that the host runs on a session.
     */
    String getScript();
}
