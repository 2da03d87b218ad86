// Stand-in for the host platform's API: the SQLite meta model.
package org.jkiss.dbeaver.ext.sqlite.model;

import org.jkiss.dbeaver.ext.generic.model.meta.GenericMetaModel;

public abstract class SQLiteMetaModel extends GenericMetaModel {
}
