// Stand-in for the host platform's API: the editing session that collects commands.
package org.jkiss.dbeaver.model.edit;

public interface DBECommandContext {
}
