/*
 * Tests the provider's copying of a remote database through an SSH tunnel. Here the "remote" file
 * is just a path in the temporary folder, and the tunnel wraps a fresh SSHSession. Each test
 * downloads with syncLocalDataSource, changes the local copy, the remote file or neither, and then
 * checks the two synchronization flags and the upload with syncRemoteDataSource.
 */
package com.renritor.db.sqlite;

import static com.renritor.db.sqlite.TestSupport.MONITOR;
import static com.renritor.db.sqlite.TestSupport.createDatabase;
import static com.renritor.db.sqlite.example.SQLiteExample.execute;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.jkiss.dbeaver.DBException;
import org.jkiss.dbeaver.model.DBPDataSourceContainer;
import org.jkiss.dbeaver.model.net.DBWTunnel;
import org.jkiss.dbeaver.model.net.ssh.SSHSession;
import org.jkiss.dbeaver.runtime.DBWorkbench;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SQLiteDataSourceProviderExtTest {

    private final SQLiteDataSourceProviderExt provider = new SQLiteDataSourceProviderExt();

    @TempDir
    Path folder;

    /**
     * The tunnel handler and sqlite-remote-enabled=true together turn synchronization on.
     */
    private DBPDataSourceContainer remoteContainer(Path remote) {
        SSHSession session = new SSHSession();
        return TestSupport.container(remote, List.of((DBWTunnel) () -> session), "sqlite-remote-enabled=true");
    }

    @Test
    void editedLocalCopyIsUploaded() throws Exception {
        Path remote = createDatabase(folder.resolve("remote.db"), "PRAGMA user_version = 7");
        // Setting user_version writes a one-page file of 4096 bytes, SQLite's default page size.
        // This fixes the starting state before the local copy is edited.
        assertEquals(4096, Files.size(remote));
        DBPDataSourceContainer container = remoteContainer(remote);
        assertTrue(provider.isSynchronizationEnabled(container));

        provider.syncLocalDataSource(MONITOR, container);
        // The local copy lives in the platform temp folder "sqlite-remote-database" and is named
        // after the container id, which TestSupport makes distinct for each container.
        Path local = DBWorkbench.getPlatform().getTempFolder(MONITOR, "sqlite-remote-database").resolve(container.getId() + ".db");
        // Only the actual configuration is pointed at the local copy. The stored configuration
        // keeps the remote path, which the upload writes back to.
        assertEquals(local.toAbsolutePath().toString(), container.getActualConnectionConfiguration().getDatabaseName());
        assertEquals(remote.toString(), container.getConnectionConfiguration().getDatabaseName());
        assertTrue(provider.isLocalDataSourceSynchronized(MONITOR, container));

        SQLiteDataSourceExt dataSource = provider.openDataSource(MONITOR, container);
        dataSource.initialize(MONITOR);
        execute(MONITOR, dataSource, "CREATE TABLE t(a)");
        execute(MONITOR, dataSource, "INSERT INTO t VALUES (42)");
        dataSource.close();
        // Writing to the local copy makes it differ, while the remote file is still as it was
        // downloaded, which is the case that allows an upload.
        assertFalse(provider.isLocalDataSourceSynchronized(MONITOR, container));
        assertTrue(provider.isRemoteDataSourceSynchronized(MONITOR, container));

        provider.syncRemoteDataSource(MONITOR, container);
        assertTrue(provider.isLocalDataSourceSynchronized(MONITOR, container));
        // The remote file is opened directly, without the provider, to check that the uploaded
        // content arrived.
        assertEquals(List.of("42"), execute(MONITOR, TestSupport.open(remote), "SELECT a FROM t"));
    }

    @Test
    void remoteChangeOfALargeFileIsSeen() throws Exception {
        // The zeroblob of 100000 bytes makes the file span many pages, so the test covers change
        // detection on a file larger than one page.
        Path remote = createDatabase(folder.resolve("remote.db"), "CREATE TABLE t(b)", "INSERT INTO t VALUES (zeroblob(100000))");
        DBPDataSourceContainer container = remoteContainer(remote);
        provider.syncLocalDataSource(MONITOR, container);
        assertTrue(provider.isRemoteDataSourceSynchronized(MONITOR, container));

        // createDatabase runs its statements on the existing remote file, changing it behind the
        // provider's back.
        createDatabase(remote, "DELETE FROM t");
        assertFalse(provider.isRemoteDataSourceSynchronized(MONITOR, container));
    }

    @Test
    void withoutTunnelNothingIsSynchronized() {
        // Without a tunnel handler, the remote flag alone does not enable synchronization, and the
        // download refuses to run.
        DBPDataSourceContainer container = TestSupport.container(folder.resolve("remote.db"), List.of(), "sqlite-remote-enabled=true");
        assertFalse(provider.isSynchronizationEnabled(container));
        DBException error = assertThrows(DBException.class, () -> provider.syncLocalDataSource(MONITOR, container));
        assertEquals("SSH tunnel is not configured", error.getMessage());
    }
}
