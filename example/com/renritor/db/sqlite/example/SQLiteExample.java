/*
 * Runs one command-line session against an SQLite database through the extended provider. main
 * splits the arguments into provider properties and commands, can pull a remote file to a local
 * copy, opens and initializes the data source, and hands each command to runCommand in argument
 * order. Commands that change attachments go through persist, which runs the manager's scripts
 * with execute and then re-initializes the data source, so the schema list printed at the end
 * includes them. Once the data source is closed, the local copy and the remote file are compared
 * to decide whether to upload. The tests reuse execute and persist.
 */
package com.renritor.db.sqlite.example;

import com.renritor.db.sqlite.SQLiteConstants;
import com.renritor.db.sqlite.SQLiteDataSourceExt;
import com.renritor.db.sqlite.SQLiteDataSourceProviderExt;
import com.renritor.db.sqlite.edit.SQLiteAttachedDatabaseManager;
import com.renritor.db.sqlite.model.SQLiteAttachedDatabase;
import com.renritor.db.sqlite.model.plan.SQLitePlanNode;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.jkiss.dbeaver.ext.generic.model.GenericDataSource;
import org.jkiss.dbeaver.ext.generic.model.GenericSchema;
import org.jkiss.dbeaver.ext.generic.model.GenericTableBase;
import org.jkiss.dbeaver.model.DBPDataSourceContainer;
import org.jkiss.dbeaver.model.DBUtils;
import org.jkiss.dbeaver.model.connection.DBPConnectionConfiguration;
import org.jkiss.dbeaver.model.edit.DBEPersistAction;
import org.jkiss.dbeaver.model.exec.DBCSession;
import org.jkiss.dbeaver.model.exec.jdbc.JDBCPreparedStatement;
import org.jkiss.dbeaver.model.exec.jdbc.JDBCSession;
import org.jkiss.dbeaver.model.exec.plan.DBCPlan;
import org.jkiss.dbeaver.model.exec.plan.DBCQueryPlannerConfiguration;
import org.jkiss.dbeaver.model.impl.plan.AbstractExecutionPlanNode;
import org.jkiss.dbeaver.model.net.DBWNetworkHandler;
import org.jkiss.dbeaver.model.net.DBWTunnel;
import org.jkiss.dbeaver.model.net.ssh.SSHSession;
import org.jkiss.dbeaver.model.runtime.DBRProgressMonitor;
import org.jkiss.dbeaver.model.struct.DBSObject;
import org.jkiss.utils.CommonUtils;

/**
 * Does the host's part for one session: opens the database through the provider, runs the
 * commands and prints the schemas with their tables.
 * <p>
 * Arguments: DATABASE [key=value ...] [exec:SQL | attach:NAME=FILE | detach:NAME | explain:SQL ...].
 * Each key=value is a provider property of the connection. With sqlite-remote-enabled=true the
 * database is a remote file reached through the SSH tunnel, mirrored to a local copy.
 */
public class SQLiteExample {

    public static void main(String[] args) throws Exception {
        DBPConnectionConfiguration configuration = new DBPConnectionConfiguration();
        // The first argument is required; with no arguments, reading args[0] throws
        // ArrayIndexOutOfBoundsException.
        configuration.setDatabaseName(args[0]);
        List<String> commands = new ArrayList<>();
        for (int i = 1; i < args.length; i++) {
            String[] property = args[i].split("=", 2);
            // A token becomes a property only if it contains '=' and the text before it is made of
            // word characters and hyphens. For example, "attach:aux=/tmp/a.db" splits into
            // "attach:aux" and "/tmp/a.db", and the ':' fails the pattern, so the token is kept as
            // a command. "exec:SELECT 1=1" is kept as a command in the same way.
            if (property.length == 2 && property[0].matches("[\\w-]+")) {
                configuration.setProviderProperty(property[0], property[1]);
            } else {
                commands.add(args[i]);
            }
        }
        List<DBWNetworkHandler> handlers = new ArrayList<>();
        // The tunnel handler is added only when sqlite-remote-enabled is true. The provider test
        // shows that without it, synchronization is reported as disabled and syncLocalDataSource
        // throws.
        if (CommonUtils.toBoolean(configuration.getProviderProperty(SQLiteConstants.PROP_REMOTE_ENABLED))) {
            SSHSession session = new SSHSession();
            // The tunnel is a lambda, so its one method returns this fresh session.
            handlers.add((DBWTunnel) () -> session);
        }
        DBPDataSourceContainer container = new DBPDataSourceContainer("sqlite-example", configuration, handlers);
        DBRProgressMonitor monitor = new DBRProgressMonitor();
        SQLiteDataSourceProviderExt provider = new SQLiteDataSourceProviderExt();
        // The synchronization check is done once and reused after closing, so the upload step runs
        // only when the download step ran. The download runs before openDataSource, so the
        // connection uses the local copy named by the actual connection configuration, while the
        // configured name keeps the remote path.
        boolean synchronizable = provider.isSynchronizationEnabled(container);
        if (synchronizable) {
            provider.syncLocalDataSource(monitor, container);
        }

        SQLiteDataSourceExt dataSource = provider.openDataSource(monitor, container);
        try {
            dataSource.initialize(monitor);
            for (String command : commands) {
                runCommand(monitor, dataSource, command);
            }
            // With attached databases enabled, each container is an SQLiteAttachedDatabase and is
            // printed with its file and, for temp, the system mark, with its tables indented under
            // it. Otherwise the tables are listed without a heading.
            for (GenericSchema schema : dataSource.getTableContainers()) {
                String indent = "";
                if (schema instanceof SQLiteAttachedDatabase database) {
                    boolean system = dataSource.getMetaModel().isSystemSchema(database);
                    System.out.println(database.getName() + " " + database.getFile() + (system ? " system" : ""));
                    indent = "  ";
                }
                for (GenericTableBase table : schema.getTables(monitor)) {
                    System.out.println(indent + table.getFullyQualifiedName());
                }
            }
        } finally {
            // The data source is closed before the copies are compared, in the same order the
            // provider test uses before checking synchronization.
            dataSource.close();
        }

        // The checks go in this order: if the local copy is unchanged, nothing is done; if only
        // the local copy changed, the remote file is unchanged and it is overwritten; if both
        // changed, nothing is uploaded.
        if (synchronizable) {
            if (provider.isLocalDataSourceSynchronized(monitor, container)) {
                System.out.println("in sync");
            } else if (provider.isRemoteDataSourceSynchronized(monitor, container)) {
                provider.syncRemoteDataSource(monitor, container);
                System.out.println("uploaded");
            } else {
                System.out.println("conflict: both the local copy and the remote file changed, nothing uploaded");
            }
        }
    }

    private static void runCommand(DBRProgressMonitor monitor, SQLiteDataSourceExt dataSource, String command) throws Exception {
        // This is the text after the first colon. For a command with no colon, indexOf returns -1,
        // so the argument is the whole command, and the command then fails as unknown below.
        String argument = command.substring(command.indexOf(':') + 1);
        SQLiteAttachedDatabaseManager manager = new SQLiteAttachedDatabaseManager();
        if (command.startsWith("exec:")) {
            execute(monitor, dataSource, argument).forEach(System.out::println);
        } else if (command.startsWith("attach:")) {
            // Without '=', the array has one element and reading nameAndFile[1] throws.
            String[] nameAndFile = argument.split("=", 2);
            // The manager gives a blank attached database. Its name and file, set next, become the
            // create script, for example ATTACH DATABASE "/tmp/a.db" AS "aux".
            SQLiteAttachedDatabase database = manager.createNewObject(monitor, null, dataSource, null, Map.of());
            database.setName(nameAndFile[0]);
            database.setFile(nameAndFile[1]);
            persist(monitor, dataSource, manager.getCreateActions(monitor, dataSource, database, Map.of()));
        } else if (command.startsWith("detach:")) {
            // findObject also finds main and temp. The manager test shows that canDeleteObject
            // refuses both, so they end in the "cannot detach" branch.
            DBSObject database = DBUtils.findObject(dataSource.getSchemas(), argument);
            if (!(database instanceof SQLiteAttachedDatabase attached)) {
                System.out.println("no attached database " + argument);
            } else if (!manager.canDeleteObject(attached)) {
                System.out.println("cannot detach " + argument);
            } else {
                persist(monitor, dataSource, manager.getDeleteActions(monitor, dataSource, attached, Map.of()));
            }
        } else if (command.startsWith("explain:")) {
            // The util session is closed by try-with-resources once the plan and its source rows
            // have been printed.
            try (DBCSession session = DBUtils.openUtilSession(monitor, dataSource, "Explain")) {
                DBCPlan plan = dataSource.getMetaModel().getQueryPlanner(dataSource)
                        .planQueryExecution(session, argument, new DBCQueryPlannerConfiguration());
                for (AbstractExecutionPlanNode node : plan.getPlanNodes(Map.of())) {
                    // The cast relies on this data source's planner producing SQLitePlanNode
                    // nodes. The default view returns the nodes already nested, and printNode
                    // walks their children.
                    printNode(monitor, (SQLitePlanNode) node, "");
                }
                // The source data is one tab-separated line per raw plan row, each ending in a
                // newline, so print is used rather than println.
                System.out.print(plan.getPlanSourceData());
            }
        } else {
            throw new IllegalArgumentException("Unknown command: " + command);
        }
    }

    /**
     * Runs the actions' scripts, then reads the schemas again as the objects cache is not kept.
     */
    public static void persist(DBRProgressMonitor monitor, SQLiteDataSourceExt dataSource, List<DBEPersistAction> actions) throws Exception {
        for (DBEPersistAction action : actions) {
            // Each script is printed before it runs, so the output shows which script a failure
            // belongs to.
            System.out.println(action.getScript());
            execute(monitor, dataSource, action.getScript());
        }
        dataSource.initialize(monitor);
    }

    /**
     * Runs the statement on a session of the data source and gives the rows it returns, columns
     * joined by '|'.
     */
    public static List<String> execute(DBRProgressMonitor monitor, GenericDataSource dataSource, String sql) throws Exception {
        List<String> rows = new ArrayList<>();
        try (JDBCSession session = (JDBCSession) DBUtils.openUtilSession(monitor, dataSource, "Execute");
             JDBCPreparedStatement statement = session.prepareStatement(sql)) {
            // execute() returns false for statements such as CREATE, INSERT, ATTACH or DETACH,
            // which leaves the list empty.
            if (statement.execute()) {
                ResultSet result = statement.getResultSet();
                while (result.next()) {
                    List<String> values = new ArrayList<>();
                    // JDBC columns are numbered from 1. An SQL NULL comes back as a null String,
                    // which String.join writes as "null". A row of 1 and 0 becomes "1|0".
                    for (int i = 1; i <= result.getMetaData().getColumnCount(); i++) {
                        values.add(result.getString(i));
                    }
                    rows.add(String.join("|", values));
                }
            }
        }
        return rows;
    }

    private static void printNode(DBRProgressMonitor monitor, SQLitePlanNode node, String indent) throws Exception {
        // The index is either a resolved DBSObject or only its name as a String. The planner test
        // shows both kinds, depending on whether a monitor is given.
        Object index = node.getIndex(monitor);
        // Seven fields are joined with " | "; any field that is null is printed as "null".
        System.out.println(indent + String.join(" | ", node.getNodeType(), node.getNodeName(), node.getAlias(), node.getAccessMethod(),
                index instanceof DBSObject object ? object.getName() : (String) index, node.getNodeCondition(), node.getNodeKind().name()));
        // Each nesting level adds two spaces of indent.
        for (SQLitePlanNode child : node.getNested()) {
            printNode(monitor, child, indent + "  ");
        }
    }
}
