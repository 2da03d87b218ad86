// Stand-in for the host platform's API: an object that holds tables.
package org.jkiss.dbeaver.ext.generic.model;

import org.jkiss.dbeaver.model.struct.DBSObject;

public interface GenericStructContainer extends DBSObject {
}
