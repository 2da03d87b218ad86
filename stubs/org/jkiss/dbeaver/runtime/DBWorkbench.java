// Stand-in for the host platform's API: the running platform, with its temp folders.
package org.jkiss.dbeaver.runtime;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.jkiss.dbeaver.model.runtime.DBRProgressMonitor;

public class DBWorkbench {

    private static final DBWorkbench PLATFORM = new DBWorkbench();

    public static DBWorkbench getPlatform() {
        return PLATFORM;
    }

    public Path getTempFolder(DBRProgressMonitor monitor, String name) throws IOException {
        return Files.createDirectories(Path.of(System.getProperty("java.io.tmpdir"), name));
    }
}
