/*
 * Records which digest and file size pairs of content are already known, in the Derby table
 * md5_table, together with the device ID each pair came from. The constructor opens one autocommit
 * connection, creates the table and a source_device_id index when needed, and prepares every
 * statement once. The query and update methods reuse those statements while holding the
 * connection's lock, so parameters set by one thread are not overwritten by another mid-query. SQL
 * errors are printed and turned into false or 0 results rather than thrown.
 */
package com.solnorel.application.longcube.mediacenter.datastore.file;

import com.solnorel.application.longcube.mediacenter.db.DerbyDatabaseController;
import com.solnorel.application.longcube.mediacenter.db.DerbyDatabaseRequester;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;

public class MD5Store extends DerbyDatabaseRequester {

    private String tableName = null;
    
    private Connection conn = null;
    private Statement statement = null;
    
    private PreparedStatement psInsert = null;
    private PreparedStatement psSelect = null;
    private PreparedStatement psSelectSourceID = null;
    private PreparedStatement psSelectAll = null;
    private PreparedStatement psDelete = null;
    private PreparedStatement psDeleteAll = null;
    
    /**
     * Every statement created is added here so closeDatabaseConnection can close them all.
     * Elements are cast back to Statement when removed.
     */
    private ArrayList statements = new ArrayList();

    /**
     * Starts false in each new instance, so when the table already exists the constructor attempts
     * CREATE INDEX again. Any SQLException from that attempt is only printed.
     */
    private boolean indexCreated = false;

    public MD5Store() {
        initializeDatabaseConnection();
    }

    private void initializeDatabaseConnection() {

        this.tableName = "md5_table";

        DerbyDatabaseController.loadDriver();

        try {
            conn = DerbyDatabaseController.getConnection();

            // Each insert or delete is committed as soon as it executes, with no explicit commit.
            conn.setAutoCommit(true);

            statement = conn.createStatement();
            statements.add(statement);

            if (!this.tableExists(conn, tableName)) {
                statement.execute("CREATE TABLE " + tableName
                        + "(md5 varchar(64), file_size bigint, source_device_id bigint, PRIMARY KEY (md5, file_size))");
                this.createIndexOnLatestBackupRecords();
                System.out.println(tableName + " created.");
            } else if (!indexCreated) {
                createIndexOnLatestBackupRecords();
            }
            psInsert = conn.prepareStatement("insert into " + tableName + " values (?, ?, ?)");
            statements.add(psInsert);

            psSelect = conn.prepareStatement("SELECT * from " + tableName + " WHERE md5=? AND file_size=?");
            statements.add(psSelect);

            psSelectSourceID = conn.prepareStatement("SELECT source_device_id from " + tableName + " WHERE md5=?");
            statements.add(psSelectSourceID);

            psSelectAll = conn.prepareStatement("SELECT * from " + tableName);
            statements.add(psSelectAll);

            psDelete = conn.prepareStatement("DELETE FROM " + tableName + " WHERE md5=? AND file_size=?");
            statements.add(psDelete);

            psDeleteAll = conn.prepareStatement("DELETE FROM " + tableName);
            statements.add(psDeleteAll);

        } catch (SQLException exp) {
            DerbyDatabaseController.printSQLException(exp);
        }
    }

    /**
     * The flag is set even when creation fails, because the SQLException is caught inside the
     * block.
     */
    private void createIndexOnLatestBackupRecords() {
        synchronized (conn) {
            try {
                statement.execute("CREATE INDEX " + tableName + "_source_device_id ON " + tableName + "(source_device_id)");
            } catch (SQLException exp) {
                DerbyDatabaseController.printSQLException(exp);
            }
        }
        indexCreated = true;
    }

    /**
     * The check and the insert run under the same lock. A pair already present keeps its original
     * source device ID and the call still returns true. False means only that the insert failed.
     */
    public boolean putMD5(String md5, long fileSize, long sourceDeviceID) {

        synchronized (conn) {
            if (!this.md5Exists(md5, fileSize)) {
                try {
                    psInsert.setString(1, md5);
                    psInsert.setLong(2, fileSize);
                    psInsert.setLong(3, sourceDeviceID);
                    psInsert.executeUpdate();
                } catch (SQLException exp) {
                    DerbyDatabaseController.printSQLException(exp);
                    return false;
                }
            }
        }
        return true;
    }

    public void deleteAll() {

        synchronized (conn) {
            try {
                psDeleteAll.executeUpdate();
            } catch (SQLException exp) {
                DerbyDatabaseController.printSQLException(exp);
            }
        }        
    }

    /**
     * Filters on md5 alone. Rows with the same digest but different sizes can all match, and
     * without ORDER BY the row returned first is not fixed. Returns 0 when nothing matches or on
     * error, the same value FileStore stores for scanned files.
     */
    public long getSourceID(String md5) {

        synchronized (conn) {
            long sourceID = 0;
            ResultSet rs = null;
            try {
                psSelectSourceID.setString(1, md5);

                rs = psSelectSourceID.executeQuery();

                // The first record matching the md5 is used.
                if (rs.next()) {
                    sourceID = rs.getLong("source_device_id");
                }
                // Closing here and nulling rs means the finally block closes it only when an
                // exception skipped this step.
                try {
                    if (rs != null) {
                        rs.close();
                        rs = null;
                    }
                } catch (SQLException exp) {
                    DerbyDatabaseController.printSQLException(exp);
                }
            } catch (SQLException exp) {
                DerbyDatabaseController.printSQLException(exp);
            } finally {
                try {
                    if (rs != null) {
                        rs.close();
                        rs = null;
                    }
                } catch (SQLException exp) {
                }
            }

            return sourceID;
        }        
    }
    
    /**
     * An SQL error gives false, so a database failure looks the same as unknown content.
     */
    public boolean md5Exists(String md5, long fileSize) {

        synchronized (conn) {
            boolean md5Exists = false;
            ResultSet rs = null;
            try {
                psSelect.setString(1, md5);
                psSelect.setLong(2, fileSize);

                rs = psSelect.executeQuery();

                // (md5, file_size) is the primary key, so there is at most one record.
                if (rs.next()) {
                    md5Exists = true;
                }
                try {
                    if (rs != null) {
                        rs.close();
                        rs = null;
                    }
                } catch (SQLException exp) {
                    DerbyDatabaseController.printSQLException(exp);
                }
            } catch (SQLException exp) {
                DerbyDatabaseController.printSQLException(exp);
            } finally {
                try {
                    if (rs != null) {
                        rs.close();
                        rs = null;
                    }
                } catch (SQLException exp) {
                }
            }

            return md5Exists;            
        }            
    }

    @Override
    public void closeDatabaseConnection() {
        int index = 0;
        // Always removes index 0 until the list is empty. A failure to close one statement is
        // printed, and the loop goes on to the next.
        while (!statements.isEmpty()) {
            Statement stmt = (Statement) statements.remove(index);
            try {
                if (stmt != null) {
                    stmt.close();
                    stmt = null;
                }
            } catch (SQLException exp) {
                DerbyDatabaseController.printSQLException(exp);
            } finally {
                try {
                    if (stmt != null) {
                        stmt.close();
                        stmt = null;
                    }
                } catch (SQLException exp) {
                }
            }
        }

        try {
            if (conn != null) {
                conn.close();
                // Setting conn to null makes a second call skip closing the connection.
                conn = null;
            }
        } catch (SQLException exp) {
            DerbyDatabaseController.printSQLException(exp);
        } finally {
            try {
                if (conn != null) {
                    conn.close();
                    conn = null;
                }
            } catch (SQLException exp) {
            }
        }
    }
}
