/*
 * Keeps a Derby table of file records (id, name, relative path, digest, length, created and
 * modified times, type, favourite flag, device id) and serves lookups, paging, counting,
 * insert-or-update, deletion and a text export over one connection. The constructor opens the
 * connection, creates the table and its indexes when the table is missing, and prepares the fixed
 * statements that later calls reuse with new parameters. Queries filtered by favourite flag or
 * type build their SQL text on each call and prepare a fresh statement for it. Every query and
 * update method locks on the connection object, so the shared prepared statements are never bound
 * by two threads at once. closeDatabaseConnection closes all tracked statements and then the
 * connection, so it must be the last call on an instance.
 */
package com.solnorel.application.longcube.mediacenter.datastore.file;

import com.solnorel.application.longcube.mediacenter.db.DerbyDatabaseController;
import com.solnorel.application.longcube.mediacenter.db.DerbyDatabaseRequester;
import com.solnorel.util.FileAttrs;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class FileTable extends DerbyDatabaseRequester {

    /**
     * Set to a fixed name during initialization and spliced into every SQL string built here.
     */
    private String tableName = null;
    /**
     * The single connection for this instance, also used as the lock object by each data method;
     * it becomes null after closeDatabaseConnection.
     */
    private Connection conn = null;
    /**
     * Plain statement used only for the CREATE TABLE and CREATE INDEX text.
     */
    private Statement statement = null;
    /**
     * Statements from here down are prepared once and rebound on each call; because they hold
     * parameter state between setX and execute, calls that use them lock on conn.
     */
    private PreparedStatement psInsert = null;
    private PreparedStatement psSelectWithID = null;
    private PreparedStatement psSelectWithRelativePath = null;
    private PreparedStatement psSelectWithRelativePathLengthTimeAndType = null;
    private PreparedStatement psSelectAll = null;
    private PreparedStatement psDeleteWithRelativePath = null;
    private PreparedStatement psUpdateWithRelativePath = null;
    private PreparedStatement psDeleteAll = null;
    /**
     * Base SELECT that the paged getFiles extends with an optional WHERE clause and then
     * selectSQL2.
     */
    private String selectSQL1 = null;
    /**
     * Format template whose placeholders are, in order, sort column, direction, row offset and row
     * count.
     */
    private String selectSQL2 = null;
    /**
     * Base COUNT query that getNumberOfFiles extends with the same WHERE clauses the paged
     * getFiles builds.
     */
    private String selectNumFilesSQL = null;

    /**
     * Column names are public so callers can pass them as the sort column of the paged getFiles.
     */
    public static final String COLUMN_NAME_FILE_NAME = "file_name";
    public static final String COLUMN_NAME_LENGTH = "length";
    public static final String COLUMN_NAME_CREATED_TIME = "created_time";
    public static final String COLUMN_NAME_MODIFIED_TIME = "modified_time";
    public static final String COLUMN_NAME_TYPE = "type";

    /**
     * Whitelist for the sort column: the paged getFiles splices columnName straight into SQL text,
     * so it accepts only these five names and returns null otherwise.
     */
    private final List<String> validColumnList = Arrays.asList(COLUMN_NAME_FILE_NAME, COLUMN_NAME_LENGTH,
            COLUMN_NAME_CREATED_TIME, COLUMN_NAME_MODIFIED_TIME, COLUMN_NAME_TYPE);

    /**
     * Records each statement created in initialization so closeDatabaseConnection can close them
     * before the connection.
     */
    private final ArrayList statements = new ArrayList();
    /**
     * Per-instance flag that starts false, so every new FileTable on an existing table still runs
     * the index creation once.
     */
    private boolean indexCreated = false;

    /**
     * All setup happens here; an SQLException during setup is only printed, which leaves later
     * fields null.
     */
    public FileTable() {
        this.initializeDatabaseConnection();
    }

    /**
     * Loads the driver before asking for a connection; with auto-commit on, each insert, update
     * and delete is committed by itself and no method here calls commit.
     */
    private synchronized void initializeDatabaseConnection() {
        tableName = "file_table";
        DerbyDatabaseController.loadDriver();
        try {
            conn = DerbyDatabaseController.getConnection();
            conn.setAutoCommit(true);
            statement = conn.createStatement();
            statements.add(statement);
            // The table and its indexes are created only when the table is absent; an existing
            // table gets only the index step.
            if (!tableExists(conn, tableName)) {
                // file_id is the primary key, so an insert with a repeated id fails;
                // relative_file_path has no unique constraint, which is why the lookups by path
                // read only the first matching row. favourite is an int where 1 means favourite.
                statement.execute("CREATE TABLE " + tableName
                        + "(file_id varchar(40), "
                        + COLUMN_NAME_FILE_NAME + " varchar(256), "
                        + "relative_file_path varchar(" + 4096 + "), "
                        + "digest varchar(64), "
                        + COLUMN_NAME_LENGTH + " bigint, "
                        + COLUMN_NAME_CREATED_TIME + " bigint, "
                        + COLUMN_NAME_MODIFIED_TIME + " bigint, "
                        + COLUMN_NAME_TYPE + " varchar(20), "
                        + "favourite int, "
                        + "device_id bigint, "
                        + "PRIMARY KEY (file_id)" + ")");
                createIndexOnLatestBackupRecords();
                System.out.println(tableName + " created.");
            } else if (!indexCreated) {
                createIndexOnLatestBackupRecords();
            }

            // The ten placeholders follow the CREATE TABLE column order: file_id, file_name,
            // relative_file_path, digest, length, created_time, modified_time, type, favourite,
            // device_id; putFile binds them in that order.
            psInsert = conn.prepareStatement("insert into " + tableName + " values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?)");
            statements.add(psInsert);
            psSelectWithID = conn.prepareStatement("SELECT * from " + tableName + " WHERE file_id=?");
            statements.add(psSelectWithID);
            psSelectWithRelativePath = conn.prepareStatement("SELECT * from " + tableName + " WHERE relative_file_path=?");
            statements.add(psSelectWithRelativePath);
            // Four-way match used by fileNotExistOrChanged; its columns match the composite index
            // created in createIndexOnLatestBackupRecords.
            psSelectWithRelativePathLengthTimeAndType = conn.prepareStatement("SELECT * from " + tableName
                    + " WHERE relative_file_path=? AND " + COLUMN_NAME_LENGTH + "=? AND " + COLUMN_NAME_MODIFIED_TIME + "=? AND " + COLUMN_NAME_TYPE + "=?");
            statements.add(psSelectWithRelativePath);
            psSelectAll = conn.prepareStatement("SELECT * from " + tableName);
            statements.add(psSelectAll);
            psDeleteWithRelativePath = conn.prepareStatement("DELETE FROM " + tableName + " WHERE relative_file_path=?");
            statements.add(psDeleteWithRelativePath);
            // Keyed by relative path and sets only digest, length, times, type and device_id, so
            // file_id, file_name and favourite keep their stored values.
            psUpdateWithRelativePath = conn.prepareStatement("UPDATE "
                    + tableName + " SET digest=?, " + COLUMN_NAME_LENGTH
                    + "=?, " + COLUMN_NAME_CREATED_TIME + "=?, " + COLUMN_NAME_MODIFIED_TIME
                    + "=?, " + COLUMN_NAME_TYPE + "=?, device_id=? WHERE relative_file_path=?");
            statements.add(psUpdateWithRelativePath);
            psDeleteAll = conn.prepareStatement("DELETE FROM " + tableName);
            statements.add(psDeleteAll);

            selectSQL1 = "SELECT * FROM " + tableName;
            // For example, sorting by length descending on page 3 with 20 rows fills this as "
            // ORDER BY length DESC OFFSET 40 ROWS FETCH NEXT 20 ROWS ONLY".
            selectSQL2 = " ORDER BY %s %s OFFSET %d ROWS FETCH NEXT %d ROWS ONLY";

            selectNumFilesSQL = "SELECT count(*) FROM " + tableName;

        } catch (SQLException e) {
            // Errors are printed and not rethrown, so the object is still built and later calls
            // would meet whichever fields stayed null.
            DerbyDatabaseController.printSQLException(e);
        }
    }

    /**
     * Builds six indexes that match the access paths here: path lookups, the
     * path/length/modified/type check, type filters, favourite filters with and without type, and
     * digest.
     */
    private void createIndexOnLatestBackupRecords() {
        synchronized (conn) {
            // The statements run in sequence inside one try, so the first CREATE INDEX that raises
            // an SQLException is printed and the ones after it are skipped.
            try {
                statement.execute("CREATE INDEX " + tableName + "_relative_file_path ON " + tableName + "(relative_file_path)");
                statement.execute("CREATE INDEX " + tableName + "_relative_file_path_length_modified_time_type ON " + tableName + "(relative_file_path, " + FileTable.COLUMN_NAME_LENGTH + ", " + FileTable.COLUMN_NAME_MODIFIED_TIME + ", " + FileTable.COLUMN_NAME_TYPE + ")");
                statement.execute("CREATE INDEX " + tableName + "_type ON " + tableName + "(" + COLUMN_NAME_TYPE + ")");
                statement.execute("CREATE INDEX " + tableName + "_favourite_type ON " + tableName + "(favourite, " + COLUMN_NAME_TYPE + ")");
                statement.execute("CREATE INDEX " + tableName + "_favourite ON " + tableName + "(favourite)");
                statement.execute("CREATE INDEX " + tableName + "_digest ON " + tableName + "(digest)");
            } catch (SQLException e) {
                DerbyDatabaseController.printSQLException(e);
            }
        }
        // Set even when an index statement failed, so this instance makes no second attempt.
        indexCreated = true;
    }

    /**
     * Reads every row through the prepared SELECT *; returns an empty array for an empty table and
     * null when the query throws.
     */
    protected FileObject[] getFiles() {
        synchronized (conn) {

            ResultSet rs = null;
            FileObject[] fileObjects = null;
            try {
                rs = psSelectAll.executeQuery();
                ArrayList fileObjectList = new ArrayList();
                while (rs.next()) {
                    String id = rs.getString("file_id");
                    String fileName = rs.getString(COLUMN_NAME_FILE_NAME);
                    String relativeFilePath = rs.getString("relative_file_path");
                    String digest = rs.getString("digest");
                    long length = rs.getLong(COLUMN_NAME_LENGTH);
                    long createdTime = rs.getLong(COLUMN_NAME_CREATED_TIME);
                    long modifiedTime = rs.getLong(COLUMN_NAME_MODIFIED_TIME);
                    String type = rs.getString(COLUMN_NAME_TYPE);
                    // Only the stored value 1 maps to true; 0 or any other number reads as not
                    // favourite.
                    boolean favourite = rs.getInt("favourite") == 1;
                    long deviceID = rs.getLong("device_id");
                    fileObjectList.add(new FileObject(id, fileName, relativeFilePath, digest, length,
                            createdTime, modifiedTime, type, favourite, deviceID));
                }
                // The raw list is copied into a typed array, so each element is cast back to
                // FileObject.
                fileObjects = new FileObject[fileObjectList.size()];
                for (int i = 0; i < fileObjectList.size(); i++) {
                    fileObjects[i] = (FileObject) fileObjectList.get(i);
                }
                try {
                    if (rs != null) {
                        rs.close();
                        // Nulling rs after the in-body close keeps the finally block from closing
                        // it a second time; the finally block covers the case where an exception
                        // skipped this close.
                        rs = null;
                    }
                } catch (SQLException e) {
                    DerbyDatabaseController.printSQLException(e);
                }
            } catch (SQLException e) {
                DerbyDatabaseController.printSQLException(e);
            } finally {
                try {
                    if (rs != null) {
                        rs.close();
                        rs = null;
                    }
                } catch (SQLException e) {
                }
            }
            return fileObjects;
        }
    }

    /**
     * Counts rows matching the optional favourite flag and the given types; the SQL text is built
     * per call, so a new statement is prepared and closed each time. Returns 0 when preparing or
     * running the query fails.
     */
    public int getNumberOfFiles(boolean favouriteOnly, final List<String> types) {

        synchronized (conn) {
            int rows = 0;
            ResultSet rs = null;

            String favouriteConstraint = null;
            if (favouriteOnly) {
                favouriteConstraint = " favourite=1";
            }

            // count marks whether a valid type has been seen yet, choosing between starting
            // typeString and appending an OR term.
            int count = 0;
            String typeString = null;
            if (types != null) {

                for (String type : types) {
                    // Types are quoted into the SQL text, so only values that pass
                    // FileAttrs.isValidType are added; others are skipped without notice.
                    if (FileAttrs.isValidType(type)) {
                        if (count == 0) {
                            typeString = COLUMN_NAME_TYPE + "='" + type + "'";
                        } else {
                            typeString += " OR " + COLUMN_NAME_TYPE + "='" + type + "'";
                        }
                        count++;
                    }
                }
            }

            // If types is null, empty or has no valid entry, typeString stays null and no type
            // filter applies. With favouriteOnly true and valid types a and b, the text becomes
            // "SELECT count(*) FROM file_table WHERE  favourite=1 AND (type='a' OR type='b')"; the
            // parentheses keep the AND over the whole OR list.
            String withConstraintSQL = null;
            if ((favouriteConstraint != null) && (typeString == null)) {
                withConstraintSQL = selectNumFilesSQL +  " WHERE " + favouriteConstraint;
            } else if ((favouriteConstraint == null) && (typeString != null)) {
                withConstraintSQL = selectNumFilesSQL + " WHERE (" + typeString + ")";
            } else if ((favouriteConstraint != null) && (typeString != null)) {
                withConstraintSQL = selectNumFilesSQL+ " WHERE " + favouriteConstraint + " AND (" + typeString + ")";
            } else {
                withConstraintSQL = selectNumFilesSQL;
            }

            PreparedStatement ps = null;
            try {
                ps = conn.prepareStatement(withConstraintSQL);
            } catch (SQLException e) {
                DerbyDatabaseController.printSQLException(e);
            }
            if (ps == null) {
                // rows is still 0 here, so a failed prepare looks the same to callers as an empty
                // match.
                return rows;
            }

            try {
                rs = ps.executeQuery();
                // COUNT(*) returns one row, read by column index 1.
                if (rs.next()) {
                    rows = rs.getInt(1);
                }
                try {
                    if (rs != null) {
                        rs.close();
                        rs = null;
                    }
                } catch (SQLException e) {
                    DerbyDatabaseController.printSQLException(e);
                }

                ps.close();
            } catch (SQLException ex) {
                Logger.getLogger(FileTable.class.getName()).log(Level.SEVERE, null, ex);
            }

            return rows;
        }
    }

    /**
     * Writes one line per row as relativePath|digest; a null column prints as the text "null". The
     * file is created if missing, and FileWriter truncates any existing content.
     */
    public void writeFileList(String fileListPath) throws IOException {

        File file = new File(fileListPath);
        if (!file.exists()) {
            file.createNewFile();
        }
        // The writer is opened before taking the lock so file setup does not hold the connection;
        // it is closed after the lock is released.
        BufferedWriter bw = new BufferedWriter(new FileWriter(file));
        synchronized (conn) {

            ResultSet rs = null;
            PreparedStatement ps = null;

            String sql = selectSQL1;
            try {
                ps = conn.prepareStatement(sql);
            } catch (SQLException e) {
                DerbyDatabaseController.printSQLException(e);
            }
            // When preparing fails the file is left with no lines, since the writer was already
            // opened and truncated.
            if (ps != null) {
                try {
                    rs = ps.executeQuery();

                    while (rs.next()) {
                        String relativePath = rs.getString("relative_file_path");
                        String fileDigest = rs.getString("digest");
                        bw.write(relativePath + "|" + fileDigest);
                        bw.newLine();
                    }

                    try {
                        if (rs != null) {
                            rs.close();
                            rs = null;
                        }
                    } catch (SQLException e) {
                        DerbyDatabaseController.printSQLException(e);
                    }

                    ps.close();
                } catch (SQLException ex) {
                    Logger.getLogger(FileTable.class.getName()).log(Level.SEVERE, null, ex);
                }
            }
        }
        bw.close();
    }

    /**
     * @param page starts from 1.
     * @param pageSize
     */
    public FileObject[] getFiles(int page, int pageSize, String columnName,
            String order, boolean favouriteOnly, final List<String> types) {

        // Returns null for a sort column outside validColumnList, a direction other than ASC or
        // DESC in any case, a failed prepare or a failed query; a page past the last row gives an
        // empty array.
        synchronized (conn) {
            ResultSet rs = null;

            // validate column name and order to protect SQL from SQL injection
            if (!validColumnList.contains(columnName)) {
                return null;
            }
            if (!(order.equalsIgnoreCase("ASC") || order.equalsIgnoreCase("DESC"))) {
                return null;
            }

            String favouriteConstraint = null;
            if (favouriteOnly) {
                favouriteConstraint = " favourite=1";
            }

            // Type filtering follows the same rules as getNumberOfFiles: only types passing
            // FileAttrs.isValidType are joined with OR, and none valid means no type filter.
            int count = 0;
            String typeString = null;
            if (types != null) {

                for (String type : types) {
                    if (FileAttrs.isValidType(type)) {
                        if (count == 0) {
                            typeString = COLUMN_NAME_TYPE + "='" + type + "'";
                        } else {
                            typeString += " OR " + COLUMN_NAME_TYPE + "='" + type + "'";
                        }
                        count++;
                    }
                }
            }

            String withConstraintSQL = null;
            if ((favouriteConstraint != null) && (typeString == null)) {
                withConstraintSQL = selectSQL1 +  " WHERE " + favouriteConstraint + selectSQL2;
            } else if ((favouriteConstraint == null) && (typeString != null)) {
                withConstraintSQL = selectSQL1 + " WHERE (" + typeString + ") " + selectSQL2;
            } else if ((favouriteConstraint != null) && (typeString != null)) {
                withConstraintSQL = selectSQL1 + " WHERE " + favouriteConstraint + " AND (" + typeString + ") " + selectSQL2;
            } else {
                withConstraintSQL = selectSQL1 + selectSQL2;
            }

            // The offset is (page - 1) * pageSize; for page 3 with pageSize 20 it skips 40 rows
            // and fetches the next 20. The order value is passed as the caller gave it, for
            // example "asc".
            String sql = String.format(withConstraintSQL, columnName, order, ((page - 1) * pageSize), pageSize);
            PreparedStatement ps = null;
            try {
                // The SQL text changes with each filter and page, so a fresh statement is prepared
                // here and closed after reading.
                ps = conn.prepareStatement(sql);
            } catch (SQLException e) {
                DerbyDatabaseController.printSQLException(e);
            }
            if (ps == null) {
                return null;
            }

            FileObject[] fileObjects = null;
            try {
                rs = ps.executeQuery();
                ArrayList fileObjectList = new ArrayList();
                while (rs.next()) {
                    String id = rs.getString("file_id");
                    String fileName = rs.getString(FileTable.COLUMN_NAME_FILE_NAME);
                    String relativeFilePath = rs.getString("relative_file_path");
                    String digest = rs.getString("digest");
                    long length = rs.getLong(FileTable.COLUMN_NAME_LENGTH);
                    long createdTime = rs.getLong(FileTable.COLUMN_NAME_CREATED_TIME);
                    long modifiedTime = rs.getLong(FileTable.COLUMN_NAME_MODIFIED_TIME);
                    String type = rs.getString(FileTable.COLUMN_NAME_TYPE);
                    boolean favourite = rs.getInt("favourite") == 1;
                    long deviceID = rs.getLong("device_id");
                    fileObjectList.add(new FileObject(id, fileName, relativeFilePath, digest, length,
                            createdTime, modifiedTime, type, favourite, deviceID));
                }
                fileObjects = new FileObject[fileObjectList.size()];
                for (int i = 0; i < fileObjectList.size(); i++) {
                    fileObjects[i] = (FileObject) fileObjectList.get(i);
                }

                try {
                    if (rs != null) {
                        rs.close();
                        rs = null;
                    }
                } catch (SQLException e) {
                    DerbyDatabaseController.printSQLException(e);
                }

                ps.close();
            } catch (SQLException ex) {
                Logger.getLogger(FileTable.class.getName()).log(Level.SEVERE, null, ex);
            }

            return fileObjects;
        }
    }

    /**
     * Inserts a new row or updates the row stored under the same relative path, leaving an
     * identical row untouched. The id and fileName arguments are used only on insert, and an
     * inserted row starts with favourite 0.
     */
    public void putFile(String id, String fileName, String relativeFilePath, String digest,
            long length, long createdTime, long modifiedTime, String type,
            long deviceID) {

        synchronized (conn) {
            // The comparison covers path, digest, length, both times and type but not device ID,
            // so a change only in deviceID counts as the same and is not written. This call takes
            // the same conn lock again, which Java monitors allow on the same thread.
            FileExistStatus status = fileExists(relativeFilePath, digest, length,
                    createdTime, modifiedTime, type);
            if (FileExistStatus.EXIST_DIFFERENT == status) {
                try {
                    psUpdateWithRelativePath.setString(1, digest);
                    psUpdateWithRelativePath.setLong(2, length);
                    psUpdateWithRelativePath.setLong(3, createdTime);
                    psUpdateWithRelativePath.setLong(4, modifiedTime);
                    psUpdateWithRelativePath.setString(5, type);
                    psUpdateWithRelativePath.setLong(6, deviceID);
                    psUpdateWithRelativePath.setString(7, relativeFilePath);
                    psUpdateWithRelativePath.executeUpdate();
                } catch (SQLException e) {
                    DerbyDatabaseController.printSQLException(e);
                }
            } else if (FileExistStatus.NOT_EXIST == status) {
                try {
                    psInsert.setString(1, id);
                    psInsert.setString(2, fileName);
                    psInsert.setString(3, relativeFilePath);
                    psInsert.setString(4, digest);
                    psInsert.setLong(5, length);
                    psInsert.setLong(6, createdTime);
                    psInsert.setLong(7, modifiedTime);
                    psInsert.setString(8, type);
                    psInsert.setInt(9, 0);
                    psInsert.setLong(10, deviceID);
                    psInsert.executeUpdate();
                } catch (SQLException e) {
                    DerbyDatabaseController.printSQLException(e);
                }
            }
        }
    }

    /**
     * Removes every row with this path, not only the first, since the path column is not unique.
     */
    public void deleteFileWithRelativePath(String relativePath) {
        synchronized (conn) {
            try {
                psDeleteWithRelativePath.setString(1, relativePath);
                psDeleteWithRelativePath.executeUpdate();
            } catch (SQLException e) {
                DerbyDatabaseController.printSQLException(e);
            }
        }
    }

    /**
     * Clears the whole table in one statement; the table itself and its indexes stay.
     */
    public void deleteAllFiles() {
        synchronized (conn) {
            try {
                psDeleteAll.executeUpdate();
            } catch (SQLException e) {
                DerbyDatabaseController.printSQLException(e);
            }
        }
    }

    /**
     * Returns false only when a row matches path, length, modified time and type exactly; digest
     * and created time are not compared. A failed query also yields true, treating the file as new
     * or changed.
     */
    public boolean fileNotExistOrChanged(String relativeFilePath,
            long length, long modifiedTime, String type) {
        synchronized (conn) {
            boolean notExist = true;
            ResultSet rs = null;
            try {
                psSelectWithRelativePathLengthTimeAndType.setString(1, relativeFilePath);
                psSelectWithRelativePathLengthTimeAndType.setLong(2, length);
                psSelectWithRelativePathLengthTimeAndType.setLong(3, modifiedTime);
                psSelectWithRelativePathLengthTimeAndType.setString(4, type);
                rs = psSelectWithRelativePathLengthTimeAndType.executeQuery();
                if (rs.next()) {
                    notExist = false;
                }
                try {
                    if (rs != null) {
                        rs.close();
                        rs = null;
                    }
                } catch (SQLException e) {
                    DerbyDatabaseController.printSQLException(e);
                }
            } catch (SQLException e) {
                DerbyDatabaseController.printSQLException(e);
            } finally {
                try {
                    if (rs != null) {
                        rs.close();
                        rs = null;
                    }
                } catch (SQLException e) {
                }
            }
            return notExist;
        }
    }

    /**
     * Returns the row for this id or null when none matches or the query throws; file_id is the
     * primary key, so at most one row can match.
     */
    public FileObject getFileWithID(String fileID) {
        synchronized (conn) {

            FileObject fileObject = null;

            ResultSet rs = null;
            try {
                psSelectWithID.setString(1, fileID);
                rs = psSelectWithID.executeQuery();
                if (rs.next()) {
                    String id = rs.getString("file_id");
                    String fileName = rs.getString(FileTable.COLUMN_NAME_FILE_NAME);
                    String relativeFilePath = rs.getString("relative_file_path");
                    String digest = rs.getString("digest");
                    long length = rs.getLong(FileTable.COLUMN_NAME_LENGTH);
                    long createdTime = rs.getLong(FileTable.COLUMN_NAME_CREATED_TIME);
                    long modifiedTime = rs.getLong(FileTable.COLUMN_NAME_MODIFIED_TIME);
                    String type = rs.getString(FileTable.COLUMN_NAME_TYPE);
                    boolean favourite = rs.getInt("favourite") == 1;
                    long deviceID = rs.getLong("device_id");
                    fileObject = new FileObject(id, fileName, relativeFilePath, digest, length,
                            createdTime, modifiedTime, type, favourite, deviceID);
                }

                try {
                    if (rs != null) {
                        rs.close();
                        rs = null;
                    }
                } catch (SQLException e) {
                    DerbyDatabaseController.printSQLException(e);
                }

            } catch (SQLException e) {
                DerbyDatabaseController.printSQLException(e);
            } finally {
                try {
                    if (rs != null) {
                        rs.close();
                        rs = null;
                    }
                } catch (SQLException e) {
                }
            }
            return fileObject;
        }
    }

    /**
     * Returns the first row with this path or null; the relativeFilePath in the result is the
     * argument, not the stored column, which the WHERE clause makes equal anyway.
     */
    public FileObject getFileWithRelativePath(String relativeFilePath) {
        synchronized (conn) {

            FileObject fileObject = null;

            ResultSet rs = null;
            try {
                psSelectWithRelativePath.setString(1, relativeFilePath);
                rs = psSelectWithRelativePath.executeQuery();
                if (rs.next()) {
                    String id = rs.getString("file_id");
                    String fileName = rs.getString(FileTable.COLUMN_NAME_FILE_NAME);
                    String digest = rs.getString("digest");
                    long length = rs.getLong(FileTable.COLUMN_NAME_LENGTH);
                    long createdTime = rs.getLong(FileTable.COLUMN_NAME_CREATED_TIME);
                    long modifiedTime = rs.getLong(FileTable.COLUMN_NAME_MODIFIED_TIME);
                    String type = rs.getString(FileTable.COLUMN_NAME_TYPE);
                    boolean favourite = rs.getInt("favourite") == 1;
                    long deviceID = rs.getLong("device_id");
                    fileObject = new FileObject(id, fileName, relativeFilePath, digest, length,
                            createdTime, modifiedTime, type, favourite, deviceID);
                }

                try {
                    if (rs != null) {
                        rs.close();
                        rs = null;
                    }
                } catch (SQLException e) {
                    DerbyDatabaseController.printSQLException(e);
                }

            } catch (SQLException e) {
                DerbyDatabaseController.printSQLException(e);
            } finally {
                try {
                    if (rs != null) {
                        rs.close();
                        rs = null;
                    }
                } catch (SQLException e) {
                }
            }
            return fileObject;
        }
    }

    /**
     * True only when the first row with this path also has the same digest and length; digest must
     * not be null, since digest.equals is called on it once a row is found.
     */
    public boolean fileExists(String relativeFilePath, String digest, long length) {
        synchronized (conn) {
            boolean exists = false;

            ResultSet rs = null;
            try {
                psSelectWithRelativePath.setString(1, relativeFilePath);
                rs = psSelectWithRelativePath.executeQuery();
                if (rs.next()) {
                    String relativePath = rs.getString("relative_file_path");
                    String fileDigest = rs.getString("digest");
                    long fileSize = rs.getLong(COLUMN_NAME_LENGTH);
                    if (relativeFilePath.equals(relativePath) && digest.equals(fileDigest)
                            && length == fileSize) {
                        exists = true;
                    }
                }

                try {
                    if (rs != null) {
                        rs.close();
                        rs = null;
                    }
                } catch (SQLException e) {
                    DerbyDatabaseController.printSQLException(e);
                }

            } catch (SQLException e) {
                DerbyDatabaseController.printSQLException(e);
            } finally {
                try {
                    if (rs != null) {
                        rs.close();
                        rs = null;
                    }
                } catch (SQLException e) {
                }
            }
            return exists;
        }
    }

    /**
     * Gives a three-way answer for putFile: NOT_EXIST when no row has this path or the query
     * fails, EXIST_THE_SAME when digest, length, both times and type all match the first row, and
     * EXIST_DIFFERENT otherwise. type and digest must not be null once a row is found.
     */
    private FileExistStatus fileExists(String relativeFilePath, String digest,
            long length, long createdTime, long modifiedTime, String type) {
        synchronized (conn) {
            FileExistStatus existStatus = FileExistStatus.NOT_EXIST;

            ResultSet rs = null;
            try {
                psSelectWithRelativePath.setString(1, relativeFilePath);
                rs = psSelectWithRelativePath.executeQuery();
                if (rs.next()) {
                    String relativePath = rs.getString("relative_file_path");
                    String fileDigest = rs.getString("digest");
                    long fileSize = rs.getLong(COLUMN_NAME_LENGTH);
                    long fileCreatedTime = rs.getLong(COLUMN_NAME_CREATED_TIME);
                    long fileModifiedTime = rs.getLong(COLUMN_NAME_MODIFIED_TIME);
                    String fileType = rs.getString(COLUMN_NAME_TYPE);
                    if (relativeFilePath.equals(relativePath) && digest.equals(fileDigest)
                            && length == fileSize && createdTime == fileCreatedTime
                            && modifiedTime == fileModifiedTime && type.equals(fileType)) {
                        existStatus = FileExistStatus.EXIST_THE_SAME;
                    } else {
                        existStatus = FileExistStatus.EXIST_DIFFERENT;
                    }
                }

                try {
                    if (rs != null) {
                        rs.close();
                        rs = null;
                    }
                } catch (SQLException e) {
                    DerbyDatabaseController.printSQLException(e);
                }

            } catch (SQLException e) {
                DerbyDatabaseController.printSQLException(e);
            } finally {
                try {
                    if (rs != null) {
                        rs.close();
                        rs = null;
                    }
                } catch (SQLException e) {
                }
            }
            return existStatus;
        }
    }

    /**
     * Does not lock on conn, so it relies on callers having finished their data calls; afterwards
     * conn is null and any further data method would fail on its synchronized block.
     */
    @Override
    public void closeDatabaseConnection() {
        int i = 0;
        // i is never changed, so each pass removes index 0 and statements are closed in the order
        // they were added until the list is empty.
        while (!statements.isEmpty()) {
            Statement st = (Statement) statements.remove(i);
            try {
                if (st != null) {
                    st.close();
                    st = null;
                }
            } catch (SQLException e) {
                DerbyDatabaseController.printSQLException(e);
            } finally {
                try {
                    if (st != null) {
                        st.close();
                        st = null;
                    }
                } catch (SQLException e) {
                }
            }
        }

        // The connection is closed only after its statements, and nulled so the finally block does
        // not close it twice.
        try {
            if (conn != null) {
                conn.close();
                conn = null;
            }
        } catch (SQLException e) {
            DerbyDatabaseController.printSQLException(e);
        } finally {
            try {
                if (conn != null) {
                    conn.close();
                    conn = null;
                }
            } catch (SQLException e) {
            }
        }
    }

    /**
     * Result of the private fileExists, used by putFile to choose between doing nothing, updating
     * and inserting.
     */
    private enum FileExistStatus {

        EXIST_THE_SAME, EXIST_DIFFERENT, NOT_EXIST
    }
}
