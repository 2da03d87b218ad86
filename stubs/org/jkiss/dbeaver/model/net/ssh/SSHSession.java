// Stand-in for the host platform's API: an SSH session whose remote side is this machine's file system.
package org.jkiss.dbeaver.model.net.ssh;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

import org.jkiss.dbeaver.model.runtime.DBRProgressMonitor;

public class SSHSession {

    /**
     * Streams the file in chunks; an IOException of the stream ends the transfer.
     */
    public void getFile(String remotePath, OutputStream outputStream, DBRProgressMonitor monitor) throws IOException {
        Files.copy(Path.of(remotePath), outputStream);
    }

    public void putFile(InputStream inputStream, String remotePath, DBRProgressMonitor monitor) throws IOException {
        Files.copy(inputStream, Path.of(remotePath), StandardCopyOption.REPLACE_EXISTING);
    }
}
