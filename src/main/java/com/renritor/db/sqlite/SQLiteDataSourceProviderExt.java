/*
 * Keeps a local copy of a SQLite file that lives on the far side of an active SSH tunnel.
 * syncLocalDataSource downloads the file into a temp folder, points the actual configuration at
 * that copy, and records the remote path and the header change counter as properties.
 * syncLocalDataSource has to run first, because syncRemoteDataSource and both isSynchronized
 * checks read those properties. syncRemoteDataSource uploads the copy and re-records the counter.
 * The checks compare a fresh counter, from the local file or from the first 28 remote bytes,
 * against the stored one.
 */
package com.renritor.db.sqlite;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.channels.SeekableByteChannel;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;

import org.jkiss.code.NotNull;
import org.jkiss.dbeaver.DBException;
import org.jkiss.dbeaver.ext.sqlite.model.SQLiteDataSourceProvider;
import org.jkiss.dbeaver.model.DBPDataSourceContainer;
import org.jkiss.dbeaver.model.DBPDataSourceProviderSynchronizable;
import org.jkiss.dbeaver.model.connection.DBPConnectionConfiguration;
import org.jkiss.dbeaver.model.net.DBWNetworkHandler;
import org.jkiss.dbeaver.model.net.DBWTunnel;
import org.jkiss.dbeaver.model.net.ssh.SSHSession;
import org.jkiss.dbeaver.model.runtime.DBRProgressMonitor;
import org.jkiss.dbeaver.runtime.DBWorkbench;
import org.jkiss.utils.CommonUtils;

public class SQLiteDataSourceProviderExt extends SQLiteDataSourceProvider implements DBPDataSourceProviderSynchronizable
{
    public SQLiteDataSourceProviderExt() {
        super(SQLiteDataSourceExt.class);
    }

    @Override
    @NotNull
    public SQLiteDataSourceExt openDataSource(
        @NotNull DBRProgressMonitor monitor,
        @NotNull DBPDataSourceContainer container) throws DBException {
        // Each opened data source gets its own new meta model instance.
        return new SQLiteDataSourceExt(monitor, container, new SQLiteMetaModelExt());
    }

    @Override
    public void syncLocalDataSource(@NotNull DBRProgressMonitor monitor, @NotNull DBPDataSourceContainer container) throws DBException {
        try {
            SSHSession tunnel = getTunnel(container);
            DBPConnectionConfiguration configuration = container.getConnectionConfiguration();
            DBPConnectionConfiguration actualConfiguration = container.getActualConnectionConfiguration();
            // The name comes from the container id, so repeated syncs of one container reuse and
            // overwrite the same local file.
            Path localFilePath = DBWorkbench.getPlatform().getTempFolder(monitor, "sqlite-remote-database")
                    .resolve(container.getId() + ".db");

            try (OutputStream os = new BufferedOutputStream(Files.newOutputStream(localFilePath))) {
                monitor.beginTask("Download remote database file", 1);
                // The path read here is the remote one from the user's configuration. The actual
                // configuration is later repointed to the local copy.
                tunnel.getFile(configuration.getDatabaseName(), os, monitor);
                // The counter below is read from the file, so the download must be on disk first.
                os.flush();
                monitor.worked(1);
                // The connection now opens the downloaded copy. The remote path is kept in a
                // property because the database name no longer holds it.
                actualConfiguration.setDatabaseName(localFilePath.toAbsolutePath().toString());
                actualConfiguration.setProperty(SQLiteConstants.PROP_REMOTE_DATABASE_FILE, configuration.getDatabaseName());
                actualConfiguration.setProperty(SQLiteConstants.PROP_REMOTE_DATABASE_COUNTER, String.valueOf(getChangeCounter(localFilePath)));
            } finally {
                monitor.done();
            }
        } catch (IOException e) {
            throw new DBException("Error retrieving remote database file", e);
        }
    }

    @Override
    public void syncRemoteDataSource(@NotNull DBRProgressMonitor monitor, @NotNull DBPDataSourceContainer container) throws DBException {
        SSHSession tunnel = getTunnel(container);
        DBPConnectionConfiguration configuration = container.getActualConnectionConfiguration();
        // The database name here is the local path that syncLocalDataSource set.
        Path localFilePath = Path.of(configuration.getDatabaseName());

        try (InputStream is = new BufferedInputStream(Files.newInputStream(localFilePath))) {
            monitor.beginTask("Upload local database file", 1);
            tunnel.putFile(is, configuration.getProperty(SQLiteConstants.PROP_REMOTE_DATABASE_FILE), monitor);
            monitor.worked(1);
        } catch (IOException e) {
            throw new DBException("Error uploading local database file", e);
        } finally {
            monitor.done();
        }
        // The counter is re-read after the upload so that the next remote check compares against
        // what was just sent.
        configuration.setProperty(SQLiteConstants.PROP_REMOTE_DATABASE_COUNTER, String.valueOf(getChangeCounter(localFilePath)));
    }

    @Override
    public boolean isLocalDataSourceSynchronized(@NotNull DBRProgressMonitor monitor, @NotNull DBPDataSourceContainer container) throws DBException {
        DBPConnectionConfiguration configuration = container.getActualConnectionConfiguration();
        Path localFilePath = Path.of(configuration.getDatabaseName());
        int actualFileCounter;

        try {
            monitor.beginTask("Read local database file", 1);
            actualFileCounter = getChangeCounter(localFilePath);
            monitor.worked(1);
        } finally {
            monitor.done();
        }
        // Equal counters mean the local file has not advanced since the last download or upload.
        // The property must already exist, or parseInt fails.
        return actualFileCounter == Integer.parseInt(configuration.getProperty(SQLiteConstants.PROP_REMOTE_DATABASE_COUNTER));
    }

    @Override
    public boolean isRemoteDataSourceSynchronized(@NotNull DBRProgressMonitor monitor, @NotNull DBPDataSourceContainer container) throws DBException {
        SSHSession tunnel = getTunnel(container);
        DBPConnectionConfiguration configuration = container.getActualConnectionConfiguration();
        // 28 bytes is the 24-byte offset plus the 4-byte counter, which is all that is needed from
        // the remote file.
        var buffer = new ByteArrayOutputStream(28);

        // Once 28 bytes are buffered, the next write throws LimitReachedException. That cuts the
        // transfer short instead of downloading the whole file.
        try (LimitOutputStream os = new LimitOutputStream(buffer, 28)) {
            monitor.beginTask("Download remote database file", 1);
            tunnel.getFile(configuration.getProperty(SQLiteConstants.PROP_REMOTE_DATABASE_FILE), os, monitor);
            monitor.worked(1);
        } catch (IOException e) {
            // Ignore LimitReachedException. It is fine.
            if (!(CommonUtils.getRootCause(e) instanceof LimitReachedException)) {
                throw new DBException("Error retrieving remote database file", e);
            }
        } finally {
            monitor.done();
        }
        // ByteBuffer reads big-endian by default, which matches the SQLite header. For example,
        // bytes 00 00 01 02 at offset 24 give 258.
        int actualFileCounter = ByteBuffer.wrap(buffer.toByteArray()).position(24).getInt();
        int cachedFileCounter = Integer.parseInt(configuration.getProperty(SQLiteConstants.PROP_REMOTE_DATABASE_COUNTER));
        return actualFileCounter == cachedFileCounter;
    }

    @Override
    public boolean isSynchronizationEnabled(@NotNull DBPDataSourceContainer container) {
        // Both conditions must hold: the remote flag is set in either property map, and an SSH
        // tunnel is active.
        return isPropertyEnabled(container, SQLiteConstants.PROP_REMOTE_ENABLED) && findTunnel(container) != null;
    }

    private boolean isPropertyEnabled(@NotNull DBPDataSourceContainer container, @NotNull String property) {
        // The flag counts if it is true in the general properties or in the provider properties.
        return CommonUtils.toBoolean(container.getConnectionConfiguration().getProperty(property)) ||
                CommonUtils.toBoolean(container.getConnectionConfiguration().getProviderProperty(property));
    }

    private static SSHSession getTunnel(@NotNull DBPDataSourceContainer container) throws DBException {
        SSHSession tunnel = findTunnel(container);

        if (tunnel == null) {
            throw new DBException("SSH tunnel is not configured");
        }
        return tunnel;
    }

    private static SSHSession findTunnel(@NotNull DBPDataSourceContainer container) {
        // This returns the first active handler that is a tunnel backed by an SSHSession, or null
        // if there is none.
        for (DBWNetworkHandler handler : container.getActiveNetworkHandlers()) {
            if (handler instanceof DBWTunnel tunnel
                    && tunnel.getImplementation() instanceof SSHSession session) {
                return session;
            }
        }
        return null;
    }

    private static int getChangeCounter(Path path) throws DBException {
        // Read bytes 24..27 of the database header (file change counter)
        ByteBuffer buffer = ByteBuffer.allocate(4);

        try (SeekableByteChannel channel = Files.newByteChannel(path, StandardOpenOption.READ)) {
            channel.position(24);
            channel.read(buffer);
        } catch (IOException e) {
            throw new DBException("Error reading database file", e);
        }
        // The read moved the position to 4, so it is reset before decoding. If the file ends
        // before byte 28, the unread bytes stay zero.
        return buffer.position(0).getInt();
    }

    /**
     * Forwards at most limit bytes. A write that crosses the limit is truncated without an error,
     * and only a later write throws. With limit 28, a first 8192-byte write passes 28 bytes and
     * sets count to 28, and the second write throws.
     */
    private static class LimitOutputStream extends FilterOutputStream {

        private final int limit;
        private int count;

        public LimitOutputStream(OutputStream out, int limit) {
            super(out);
            this.limit = limit;
            this.count = 0;
        }

        @Override
        public void write(int b) throws IOException {
            if (count < limit) {
                out.write(b);
                count++;
            } else {
                throw new LimitReachedException();
            }
        }

        @Override
        public void write(@NotNull byte[] b, int off, int len) throws IOException {
            if (count < limit) {
                // This forwards only what still fits. For example, with count 20 and len 100, 8
                // bytes are written.
                int min = Math.min(limit - count, len);
                out.write(b, off, min);
                count += min;
            } else {
                throw new LimitReachedException();
            }
        }
    }

    /**
     * A marker type, so callers can tell the deliberate cutoff apart from real I/O errors.
     */
    private static class LimitReachedException extends IOException {
    }
}
