/*
 * Keeps a per-destination SQL table of the latest backed-up state of each path: its type, length,
 * last-modified time, hex digest and parent path, keyed by the normalized path. The constructor
 * opens one auto-committing connection and prepares every statement once. Each later read or write
 * reuses those statements while holding the connection's monitor. Adding a path first inserts any
 * missing ancestor directories, so the rows form a tree whose tops have a null parent and are what
 * listRoots returns. Removing a path deletes its row and then walks upward, deleting each parent
 * that no longer has child rows, and refresh closes everything and ends the object's use.
 */
package com.solnorel.application.longcube.localbackup;

import com.solnorel.application.longcube.localbackup.storage.StorageBackend;
import com.solnorel.util.ByteStrings;
import com.solnorel.util.FileUtil;
import java.io.File;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;

public class LatestBackupRecords extends RegisteredComponent	{
	/**
	 * Values stored in the type column; readRecord treats any value other than FILE_TYPE as a
	 * directory.
	 */
	private static final int FILE_TYPE=0;
	private static final int DIR_TYPE=1;
	
	private static final int NOT_DELETED=0;
	private static final int DELETED=1;
	
	/**
	 * Built from the destination id so that each destination has its own table in the shared
	 * database.
	 */
	private String tableName=null;
	/**
	 * Starts false on every construction, so setup attempts CREATE INDEX even on a table that
	 * already exists.
	 */
	private boolean indexExists=false;
	private boolean initialized=false;

	private Connection connection=null;
	private Statement statement=null;

	private PreparedStatement insertStatement=null;
	private PreparedStatement updateStatement=null;
	private PreparedStatement updateDigestStatement=null;
	private PreparedStatement updateDeletedStatement=null;
	private PreparedStatement selectAllStatement=null;
	private PreparedStatement selectByPathStatement=null;
	private PreparedStatement countByPathStatement=null;
	private PreparedStatement selectRootsStatement=null;
	private PreparedStatement selectChildrenStatement=null;
	private PreparedStatement selectByParentStatement=null;
	private PreparedStatement deleteStatement=null;
	private PreparedStatement deleteAllStatement=null;
	private String createTableSql=null;
	
	/**
	 * Every statement created during setup, including the plain statement, in creation order;
	 * refresh closes and drains this list.
	 */
	private ArrayList openStatements=new ArrayList();
	/**
	 * Set by the first refresh so that later calls do nothing.
	 */
	private boolean closed=false;

	private StorageBackend storage=null;
	
	public LatestBackupRecords(StorageBackend storage) {
		super();
		this.storage=storage;
		setUpTable();
	}
	
	/**
	 * Builds the table name and DDL, then opens the connection, creates the table and index if
	 * needed and prepares all statements. An SQLException stops preparation where it occurred and
	 * is only logged, which leaves the later statement fields null.
	 */
	private void setUpTable()	{
		//table name should be unique.
		this.tableName="latest_backup_record_"+LocalBackupMain.getBackupDestinationId();
		// Unquoted SQL identifiers can't contain hyphens, so an id such as "ab-cd" gives the table
		// name "latest_backup_record_ab_cd".
		tableName=tableName.replace("-", "_");
		
		// Built before the initialized check because recreateTable reuses it to rebuild the table
		// after reset.
		createTableSql="CREATE TABLE "+tableName+
			"(file_path varchar("+4096+"), "+
			"type int, "+
			//file length
			"length bigint, "+
			//last_modified
			"last_modified bigint, "+
			"digest varchar(64), "+
			//parent path
			"parent_path varchar("+4096+"), "+
			"PRIMARY KEY (file_path))";
		
		if(initialized)	{
			return;
		}
		
		//create the database...
		initialized=true;
		DatabaseHelper.init();
	
		try	{			
			connection=DatabaseHelper.getConnection();
			// Each insert, update and delete commits on its own; nothing here groups changes into
			// a transaction.
			connection.setAutoCommit(true);
			statement=connection.createStatement();
			openStatements.add(statement);
						
			//Create the table if it doesn't exist..
			if(!tableExists(connection,tableName))	{				
				try	{
					// A failed CREATE TABLE is ignored, and the "created" message below is printed
					// either way.
					statement.execute(createTableSql);
					createParentIndex();
				}
				catch(SQLException e)	{}
				System.out.println(tableName+" created.");
			}
			else if(!indexExists)	{
				// If the index survives from an earlier run, the CREATE INDEX error is logged and
				// indexExists still becomes true.
				createParentIndex();
			}
						
			// Values bind by position in the column order of createTableSql: path, type, length,
			// last_modified, digest, parent_path.
			insertStatement=connection.prepareStatement("insert into "+tableName+" values (?, ?, ?, ?, ?, ?)");
			openStatements.add(insertStatement);
			updateStatement=connection.prepareStatement("UPDATE "+tableName+" SET length=?, last_modified=?, digest=? WHERE file_path=?");
			openStatements.add(updateStatement);
			updateDigestStatement=connection.prepareStatement("UPDATE "+tableName+" SET digest=? WHERE file_path=?");
			openStatements.add(updateDigestStatement);
			selectAllStatement=connection.prepareStatement("SELECT * from "+tableName);
			openStatements.add(selectAllStatement);
			selectByPathStatement=connection.prepareStatement("SELECT * from "+tableName+" WHERE file_path=?");
			openStatements.add(selectByPathStatement);
			countByPathStatement=connection.prepareStatement("SELECT count(*) from "+tableName+" WHERE file_path=?");
			openStatements.add(countByPathStatement);
			selectRootsStatement=connection.prepareStatement("SELECT * from "+tableName+" WHERE parent_path is null");
			openStatements.add(selectRootsStatement);
			selectChildrenStatement=connection.prepareStatement("SELECT * from "+tableName+" WHERE parent_path=?");
			openStatements.add(selectChildrenStatement);
			// Same query as selectChildrenStatement, but capped at one row so hasNoChildren only
			// checks whether any child exists.
			selectByParentStatement=connection.prepareStatement("SELECT * from "+tableName+" WHERE parent_path=?");
			openStatements.add(selectByParentStatement);
			selectByParentStatement.setMaxRows(1);
			deleteStatement=connection.prepareStatement("DELETE FROM "+tableName+" WHERE file_path=?");
			openStatements.add(deleteStatement);
			deleteAllStatement=connection.prepareStatement("DELETE FROM "+tableName+"");
			openStatements.add(deleteAllStatement);			
		}
		catch(SQLException err)	{
			DatabaseHelper.logError(err);
		}
	}
	
	/**
	 * The index on parent_path serves the child lookups in listChildren and hasNoChildren. Errors
	 * are logged, and indexExists is set even when creation failed.
	 */
	private void createParentIndex()	{
		synchronized(connection)	{
			try	{
				statement.execute("CREATE INDEX "+this.tableName+"_parent_path ON "+this.tableName+"(parent_path)");
			}
			catch(SQLException e)	{
				DatabaseHelper.logError(e);
			}
		}
		indexExists=true;
	}
	
	private void dropParentIndex()	{
		synchronized(connection)	{
			try	{
				statement.execute("DROP INDEX "+this.tableName+"_parent_path");
			}
			catch(SQLException e)	{
				e.printStackTrace();
			}
		}
		indexExists=false;
	}
	
	/**
	 * Shared insert path that normalizes both paths first; a null parentPath stays null, which
	 * marks the row as a root. With checkIfExists true an already-recorded path is left untouched.
	 * With false, a duplicate path fails on the primary key and the exception is only printed.
	 * isDirectory is not stored: the type column gets FILE_TYPE when isFile is true and DIR_TYPE
	 * otherwise.
	 */
	private void insertRecord(String path, String parentPath, boolean isFile, boolean isDirectory, long length, long lastModified, String digest, boolean checkIfExists) {		
		path = normalizePath(path);
		parentPath = normalizePath(parentPath);
		if(checkIfExists){
			boolean exists = isRecorded(path);
			if(exists) {
				return;
			}
		}
			
		int type=isFile?FILE_TYPE:DIR_TYPE;
		
		//insert
		synchronized(connection)	{
			try	{
				insertStatement.setString(1, path);
				insertStatement.setInt(2, type);
				insertStatement.setLong(3, length);
				insertStatement.setLong(4, lastModified);
				insertStatement.setString(5, digest);
				insertStatement.setString(6, parentPath);
				int count=insertStatement.executeUpdate();
				if(count==0){
					System.err.println("Failed to add latest backup record: " + path);
				}
			}
			catch(SQLException e)	{
				//Won't bother to throw an exception. Just log it.
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Expects an already-normalized path. Type and parent_path stay as they were, and an unknown
	 * path updates zero rows without any message.
	 */
	private void updateRecord(String path, long length, long lastModified, String digest)	{				
		//update
		synchronized(connection)	{
			try	{
				//UPDATE SET length=?, last_modified=?, digest=? WHERE file_path=?
				updateStatement.setLong(1,length);
				updateStatement.setLong(2,lastModified);
				updateStatement.setString(3,digest);
				updateStatement.setString(4,path);
				updateStatement.executeUpdate();
			}
			catch(SQLException e)	{
				DatabaseHelper.logError(e);
			}
		}
	}
	
	/**
	 * Reads the current row of dbRS, and exactly one of the file and directory flags comes out
	 * true. A stored digest that ByteStrings.parseBytes rejects with NumberFormatException yields
	 * a null digest rather than an error.
	 */
	private FileRecord readRecord(java.sql.ResultSet dbRS) throws SQLException {
		String path=dbRS.getString("file_path");
		String parentPath=dbRS.getString("parent_path");
		
		boolean file=dbRS.getInt("type")==FILE_TYPE;
		boolean directory=dbRS.getInt("type")!=FILE_TYPE;
		long length=dbRS.getLong("length");
		long lastModified=dbRS.getLong("last_modified");
		byte[] digest=null;
		String digestString=dbRS.getString("digest");
		if(digestString!=null)	{
			try	{
				digest=ByteStrings.parseBytes(dbRS.getString("digest"));
			}
			catch(NumberFormatException err) {
				err.printStackTrace();
			}
		}
		return new FileRecord(this.storage,path,file,directory,length,lastModified,digest,parentPath);
	}
	
	/**
	 * Returns every row whose parent_path is null: an empty array when there are none, and null
	 * when the query fails.
	 */
	public synchronized FileRecord[] listRoots() {		
		ResultSet rs=null;		
		ArrayList ls=null;
		synchronized(connection)	{
			try	{
				rs=selectRootsStatement.executeQuery();
				ls=new ArrayList();
				while(rs.next()) {
					FileRecord record=readRecord(rs);
					ls.add(record);
				}
				// The result set is closed here on the normal path; the finally closes it only if
				// it is still non-null, which covers a throw while reading.
				try	{
					if(rs!=null)	{
						rs.close();
						rs=null;
					}
				}
				catch(SQLException e)	{
					DatabaseHelper.logError(e);
				}
			}
			catch(SQLException e)	{
				DatabaseHelper.logError(e);
				ls=null;
			}			
			finally	{
				try	{
					if(rs!=null)	{
						rs.close();
						rs=null;
					}
				}
				catch(SQLException e)	{}
			}
		}
		FileRecord[] arr=null;
		if(ls!=null){
			arr=new FileRecord[ls.size()];
			for(int i=0;i<ls.size();i++)	{
				arr[i]=(FileRecord)ls.get(i);
			}
		}
		return arr;		
	}
	
	/**
	 * Uses the one-row query, so a single child row is enough to return false. A query error is
	 * logged and leaves the answer true, the same answer as for a null path.
	 */
	private boolean hasNoChildren(String path) {
		if(path==null){
			//can never be empty...
			return true; 
		}
		
		boolean childless=true;
		ResultSet rs=null;		
		path = normalizePath(path);
		
		synchronized(connection)	{
			try	{
				selectByParentStatement.setString(1, path);
				rs = selectByParentStatement.executeQuery();
				if(rs.next()) {
					childless = false;
				}
				try	{
					if(rs!=null)	{
						rs.close();
						rs=null;
					}
				}
				catch(SQLException e)	{
					DatabaseHelper.logError(e);
				}
			}
			catch(SQLException e)	{
				DatabaseHelper.logError(e);
			}			
			finally	{
				try	{
					if(rs!=null)	{
						rs.close();
						rs=null;
					}
				}
				catch(SQLException e)	{}
			}
		}
		return childless;
	}
	
	/**
	 * Removes the parent of descendantPath once no row names it as parent. removeRecord then calls
	 * back here for that parent, so deletion climbs until a parent still has children or
	 * FileUtil.getParentPath returns null. Example: removing the only file in directory D, where D
	 * is the only child of E, deletes the file, then D, then E.
	 */
	private void pruneIfChildless(String descendantPath) {
		if(descendantPath==null){
			return;
		}
		//A parent directory left without recorded children is removed as well.
		String dirPath = FileUtil.getParentPath(descendantPath);
		if(dirPath==null) {
			return;
		}
			
		boolean childless = hasNoChildren(dirPath);
		if(childless) {
			removeRecord(dirPath);
		}
	}
		
	/**
	 * Returns the child rows of a recorded directory row. It returns null when the path is
	 * unrecorded, is recorded as a file, or a query fails. A directory found with no children is
	 * deleted, with the same upward pruning as removeRecord, and an empty array is returned, so
	 * listing can change the table.
	 */
	public synchronized FileRecord[] listChildren(String directoryPath)	{		
		directoryPath=normalizePath(directoryPath);
		
		ResultSet rs=null;		
		ArrayList ls=null;
		synchronized(connection)	{
			try	{				
				// hasRecord and getRecord lock this object and the connection again; both monitors
				// are re-entrant, so the nested calls don't block.
				if(hasRecord(directoryPath)){
					FileRecord dir = getRecord(directoryPath);
					if(dir.isDirectory() && (!dir.isFile())) {
						boolean childless = true;
						selectChildrenStatement.setString(1, directoryPath);
						rs=selectChildrenStatement.executeQuery();
						ls=new ArrayList();
						while(rs.next()) {
							childless = false;
							FileRecord record=readRecord(rs);
							ls.add(record);
						}
						try	{
							if(rs!=null)	{
								rs.close();
								rs=null;
							}
						}
						catch(SQLException e)	{
							DatabaseHelper.logError(e);
						}
						if(childless) {
							//clean up this item. Only do this if this is directory.
							removeRecord(directoryPath);						
						}
					} else {
						ls = null; //i.e., must be non-existing.
					}
				} else {
					ls = null; //i.e., must be non-existing.
				}
			}
			catch(SQLException e)	{
				DatabaseHelper.logError(e);
				ls=null;
			}			
			finally	{
				try	{
					if(rs!=null)	{
						rs.close();
						rs=null;
					}
				}
				catch(SQLException e)	{}
			}
		}
		
		FileRecord[] arr=null;
		if(ls!=null){
			arr=new FileRecord[ls.size()];
			for(int i=0;i<ls.size();i++)	{
				arr[i]=(FileRecord)ls.get(i);
			}
		}
		return arr;		
	}
	
	/**
	 * Calls FileUtil.getParentPath repeatedly until it yields null or an empty string, prepending
	 * each result so the list runs from the topmost ancestor down. For a path whose successive
	 * parents are P1, P2 and P3, the list is [P3, P2, P1]. P3 gets a null parent, P2 is placed
	 * under P3 and P1 under P2. Each becomes a zero-length directory row, and existing rows are
	 * skipped, so repeated calls add nothing.
	 */
	private void addAncestors(String path) {
		path = normalizePath(path);
		ArrayList ancestors = new ArrayList();
		String ancestorPath = normalizePath(FileUtil.getParentPath(path));
		while(ancestorPath!=null && ancestorPath.length()>0) {
			ancestors.add(0, ancestorPath);
			ancestorPath = normalizePath(FileUtil.getParentPath(ancestorPath));
		}
		for(int i = 0; i<ancestors.size(); i++) {
			String ancestor=(String)ancestors.get(i);
			if(i==0) { //first item is always root.
				insertRecord(ancestor, null, false, true, 0, 0, null, true);
			} else {
				String parent = (String)ancestors.get(i-1);
				insertRecord(ancestor, parent, false, true, 0, 0, null, true);
			}
		}
	}
	
	/**
	 * Ancestors go in first so that every parent_path the new row names already has its own row.
	 */
	private synchronized void addPath(String path, boolean isFile, boolean isDirectory, long length, long lastModified, String digest){
		addAncestors(path);
		String parentPath = normalizePath(FileUtil.getParentPath(path));
		insertRecord(path, parentPath, isFile, isDirectory, length, lastModified, digest, true);
	}
	
	/**
	 * Inserts without adding ancestors or checking for an existing row. The caller must supply the
	 * parents and a path not yet recorded; otherwise the primary key rejects the row and the error
	 * is only printed.
	 */
	public synchronized void addItem(LocalBackupDatabase.FileRecord item){
		String parentPath = normalizePath(FileUtil.getParentPath(item.getPath()));
		insertRecord(item.getPath(), parentPath, item.isFile(), item.isDirectory(), item.getLength(), item.getLastModified(), item.getDigest(), false);
	}
	
	/**
	 * An existing row keeps its type and parent and takes the new length, time and digest; an
	 * unknown path is added along with any missing ancestors.
	 */
	public synchronized void updateItem(LocalBackupDatabase.FileRecord item){
		String itemPath=normalizePath(item.getPath());
		if(isRecorded(itemPath))	{
			updateRecord(itemPath, item.getLength(), item.getLastModified(), item.getDigest());
		}
		else	{
			addPath(item.getPath(), item.isFile(), item.isDirectory(), item.getLength(), item.getLastModified(), item.getDigest());
		}
	}
	
	/**
	 * The last-modified time always comes from the file on disk, not from a parameter. A path that
	 * is neither a file nor a directory on disk, for example one already removed, has isFile false
	 * and so is stored with DIR_TYPE.
	 */
	public synchronized void recordFile(File file, long length, String digest){
		String absPath=normalizePath(file.getAbsolutePath());
		if(!isRecorded(absPath))	{
			addPath(absPath, file.isFile(), file.isDirectory(), length, file.lastModified(), digest);
		}
		else	{
			//update
			updateRecord(absPath, length, file.lastModified(), digest);
		}
	}

	public synchronized void removeFile(File file) {
		removeRecord(file.getAbsolutePath());
	}
	
	/**
	 * Deletes only the row with exactly this path, and a missing row is not an error. Pruning of
	 * the parent runs whether or not the delete succeeded.
	 */
	public synchronized void removeRecord(String path) {
		path = normalizePath(path);
		synchronized(connection)	{
			try	{
				//delete the record with this path
				deleteStatement.setString(1, path);
				deleteStatement.executeUpdate();
			}
			catch(SQLException e)	{
				DatabaseHelper.logError(e);
			}
		}
		pruneIfChildless(path);
	}
	
	public synchronized void reset()	{
		recreateTable();
	}
	
	/**
	 * Drops the table if present, recreates it from createTableSql and rebuilds the index, which
	 * leaves the table empty. SQL errors here are swallowed without logging.
	 */
	private synchronized void recreateTable() {
		synchronized(connection)	{
			try	{
				if(tableExists(connection,tableName)) {
					statement.execute("DROP TABLE "+tableName);
					indexExists = false; //recreate index
				}
				statement.execute(createTableSql);
				createParentIndex(); //recreate index for newly create table.
			}
			catch(SQLException e)	{
			}
		}
	}
	
	/**
	 * Returns the row for the normalized path, or null when there is none or the query fails.
	 */
	public synchronized FileRecord getRecord(String path) {
		path = normalizePath(path);
	
		ResultSet rs=null;		
		FileRecord record=null;

		synchronized(connection)	{
			try	{
				selectByPathStatement.setString(1, path);
				rs = selectByPathStatement.executeQuery();
				//try and get the first item
				if(rs.next())	{
					record=readRecord(rs);
				}
				try	{
					if(rs!=null)	{
						rs.close();
						rs=null;
					}
				}
				catch(SQLException e)	{
					DatabaseHelper.logError(e);
				}
			}
			catch(SQLException e)	{
				DatabaseHelper.logError(e);
			}			
			finally	{
				try	{
					if(rs!=null)	{
						rs.close();
						rs=null;
					}
				}
				catch(SQLException e)	{}
			}
		}

		return record;		
	}
	
	
	/**
	 * Returns false when the query fails as well as when no row matches.
	 */
	public synchronized boolean hasRecord(String path) {
		path = normalizePath(path);
		
		ResultSet rs=null;		
		boolean found=false;

		synchronized(connection)	{
			try	{
				selectByPathStatement.setString(1, path);
				rs = selectByPathStatement.executeQuery();
				//try and get the first item
				if(rs.next())	{
					found=true;
				}
				try	{
					if(rs!=null)	{
						rs.close();
						rs=null;
					}
				}
				catch(SQLException e)	{
					DatabaseHelper.logError(e);
				}
			}
			catch(SQLException e)	{
				DatabaseHelper.logError(e);
			}			
			finally	{
				try	{
					if(rs!=null)	{
						rs.close();
						rs=null;
					}
				}
				catch(SQLException e)	{}
			}
		}

		return found;		
	}
	
	/**
	 * Resolves the file to an absolute path first, which matches how recordFile and removeFile
	 * build their keys.
	 */
	public synchronized boolean isRecordedFile(File f)	{
		if(f==null)
		{
			return false;
		}
		else
		{
			return isRecorded(f.getAbsoluteFile().getAbsolutePath());
		}
	}
	
	/**
	 * A null path returns false before any query, and a query error is logged and also yields
	 * false.
	 */
	public synchronized boolean isRecorded(String path)	{
		if(path==null){
			return false; //no file has null as path
		}
		boolean recorded=false;
		
		ResultSet rs=null;		
		path = normalizePath(path);
		
		synchronized(connection)	{
			try	{
				selectByPathStatement.setString(1, path);
				rs = selectByPathStatement.executeQuery();
				//try and get the first item
				if(rs.next())	{
					recorded=true;
				}
				else {
					recorded=false;
				}
				try	{
					if(rs!=null)	{
						rs.close();
						rs=null;
					}
				}
				catch(SQLException e)	{
					DatabaseHelper.logError(e);
				}
			}
			catch(SQLException e)	{
				DatabaseHelper.logError(e);
			}			
			finally	{
				try	{
					if(rs!=null)	{
						rs.close();
						rs=null;
					}
				}
				catch(SQLException e)	{}
			}
		}

		return recorded;		
	}

	public synchronized boolean isDeleted(String path)	{
		ResultSet rs=null;
		boolean deleted=false;
		
		path = normalizePath(path);
		
		synchronized(connection)	{
			try	{
				selectByPathStatement.setString(1, path);
				rs = selectByPathStatement.executeQuery();
				if(rs.next())	{
					if(rs.getInt("is_deleted") == DELETED) {
						deleted = true;
					}
				}
				try	{
					if(rs!=null)	{
						rs.close();
						rs=null;
					}
				}
				catch(SQLException e)	{
					DatabaseHelper.logError(e);
				}
			}
			catch(SQLException e)	{
				DatabaseHelper.logError(e);
			}
			finally	{
				try	{
					if(rs!=null)	{
						rs.close();
						rs=null;
					}
				}
				catch(SQLException e)	{}
			}
		}
		return deleted;	
	}
	
	public void unregister() {
		DatabaseHelper.unregister(this);
	}
	
	/**
	 * Closes each statement in openStatements, oldest first, then the connection. It runs at most
	 * once. Afterwards the connection is null and every prepared statement is closed, so it must
	 * be the last call on this object.
	 */
	@Override
	public void refresh() {
		if(closed) {
			return;
		}
		closed = true;
		
		while(!openStatements.isEmpty()) {
			Statement s = (Statement)openStatements.remove(0);
			// s is set to null after a successful close, so the finally retries close only when
			// the first attempt threw.
			try	{
				if(s!=null)	{
					s.close();
					s=null;
				}
			}
			catch(SQLException e)	{
				DatabaseHelper.logError(e);
			}
			finally	{
				try	{
					if(s!=null)	{
						s.close();
						s=null;
					}
				}
				catch(SQLException e)	{}
			}
		}
		
		try	{
			if(connection!=null)	{
				connection.close();
				connection=null;
			}
		}
		catch(SQLException e)	{
			DatabaseHelper.logError(e);
		}
		finally	{
			try	{
				if(connection!=null)	{
					connection.close();
					connection=null;
				}
			}
			catch(SQLException e)	{}
		}
	}
	
	/**
	 * Probes the table with a query whose WHERE clause is always false, so it touches no data. Any
	 * SQLException, such as one for an unknown table, is taken to mean the table does not exist.
	 */
	private static boolean tableExists(Connection con, String tableName) throws SQLException	{
		synchronized(con) {
			PreparedStatement ps=null;
			ResultSet rs=null;
			String checkSql="SELECT COUNT(*) FROM "+tableName+" WHERE 1 = 2";
			try {
				ps=con.prepareStatement(checkSql);
				rs=ps.executeQuery();
				if(rs!=null)
				{
					rs.close();
					rs=null;
				}
				if(ps!=null)
				{
					ps.close();
					ps=null;
				}
			}
			catch(SQLException err)
			{
				if(rs!=null)
				{
					rs.close();
					rs=null;
				}
				if(ps!=null)
				{
					ps.close();
					ps=null;
				}
				return false;
			}
			finally
			{
				if(rs!=null)
				{
					rs.close();
				}
				if(ps!=null)
				{
					ps.close();
				}
			}
			return true;
		}
	}
	
	/**
	 * A row of the latest backup record table.
	 */
	public class FileRecord implements Comparable	{
		/**
		 * As an inner class, FileRecord relies on the enclosing object: setDigest and setDeleted
		 * use its connection and statements, and getParent uses its getRecord.
		 */
		private StorageBackend storage=null;
		/**
		 * Built lazily from path by getName and getFile, then reused.
		 */
		private File file=null;
		private String path=null;
		private boolean fileFlag=true;
		private boolean directoryFlag=false;
		private boolean root=false;
		private long length=0;
		private long lastModified=0;
		private byte[] digest=null;
		private String parentPath=null;
		
		/**
		 * root depends only on parentPath: a null parent marks a top-level row, the same rows
		 * listRoots returns.
		 */
		public FileRecord(StorageBackend storage, String path, boolean isFile, boolean isDirectory, long length, long lastModified, byte[] digest, String parentPath) {
			this.storage=storage;
			this.parentPath = parentPath;
			this.path=path;
			this.fileFlag=isFile;
			this.directoryFlag=isDirectory;
			this.root=root;
			this.length=length;
			this.lastModified=lastModified;
			this.digest=digest;
			if(parentPath == null){
				this.root = true;
			}
		}
		
		public boolean isRoot()	{
			return root;
		}

		public boolean isDirectory() {
			return directoryFlag;
		}

		public boolean isFile() {
			return fileFlag;
		}

		public String getPath()	{
			return path;
		}
		
		public byte[] getDigest()	{
			return digest;
		}
		
		/**
		 * Sets the in-memory digest before writing, so it stays changed even if the database
		 * update fails. The value is written through ByteStrings.toHexString, and readRecord reads
		 * it back through ByteStrings.parseBytes. A count other than one row is reported with a
		 * stack dump but is not thrown.
		 */
		public void setDigest(byte[] digest)	{
			this.digest=digest;
			synchronized(connection)	{
				try	{
					updateDigestStatement.setString(1, ByteStrings.toHexString(digest));
					updateDigestStatement.setString(2, this.path);
					if(updateDigestStatement.executeUpdate()!=1)
					{
						System.err.println("File not in database: "+path);
						Thread.dumpStack();
					}
				}
				catch(SQLException err)
				{
					System.err.println("Failed to update Digest field for file: "+path);
					DatabaseHelper.logError(err);
				}
			}
		}
		
		public void setDeleted(boolean deleted) {
			int d = deleted? DELETED:NOT_DELETED;
			synchronized(connection)	{
				try	{
					updateDeletedStatement.setInt(1, d);
					updateDeletedStatement.setString(2, this.path);
					if(updateDeletedStatement.executeUpdate()!=1)
					{
						System.err.println("File not in database: "+path);
						Thread.dumpStack();
					}
				}
				catch(SQLException err)
				{
					System.err.println("Failed to update deleted field for file: "+path);
					DatabaseHelper.logError(err);
				}
			}
		}
		
		public long getLength()	{
			return this.length;
		}
		
		public long getLastModified()	{
			return this.lastModified;
		}
		
		/**
		 * Get the short display name of this file.
		 */
		public String getName()	{
			// When the File name is empty, as File.getName returns for a root such as "/", the
			// full path is returned instead.
			if((file==null)&&(path!=null))
				file=new File(path);
			if(file==null)
				return null;
			String name=file.getName();
			if((name==null)||(name.length()==0))
			{
				name=path;
			}
			return name;
		}
		
		/**
		 * Get the physical java.io.File.
		 */
		public File getFile()	{
			if((file==null)&&(path!=null))
				file=new File(path);
			return file;
		}
		
		public String getParentPath() {
			return parentPath;
		}
		
		/**
		 * Looks up the parent row afresh through the enclosing getRecord on each call.
		 */
		public FileRecord getParent()	{
			return getRecord(parentPath);
		}
		
		/**
		 * Returns the recorded path.
		 */
		@Override
		public String toString() {
			return getPath();
		}
		
		@Override
		public int compareTo(Object o) {
			String str1=this.toString();
			String str2=o.toString();
			if((str1==null)&&(str2==null))
				return 0;
			else if((str1!=null)&&(str2==null))
				return 1;
			else if((str1==null)&&(str2!=null))
				return -1;
			return str1.toLowerCase().compareTo(str2.toLowerCase());
		}

		public StorageBackend getStorage() {
			return this.storage;
		}

	}

	/**
	 * Delegates to FileUtil.normalizePath but passes null through, so callers can normalize an
	 * absent parent path without a check.
	 */
	private String normalizePath(String path){
		if(path != null){
			return FileUtil.normalizePath(path);			
		}
		return null;
	}
		
}
