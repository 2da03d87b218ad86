// Stand-in for the host platform's API: a named database object.
package org.jkiss.dbeaver.model.struct;

public interface DBSObject {

    String getName();
}
