// Stand-in for the host platform's API: a table-like database object.
package org.jkiss.dbeaver.model.struct;

public interface DBSEntity extends DBSObject {
}
