// Stand-in for the host platform's API: a catalog, which SQLite does not have.
package org.jkiss.dbeaver.ext.generic.model;

public class GenericCatalog {
}
