// Stand-in for the host platform's API: a persist action that is one SQL statement.
package org.jkiss.dbeaver.model.impl.edit;

import org.jkiss.dbeaver.model.edit.DBEPersistAction;

public class SQLDatabasePersistAction implements DBEPersistAction {

    private final String script;

    /**
     * The title is dropped; the platform's action keeps it.
     */
    public SQLDatabasePersistAction(String title, String script) {
        this.script = script;
    }

    @Override
    public String getScript() {
        return script;
    }
}
