/*
 * Keeps an index of backed-up record list ids in a per-destination database table, storing a
 * timestamp and a 0/1 deleted flag for each id. The constructor opens one connection, creates the
 * table when a probe query fails, and prepares every statement once. Later methods reuse those
 * statements while locked on the connection. Deletion is usually a flag: reads of active ids,
 * single timestamps and membership skip flagged rows, while the full listing and the export
 * include them. exportToFile and importFromFile move the table through tab-separated text, and
 * refresh closes all statements and the connection.
 */
package com.solnorel.application.longcube.localbackup;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;

import com.solnorel.application.longcube.localbackup.restore.RestoreLoaderThread;
import com.solnorel.util.FileUtil;

/**
 * <p>
 * Class for keeping track of backed up Records.
 * </p>
 * <p>
 * The record list ids, their timestamps and their deleted flags are kept in a
 * database table named after the current backup destination.
 * </p>
 */
public class BackupRecordIndex extends RegisteredComponent {

    /*-----------------------------------------------------------------*\
                               Local Constants
    \*-----------------------------------------------------------------*/

    private static final int NOT_DELETED = 0;

    /**
     * Both flag values are joined straight into the SQL text of the select statements, so changing
     * them changes which rows those queries match; insertStatement and updateDeletedStatement take
     * the flag as a bound parameter instead.
     */
    private static final int DELETED = 1;

    /*-----------------------------------------------------------------*\
                                  Variables
    \*-----------------------------------------------------------------*/

    private String tableName = null;

    /**
     * The one connection opened in initStatements also serves as the lock every query method
     * synchronizes on. The prepared statements below are shared, so two threads setting parameters
     * and executing at once would overwrite each other's values.
     */
    private Connection connection = null;

    private Statement statement = null;

    private PreparedStatement insertStatement = null;

    private PreparedStatement selectActiveStatement = null;

    private PreparedStatement selectAllStatement = null;

    private PreparedStatement selectLatestIdStatement = null;

    private PreparedStatement selectByIdStatement = null;

    private PreparedStatement selectDeletedStatement = null;

    private PreparedStatement updateDeletedStatement = null;

    private PreparedStatement updateTimestampStatement = null;

    private PreparedStatement deleteByIdStatement = null;

    private PreparedStatement deleteAllStatement = null;

    /**
     * Every statement created in initStatements is added here so refresh can close them all before
     * closing the connection.
     */
    private ArrayList statements = new ArrayList();

    private BackupCallback callback = null;

    /*-----------------------------------------------------------------*\
                                Constructors
    \*-----------------------------------------------------------------*/

    /**
     * Creates a BackupRecordIndex.
     * 
     */
    public BackupRecordIndex(BackupCallback callback) {
        // The callback is stored before initStatements runs; importFromFile calls its refresh
        // after a file has been read through.
        this.callback = callback;
        initStatements();
    }

    /*-----------------------------------------------------------------*\
                                  Methods
    \*-----------------------------------------------------------------*/

    /**
     * Initializes the tables and prepared statements. The id of the current
     * backup destination is part of the table name.
     */
    private void initStatements() {
        // For a destination id such as main-2, the two steps give backup_record_index_main_2; the
        // hyphen is replaced because an unquoted SQL identifier cannot contain it.
        this.tableName = "backup_record_index_" + LocalBackupMain.getBackupDestinationId();
        this.tableName = this.tableName.replace("-", "_");

        // The helper is initialized before a connection is requested from it.
        DatabaseHelper.init();

        try {
            this.connection = DatabaseHelper.getConnection();
            // With auto-commit on, each insert, update and delete is committed as soon as it
            // executes; no method here commits explicitly.
            this.connection.setAutoCommit(true);
            this.statement = this.connection.createStatement();
            this.statements.add(this.statement);

            // The table is created only when the probe in tableExists fails, so a table left by an
            // earlier run for the same destination keeps its rows. record_list_id is the primary
            // key, so inserting an id that is already present fails.
            if (!tableExists(this.connection, this.tableName)) {
                this.statement.execute("CREATE TABLE " + this.tableName + "("
                        + "record_list_id bigint, "
                        + "timestamp bigint, "
                        + "is_deleted int, PRIMARY KEY (record_list_id))");
                System.out.println(this.tableName + " created.");
            }

            this.insertStatement = this.connection.prepareStatement("insert into " + this.tableName
                    + " values (?, ?, ?)");
            this.statements.add(this.insertStatement);

            this.selectActiveStatement = this.connection.prepareStatement("SELECT * from "
                    + this.tableName + " WHERE is_deleted=" + NOT_DELETED);
            this.statements.add(this.selectActiveStatement);

            this.selectAllStatement = this.connection.prepareStatement("SELECT * from "
                    + this.tableName + "  ORDER BY record_list_id");
            this.statements.add(this.selectAllStatement);

            // Sorted descending so the first row is the highest active id; getLatestRecordId reads
            // only that row.
            this.selectLatestIdStatement = this.connection.prepareStatement("SELECT record_list_id from "
                    + this.tableName + " WHERE is_deleted=" + NOT_DELETED + " ORDER BY record_list_id DESC");
            this.statements.add(this.selectLatestIdStatement);

            this.selectDeletedStatement = this.connection.prepareStatement("SELECT * from "
                    + this.tableName + " WHERE is_deleted=" + DELETED);
            this.statements.add(this.selectDeletedStatement);

            // Matches only rows not flagged deleted, so getTimestamp and containsRecord treat a
            // flagged id the same as an absent one.
            this.selectByIdStatement = this.connection.prepareStatement("SELECT * from "
                    + this.tableName + " WHERE record_list_id=? AND is_deleted=" + NOT_DELETED);
            this.statements.add(this.selectByIdStatement);

            // The WHERE clause ignores the row's current flag; markDeleted binds DELETED into the
            // first parameter.
            this.updateDeletedStatement = this.connection.prepareStatement("UPDATE " + this.tableName
                    + " SET is_deleted=? WHERE record_list_id=?");
            this.statements.add(this.updateDeletedStatement);

            this.updateTimestampStatement = this.connection.prepareStatement("UPDATE " + this.tableName
                    + " SET timestamp=? WHERE record_list_id=?");
            this.statements.add(this.updateTimestampStatement);

            this.deleteByIdStatement = this.connection.prepareStatement("DELETE FROM " + this.tableName
                    + " WHERE record_list_id=?");
            this.statements.add(this.deleteByIdStatement);

            this.deleteAllStatement = this.connection.prepareStatement("DELETE FROM " + this.tableName);
            this.statements.add(this.deleteAllStatement);
        } catch (SQLException e) {
            DatabaseHelper.logError(e);
        }
    }

    /**
     * Returns the ids of rows not flagged deleted, in whatever order the database yields them,
     * since the query has no ORDER BY. An empty table gives an empty array; a failed query gives
     * null.
     */
    public long[] getActiveRecordIds() {
        ResultSet rs = null;
        long[] result = null;

        synchronized (this.connection) {
            try {
                rs = this.selectActiveStatement.executeQuery();
                ArrayList ids = new ArrayList();
                while (rs.next()) {
                    long id = rs.getLong("record_list_id");
                    ids.add(new Long(id));
                }
                result = new long[ids.size()];
                for (int i = 0; i < ids.size(); i++) {
                    result[i] = ((Long) ids.get(i)).longValue();
                }
                // Closing here and nulling rs lets the finally block skip a second close; that
                // block only acts when an exception left the result set open.
                try {
                    if (rs != null) {
                        rs.close();
                        rs = null;
                    }
                } catch (SQLException e) {
                    DatabaseHelper.logError(e);
                }
            } catch (SQLException e) {
                DatabaseHelper.logError(e);
            } finally {
                try {
                    if (rs != null) {
                        rs.close();
                        rs = null;
                    }
                } catch (SQLException e) {
                    /* ignore */
                }
            }
        }

        return result;
    }

    /**
     * Works like getActiveRecordIds but includes flagged rows and sorts by id ascending; for
     * example, rows 7 (flagged) and 3 give {3, 7}.
     */
    public long[] getAllRecordIds() {
        ResultSet rs = null;
        long[] result = null;

        synchronized (this.connection) {
            try {
                rs = this.selectAllStatement.executeQuery();
                ArrayList ids = new ArrayList();
                while (rs.next()) {
                    long id = rs.getLong("record_list_id");
                    ids.add(new Long(id));
                }
                result = new long[ids.size()];
                for (int i = 0; i < ids.size(); i++) {
                    result[i] = ((Long) ids.get(i)).longValue();
                }
                try {
                    if (rs != null) {
                        rs.close();
                        rs = null;
                    }
                } catch (SQLException e) {
                    DatabaseHelper.logError(e);
                }
            } catch (SQLException e) {
                DatabaseHelper.logError(e);
            } finally {
                try {
                    if (rs != null) {
                        rs.close();
                        rs = null;
                    }
                } catch (SQLException e) {
                    /* ignore */
                }
            }
        }

        return result;
    }

    /**
     * Returns only the ids flagged DELETED, unordered: an empty array when there are none, null if
     * the query fails.
     */
    public long[] getDeletedRecordIds() {
        ResultSet rs = null;
        long[] result = null;

        synchronized (this.connection) {
            try {
                rs = this.selectDeletedStatement.executeQuery();
                ArrayList ids = new ArrayList();
                while (rs.next()) {
                    long id = rs.getLong("record_list_id");
                    ids.add(new Long(id));
                }
                result = new long[ids.size()];
                for (int i = 0; i < ids.size(); i++) {
                    result[i] = ((Long) ids.get(i)).longValue();
                }
                try {
                    if (rs != null) {
                        rs.close();
                        rs = null;
                    }
                } catch (SQLException e) {
                    DatabaseHelper.logError(e);
                }
            } catch (SQLException e) {
                DatabaseHelper.logError(e);
            } finally {
                try {
                    if (rs != null) {
                        rs.close();
                        rs = null;
                    }
                } catch (SQLException e) {
                    /* ignore */
                }
            }
        }

        return result;
    }

    /**
     * Returns the highest record list id among rows not flagged deleted, or -1 when there are none
     * or the query fails; the local variable holds that id.
     */
    public long getLatestRecordId() {
        long timestamp = -1;
        ResultSet rs = null;

        synchronized (this.connection) {
            try {
                rs = this.selectLatestIdStatement.executeQuery();

                if (rs.next()) {
                    timestamp = rs.getLong("record_list_id");
                }
                try {
                    if (rs != null) {
                        rs.close();
                        rs = null;
                    }
                } catch (SQLException e) {
                    DatabaseHelper.logError(e);
                }
            } catch (SQLException e) {
                DatabaseHelper.logError(e);
            } finally {
                try {
                    if (rs != null) {
                        rs.close();
                        rs = null;
                    }
                } catch (SQLException e) {
                    /* ignore */
                }
            }
        }

        return timestamp;
    }

    /**
     * Always inserts the row as not deleted and returns the id passed in, whether or not the
     * insert succeeded. A duplicate id breaks the primary key; the error is only logged and the
     * existing row is left unchanged.
     */
    public long insertRecord(long recordListId, long timestamp) {
        synchronized (this.connection) {
            try {
                this.insertStatement.setLong(1, recordListId);
                this.insertStatement.setLong(2, timestamp);
                this.insertStatement.setInt(3, NOT_DELETED);
                this.insertStatement.executeUpdate();
            } catch (SQLException e) {
                DatabaseHelper.logError(e);
            }
        }

        return recordListId;
    }

    /**
     * Flags the row rather than removing it, so getAllRecordIds and exportToFile still list it
     * while the active queries skip it. An id with no row updates nothing and raises no error.
     */
    public void markDeleted(long recordListId) {
        synchronized (this.connection) {
            try {
                this.updateDeletedStatement.setInt(1, DELETED);
                this.updateDeletedStatement.setLong(2, recordListId);

                @SuppressWarnings("unused")
                int numUpdated = this.updateDeletedStatement.executeUpdate();

            } catch (SQLException e) {
                DatabaseHelper.logError(e);
            }
        }
    }

    /**
     * Removes every row, flagged or not; importFromFile uses it to empty the table before loading
     * a file.
     */
    public void clearRecords() {
        synchronized (this.connection) {
            try {
                this.deleteAllStatement.executeUpdate();
            } catch (SQLException e) {
                DatabaseHelper.logError(e);
            }
        }
    }

    /**
     * Returns the stored timestamp of an active row, or -1 when the id is missing, is flagged
     * deleted, or the query fails.
     */
    public long getTimestamp(long recordListId) {
        long timestamp = -1;
        ResultSet rs = null;

        synchronized (this.connection) {
            try {
                this.selectByIdStatement.setLong(1, recordListId);
                rs = this.selectByIdStatement.executeQuery();

                if (rs.next()) {
                    timestamp = rs.getLong("timestamp");
                }
                try {
                    if (rs != null) {
                        rs.close();
                        rs = null;
                    }
                } catch (SQLException e) {
                    DatabaseHelper.logError(e);
                }
            } catch (SQLException e) {
                DatabaseHelper.logError(e);
            } finally {
                try {
                    if (rs != null) {
                        rs.close();
                        rs = null;
                    }
                } catch (SQLException e) {
                    /* ignore */
                }
            }
        }

        return timestamp;
    }

    /**
     * Updates the timestamp whatever the row's flag, so a flagged row changes too even though
     * getTimestamp will not report it; an unknown id changes nothing.
     */
    public void setTimestamp(long recordListId, long timestamp) {
        synchronized (this.connection) {
            try {
                this.updateTimestampStatement.setLong(1, timestamp);
                this.updateTimestampStatement.setLong(2, recordListId);

                @SuppressWarnings("unused")
                int numUpdated = this.updateTimestampStatement.executeUpdate();

            } catch (SQLException e) {
                DatabaseHelper.logError(e);
            }
        }
    }

    /**
     * True only for a row that exists and is not flagged deleted; a query failure also yields
     * false.
     */
    public boolean containsRecord(long recordListId) {
        boolean containsRecord = false;
        ResultSet rs = null;

        synchronized (this.connection) {
            try {
                this.selectByIdStatement.setLong(1, recordListId);
                rs = this.selectByIdStatement.executeQuery();

                if (rs.next()) {
                    containsRecord = true;
                }
                try {
                    if (rs != null) {
                        rs.close();
                        rs = null;
                    }
                } catch (SQLException e) {
                    DatabaseHelper.logError(e);
                }
            } catch (SQLException e) {
                DatabaseHelper.logError(e);
            } finally {
                try {
                    if (rs != null) {
                        rs.close();
                        rs = null;
                    }
                } catch (SQLException e) {
                    /* ignore */
                }
            }
        }

        return containsRecord;
    }

    /**
     * Writes every row, flagged ones included, in ascending id order, one line per row with id,
     * timestamp and flag separated by tabs. For example, row 42 with timestamp 1000 flagged
     * deleted becomes 42, 1000 and 1 joined by tabs. Returns false if the parent directory cannot
     * be created or if any query or write fails.
     */
    public boolean exportToFile(File file) {
        ResultSet rs = null;
        boolean exported = true;

        synchronized (this.connection) {
            File parent = file.getParentFile();
            // A bare file name has no parent, so no directory is created for it.
            if (parent != null
                    && !parent.exists()) {
                if (!parent.mkdirs()) {
                    return false;
                }
            }

            BufferedWriter writer = null;
            try {
                rs = this.selectAllStatement.executeQuery();
                // The query runs before the file is opened, so a failed query leaves an existing
                // file untouched.
                writer = new BufferedWriter(new FileWriter(file));
                while (rs.next()) {
                    long recordListId = rs.getLong("record_list_id");
                    long timestamp = rs.getLong("timestamp");
                    int isDeleted = rs.getInt("is_deleted");
                    writer.write(Long.toString(recordListId) + "\t"
                            + Long.toString(timestamp) + "\t"
                            + isDeleted);
                    writer.newLine();
                }
                try {
                    if (rs != null) {
                        rs.close();
                        rs = null;
                    }
                } catch (SQLException e) {
                    DatabaseHelper.logError(e);
                }
                writer.flush();
                writer.close();
                writer = null;
            } catch (SQLException e) {
                DatabaseHelper.logError(e);
                exported = false;
            } catch (FileNotFoundException e) {
                e.printStackTrace();
                exported = false;
            } catch (IOException e) {
                e.printStackTrace();
                exported = false;
            } finally {
                try {
                    if (rs != null) {
                        rs.close();
                        rs = null;
                    }
                } catch (SQLException e) {
                    /* ignore */
                }
                // Closes the writer quietly only when an exception skipped the close above, since
                // the normal path has already set it to null.
                FileUtil.closeQuietly(writer);
            }
        }

        return exported;
    }

    /**
     * Replaces the whole index with the lines of a file in the exportToFile format. The file is
     * opened before anything is cleared, so a missing file returns false and leaves the table
     * intact; after that, both this index and LocalBackupDatabase's table are reset. Returns true
     * and refreshes the callback once reading ends, even when the renderer cancelled partway and
     * only the earlier lines were loaded.
     */
    public boolean importFromFile(RestoreLoaderThread renderer, File file) {
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new FileReader(file));
            clearRecords();
            LocalBackupDatabase.resetTable();
            String line = reader.readLine();
            // Cancellation is checked before each line; stopping early keeps the rows already
            // inserted.
            while ((line != null)
                    && !renderer.isCancelled()) {
                String[] record = line.split("\t");
                // Lines without exactly three tab-separated fields are skipped; a blank line, for
                // example, splits into a single field.
                if (record != null
                        && record.length == 3) {
                    try {
                        this.insertStatement.setLong(1, Long.parseLong(record[0]));
                        this.insertStatement.setLong(2, Long.parseLong(record[1]));
                        // The flag is stored as read, so rows exported as deleted come back
                        // flagged deleted.
                        this.insertStatement.setInt(3, Integer.parseInt(record[2]));
                        this.insertStatement.executeUpdate();
                    } catch (SQLException se) {
                        // A failed insert, such as a repeated id in the file, is printed and the
                        // loop moves on to the next line.
                        System.err.println(se);
                    }
                }
                line = reader.readLine();
            }
            reader.close();
            reader = null;
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return false;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        } finally {
            FileUtil.closeQuietly(reader);
        }

        // Reached only when the file was read to its end or to a cancellation without an I/O
        // error.
        this.callback.refresh();

        return true;
    }

    /*-----------------------------------------------------------------*\
                            Overridden Methods
    \*-----------------------------------------------------------------*/

    /**
     * Closes all statements and the database connection.
     */
    @Override
    public void refresh() {
        // i never changes, so each pass removes the current head of the list until the list is
        // empty.
        int i = 0;
        while (!this.statements.isEmpty()) {
            Statement statement = (Statement) this.statements.remove(i);
            try {
                if (statement != null) {
                    statement.close();
                    statement = null;
                }
            } catch (SQLException e) {
                DatabaseHelper.logError(e);
            } finally {
                try {
                    if (statement != null) {
                        statement.close();
                        statement = null;
                    }
                } catch (SQLException e) {
                    /* ignore */
                }
            }
        }

        // Afterwards the connection field is null and every prepared statement is closed;
        // initStatements runs only from the constructor, so this instance does not reopen them.
        try {
            if (connection != null) {
                connection.close();
                connection = null;
            }
        } catch (SQLException e) {
            DatabaseHelper.logError(e);
        } finally {
            try {
                if (connection != null) {
                    connection.close();
                    connection = null;
                }
            } catch (SQLException e) {
                /* ignore */
            }
        }
    }

    /**
     * Probes for the table with a count query whose condition is always false, so it returns no
     * data yet still fails on a missing table; any failure counts as absent. A failure while
     * closing the result set or statement is thrown to the caller.
     */
    private boolean tableExists(Connection connection, String tableName) throws SQLException {
        PreparedStatement ps = null;
        ResultSet rs = null;

        // The query fails if the table is missing, so success means it exists.
        try {
            ps = connection.prepareStatement("SELECT COUNT(*) FROM "
                    + tableName
                    + " WHERE 1 = 2");
            rs = ps.executeQuery();
            return true;
        } catch (SQLException ex) {
        } finally {
            if (rs != null) {
                rs.close();
                rs = null;
            }
            if (ps != null) {
                ps.close();
                ps = null;
            }
        }

        return false;
    }

}
