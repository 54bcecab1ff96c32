/*
 * Keeps one JDBC table per backup destination, with one row per source file holding its path,
 * destination path, length, last-modified time and two digests, and copies those rows to and from
 * tab-separated text files. The constructor derives the table name, creates the table when its
 * probe query fails, and prepares every statement once on one auto-commit connection. loadAll,
 * save, clear, exportToFile and importFromFile all reuse those statements, and refresh closes them
 * and the connection without reopening anything. SQL errors are logged or printed rather than
 * thrown, so callers see null, false or rows simply absent.
 */
package com.solnorel.application.longcube.localbackup;

import com.solnorel.application.longcube.localbackup.restore.RestoreLoaderThread;
import com.solnorel.util.FileUtil;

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

public class FileRecord extends RegisteredComponent {
  private String tableName = null;
  private Connection connection = null;
  private Statement statement = null;
  private PreparedStatement insertStatement = null;
  private PreparedStatement selectByPathStatement = null;
  private PreparedStatement selectAllStatement = null;
  private PreparedStatement deleteByPathStatement = null;
  private PreparedStatement deleteAllStatement = null;
  /**
   * Each statement opened in initialize, in creation order, so refresh can close all of them.
   */
  private ArrayList openStatements = new ArrayList();


  public FileRecord() {
    initialize();
  }

  private void initialize() {
    String backupDestinationId = LocalBackupMain.getBackupDestinationId();
    // One table per destination; for example id a-b gives backup_info_file_list_a_b, since a
    // hyphen cannot appear in an unquoted SQL identifier.
    tableName =  "backup_info_file_list_" + backupDestinationId;
    tableName = tableName.replace( '-', '_');
    DatabaseHelper.init();
    try {
      connection = DatabaseHelper.getConnection();
      connection.setAutoCommit(true); // default
      statement = connection.createStatement();
      openStatements.add(statement);
      // tableExists reports false for any failure of its probe query, not only for a missing
      // table.
      boolean hasTable = tableExists(connection, tableName);
      if(!hasTable) {
        // file_path is the primary key, so each source path can have only one row.
        statement.execute("CREATE TABLE " + tableName + "(" + 
                          "file_path varchar(" + 4096 + "), " + 
                          "destination_file_path varchar(128), length bigint, last_modified bigint, digest varchar(" + 64 + "), destination_file_digest varchar(" + 64 + "), " +  
                          "PRIMARY KEY (file_path))");
        System.out.println(tableName + " created.");
      }
      // Placeholders follow the column order file_path, destination_file_path, length,
      // last_modified, digest, destination_file_digest, which save and importFromFile both rely
      // on.
      insertStatement = connection.prepareStatement("insert into " + tableName + " values (?, ?, ?, ?, ?, ?)");
      openStatements.add(insertStatement);
      selectByPathStatement = connection.prepareStatement("SELECT * from " + tableName + " WHERE file_path=?");
      openStatements.add(selectByPathStatement);
      selectAllStatement = connection.prepareStatement("SELECT * from " + tableName);
      openStatements.add(selectAllStatement);
      deleteByPathStatement = connection.prepareStatement("DELETE FROM " + tableName + " WHERE file_path=?");
      openStatements.add(deleteByPathStatement);
      deleteAllStatement = connection.prepareStatement("DELETE FROM " + tableName);
      openStatements.add(deleteAllStatement);
    
    } catch(SQLException e) {
      // A failure here leaves every statement not yet prepared as null.
      DatabaseHelper.logError(e);
    }
  }

  /**
   * Returns rows in result-set order, a zero-length array for an empty table, or null when the
   * query fails.
   */
  public BackupFileRecord[] loadAll() {
	  ResultSet rs = null;
      BackupFileRecord fileRecords[] = null;
      try {
          rs = selectAllStatement.executeQuery();
          ArrayList al = new ArrayList();
          while(rs.next()) {
        	  String filePath = rs.getString("file_path");
              String destinationFilePath = rs.getString("destination_file_path");
              long length = rs.getLong("length");
              long lastModified = rs.getLong("last_modified");
              String digest = rs.getString("digest");
              String destinationFileDigest = rs.getString("destination_file_digest");
              al.add(new BackupFileRecord(filePath, destinationFilePath, length, lastModified, digest,destinationFileDigest));
          }
          fileRecords = new BackupFileRecord[al.size()];
          for(int i=0;i<al.size();i++) {
              fileRecords[i] = (BackupFileRecord)al.get(i);
          }
          // Closes the result set on the success path with errors logged; the finally block then
          // finds it null and acts only when an exception skipped this step.
          try {
              if(rs != null) { rs.close(); rs = null; }
          } catch(SQLException e) {
              DatabaseHelper.logError(e);
          }
      } catch(SQLException e) {
          DatabaseHelper.logError(e);
      } finally {
          try {
              if(rs != null) { rs.close(); rs = null; }
          } catch(SQLException e) {
          }
      }
      return fileRecords;
  }
  
  /**
   * Replaces rather than duplicates: saving the same path twice leaves one row holding the second
   * call's values.
   */
  public void save(String filePath, String destinationFilePath, long length, long lastModified, String digest, String destinationFileDigest) {
    // The primary key rejects a second insert for a path, so any old row is deleted first; if that
    // delete fails, the insert's error is logged as well.
    if(existsByPath(filePath)) {
      try {
        deleteByPathStatement.setString(1, filePath);
        deleteByPathStatement.executeUpdate();
      } catch(SQLException e) {
        DatabaseHelper.logError(e);
      }
    }
    try {
      insertStatement.setString(1, filePath);
      insertStatement.setString(2, destinationFilePath);
      insertStatement.setLong(3, length);
      insertStatement.setLong(4, lastModified);
      insertStatement.setString(5, digest);
      insertStatement.setString(6, destinationFileDigest);
      insertStatement.executeUpdate();
    } catch(SQLException e) {
      DatabaseHelper.logError(e);
    }
  }

  public void clear() {
    try {
      deleteAllStatement.executeUpdate();
      
    } catch(SQLException e) {
      DatabaseHelper.logError(e);
    }
  }

  /**
   * Returns false both when no row matches and when the lookup fails.
   */
  private boolean existsByPath(String filePath) {
    ResultSet rs = null;
    boolean exists = false;
    try {
        selectByPathStatement.setString(1, filePath);
        rs = selectByPathStatement.executeQuery();
        if(rs.next()) {
            exists = true;
        }
        try {
            if(rs != null) { rs.close(); rs = null; }
        } catch(SQLException e) {
            DatabaseHelper.logError(e);
        }
    } catch(SQLException e) {
        DatabaseHelper.logError(e);
    } finally {
        try {
            if(rs != null) { rs.close(); rs = null; }
        } catch(SQLException e) {
        }
    }
    return exists;
  }

  public boolean exportToFile(File file) {
    ResultSet rs = null;
    // Creates missing parent folders first; a path without a parent skips this, and a failed
    // mkdirs returns false before the database is touched.
    File parentDir = file.getParentFile();
    if(parentDir != null) {
        if(!parentDir.exists()) {
            if(!parentDir.mkdirs()) {
                return false;
            }
        }
    }
    BufferedWriter writer = null;
    try {
      rs = selectAllStatement.executeQuery();
      writer = new BufferedWriter(new FileWriter(file));
      while(rs.next()) {
      	String filePath = rs.getString("file_path");
        String destinationFilePath = rs.getString("destination_file_path");
        long length = rs.getLong("length");
        long lastModified = rs.getLong("last_modified");
        String digest = rs.getString("digest");
        String destinationFileDigest = rs.getString("destination_file_digest");
        // One line per row, six tab-separated fields in column order, the format importFromFile
        // reads; a null column is written as the text null.
        writer.write(filePath + "\t" + destinationFilePath + "\t"+ length + "\t" + lastModified + "\t" + digest + "\t" + destinationFileDigest);
        writer.newLine();
      }
      try {
        if(rs != null) { rs.close(); rs = null; }
      } catch(SQLException e) {
        DatabaseHelper.logError(e);
      }
      // Setting writer to null after a successful close leaves closeQuietly in the finally block
      // to deal only with the error paths.
      writer.flush();
      writer.close();
      writer = null;
    } catch(SQLException e) {
      DatabaseHelper.logError(e);
      return false;
    } catch(FileNotFoundException e) {
      e.printStackTrace();
      return false;
    } catch(IOException e) {
      e.printStackTrace();
      return false;
    } finally {
      try {
        if(rs != null) { rs.close(); rs = null; }
      } catch(SQLException e) {
      }
      FileUtil.closeQuietly(writer);
    }
    return true;
  }

  public boolean importFromFile(RestoreLoaderThread loaderThread, File file) {
    clear(); // The restored records need to be the only records in the table
    
    LocalBackupDatabase.resetTable();
    
    BufferedReader reader = null;
    try {
      reader = new BufferedReader(new FileReader(file));
      String line = reader.readLine();
      // Stops at end of file or once the loader thread reports cancellation; a cancelled import
      // still returns true and keeps the rows read so far.
      while(line != null && !loaderThread.isCancelled()) {
        String data[] = line.split("\t");
        // Lines that do not split into exactly six fields are skipped; since split drops trailing
        // empty strings, a line whose last field is empty is skipped too.
        if(data != null && data.length == 6) {
          try {
              insertStatement.setString(1, data[0]);
              insertStatement.setString(2, data[1]);
              insertStatement.setLong(3, Long.parseLong(data[2]));
              insertStatement.setLong(4, Long.parseLong(data[3]));
              insertStatement.setString(5, data[4]);
              insertStatement.setString(6, data[5]);
              insertStatement.executeUpdate();
          } catch(SQLException e) {
              System.err.println(e);
          }
        }
        line = reader.readLine();
      }
      reader.close();
      reader = null;
    } catch(FileNotFoundException e) {
      e.printStackTrace();
      return false;
    } catch(IOException e) {
      e.printStackTrace();
      return false;
    } finally {
      FileUtil.closeQuietly(reader);
    }
    return true;
  }

  @Override
  public void refresh() {
    // Removing each statement as it is closed empties the list, so a second call closes no
    // statements.
    while(!openStatements.isEmpty()) {
      Statement stmt = (Statement)openStatements.remove(0);
      try {
        if(stmt != null) { stmt.close(); stmt = null; }
      } catch(SQLException e) {
        DatabaseHelper.logError(e);
      } finally {
        try {
          if(stmt != null) { stmt.close(); stmt = null; }
        } catch(SQLException e) {
        }
      }
    }
    try {
      // The shared connection is closed after its statements, and nothing here reopens it.
      if(connection != null) { connection.close(); connection = null;}
    } catch(SQLException e) {
      DatabaseHelper.logError(e);
    } finally {
      try {
        if(connection != null) { connection.close(); connection = null;}
      } catch(SQLException e) {
      }
    }
  }

  private boolean tableExists(Connection conn, String tableName) throws SQLException {
    PreparedStatement ps = null;
    ResultSet rs = null;
     try {
      // WHERE 1 = 2 makes the query return no rows, so it only tests that the table name resolves.
      ps = conn.prepareStatement("SELECT COUNT(*) FROM " + tableName + " WHERE 1 = 2");
      rs = ps.executeQuery();
    } catch(SQLException e) {
      return false;
    } finally {
      if(rs != null) {
        rs.close();rs = null;
      }
      if(ps != null) {
        ps.close();ps = null;
      }
    }
    return true;
  }
  
  /**
   * One table row as a value object; as a non-static inner class, each instance needs an enclosing
   * FileRecord.
   */
  public class BackupFileRecord
  {
  	String filePath = null;
    String destinationFilePath = null;
    long length = 0;
    long lastModified = 0;
    String digest = null;
    String destinationFileDigest = null;
       
    public BackupFileRecord(String  filePath, String destinationFilePath, long length, long lastModified, String digest, String destinationFileDigest)
    {
      this.filePath = filePath;
      this.destinationFilePath = destinationFilePath;
      this.length = length;
      this.lastModified = lastModified;
      this.digest = digest;
      this.destinationFileDigest = destinationFileDigest;
    }
    
    public String getFilePath()
    {
      return filePath;
    }
    
    public String getDestinationFilePath()
    {
      return destinationFilePath;
    }
    
    public long getLength()
    {
      return length;
    }
    
    public long getLastModified()
    {
      return lastModified;
    }
    
    public String getDigest()
    {
      return digest;
    }
    
    public String getDestinationFileDigest()
    {
      return destinationFileDigest;
    }    
  }
}
