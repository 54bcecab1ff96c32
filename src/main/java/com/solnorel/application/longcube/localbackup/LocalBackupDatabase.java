/*
 * Stores backup records in one SQL table per backup destination, one row per file path, record
 * list and block index, and serves lookups, inserts, logical and physical deletes, and a
 * tab-separated export and import of rows. The connection, the prepared statements and the table
 * name are static, so every instance shares them, while each instance holds only a storage
 * backend, a record list id and the rootsOnly switch that picks the query variant. initDatabase
 * must run before any statement is used; the constructor and each static entry point call it, and
 * all statement use holds the connection's monitor. Every write stamps a logical timestamp, which
 * lets exportToFile write only rows changed since the last save and importFromFile replay them.
 */
package com.solnorel.application.longcube.localbackup;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;

import javax.crypto.NoSuchPaddingException;

import com.solnorel.application.longcube.localbackup.restore.RestoreLoaderThread;
import com.solnorel.application.longcube.localbackup.restore.RestorePanel;
import com.solnorel.application.longcube.localbackup.storage.BackupStore;
import com.solnorel.application.longcube.localbackup.storage.DigestInfo;
import com.solnorel.application.longcube.localbackup.storage.StorageBackend;
import com.solnorel.crypto.ProgressCallback;
import com.solnorel.util.StringUtil;
import com.solnorel.util.FileAttrs;
import com.solnorel.util.FileUtil;

/**
 * Instances differ only in storage, recordListId and rootsOnly; all SQL goes through the static
 * members below, so two instances for different record lists share one connection and one set of
 * statements.
 */
public class LocalBackupDatabase extends RegisteredComponent {
	
	/**
	 * Set by createIndexes even when an index statement fails, so initDatabase attempts index
	 * creation on an existing table at most once per process.
	 */
	private static boolean indexesCreated = false;
	
	/**
	 * Rebuilt at the top of every initDatabase call from the destination id with '-' turned into
	 * '_', even when the rest of the setup is skipped; for example an id "x-1" gives
	 * "backup_record_x_1".
	 */
	private static String tableName = null;
	
	/**
	 * Integer encoding of the boolean columns; the type column uses FLAG_CLEAR for a file and any
	 * other value for a directory.
	 */
	private static final int FLAG_CLEAR = 0;
	private static final int FLAG_SET = 1;
	
	/**
	 * Makes initDatabase a one-time setup unless forceRefresh is passed; it is set before the SQL
	 * work, so a failed setup is not retried by later ordinary calls.
	 */
	private static boolean initialized = false;
	private static Connection connection = null;
	private static Statement statement = null;
	
	/**
	 * Write statements; updateStatement is used only by importFromFile and updateDeletedStatement
	 * only by FileRecord.setDeleted.
	 */
	private static PreparedStatement insertStatement = null;
	private static PreparedStatement updateStatement = null;
	private static PreparedStatement updateDeletedStatement = null;
	private static PreparedStatement selectModifiedStatement = null;
	
	/**
	 * Read and delete statements, all bound to the current tableName when prepared; a later change
	 * of destination needs reopen to prepare them again.
	 */
	private static PreparedStatement selectByPathStatement = null;
	private static PreparedStatement selectAncestorsStatement = null;
	private static PreparedStatement selectBlocksStatement = null;
	private static PreparedStatement selectBlockStatement = null;
	private static PreparedStatement selectLatestStatement = null;
	private static PreparedStatement countBlockStatement = null;
	private static PreparedStatement selectRootsStatement = null;
	private static PreparedStatement selectRootsUpToStatement = null;
	private static PreparedStatement selectChildStatement = null;
	private static PreparedStatement selectChildrenUpToStatement = null;
	private static PreparedStatement selectChildNotSkippedStatement = null;
	private static PreparedStatement markDeletedByPathStatement = null;
	private static PreparedStatement deleteByPathStatement = null;
	private static PreparedStatement deleteByRecordListStatement = null;
	private static PreparedStatement markDeletedByRecordListStatement = null;
	private static PreparedStatement deleteMarkedStatement = null;
	/**
	 * Kept so recreateTable can run the same CREATE TABLE after dropping the table.
	 */
	private static String createTableSql = null;
	
	/**
	 * Every statement prepared by initDatabase is appended here so refresh can close them all;
	 * reopen appends a fresh set without removing the old ones.
	 */
	private static ArrayList statements = new ArrayList();
	/**
	 * Only refresh sets this, so after the first refresh every later refresh call returns at once.
	 */
	private static boolean closed = false;
	
	private StorageBackend storage = null;
	/**
	 * The record list this instance reads and writes; every insert stamps it into the row.
	 */
	private long recordListId = 0;
	/**
	 * When true, lookups use the "up to" or ancestor queries and cover all record lists with an id
	 * at or below recordListId instead of only this one.
	 */
	private boolean rootsOnly = false;
	
	/**
	 * Affects getAllRecords, getChildren, getRecord, hasRecord, isPathRecorded and isDeleted; it
	 * is not synchronized, so it is meant to be set before those calls.
	 */
	public void setRootsOnly(boolean rootsOnly)
	{
		this.rootsOnly = rootsOnly;
	}
	
	public boolean isRootsOnly()
	{
		return rootsOnly;
	}
	
	public long getRecordListId()
	{
		return recordListId;
	}
	
	/**
	 * Forces a full reinitialisation: a new connection from DatabaseHelper, the table name
	 * recomputed, and every statement prepared again.
	 */
	public static void reopen()
	{
		initDatabase(true, true);
	}
	
	/**
	 * Opens the shared connection, creates the table and its indexes when absent, and prepares
	 * every statement; createIndexes asks that indexes be made on an existing table, and
	 * forceRefresh redoes the work even if done before.
	 */
	private static void initDatabase(boolean forceRefresh, boolean createIndexes)
	{
		tableName = "backup_record_" + LocalBackupMain.getBackupDestinationId();
		tableName = tableName.replace("-", "_");
		
		// The table name is refreshed first, so even a skipped call updates it.
		if(!forceRefresh && initialized) return;
		initialized = true;
		
		DatabaseHelper.init();
		
		try
		{
			connection = DatabaseHelper.getConnection();
			// Autocommit is the normal mode; importFromFile turns it off for its batch and turns
			// it back on at the end.
			connection.setAutoCommit(true);
			statement = connection.createStatement();
            statements.add(statement);
			
			// The primary key lets each path hold one row per block index in each record list;
			// block 0 carries the file-level fields that the single-row lookups read, and
			// directories only have block 0.
			createTableSql = "CREATE TABLE " + tableName +
				"(file_path varchar(" + 4096 + ")," + 
				" record_list_id bigint," +
				" type int," +
				" is_root int," + // if the file is archive root (is an explicitly selected file)
				" is_deleted int," + // set to 1 if entry specifies that the file was deleted. 
				" is_skipped int," + // set to 1 if the entry file was not backed up
				" length bigint," + 
				" last_modified bigint," +
				" attribute varchar(128)," +
				" digest varchar(64)," + // file-level digest, i.e. digest of the whole file
				" num_blocks int," +
				" block_index int," + // block within the file
				" block_digest varchar(64)," +
				" block_length bigint," +
				" parent_path varchar(" + 4096 +")," +
				" mark_deleted int," +
				" creation_logical_timestamp bigint," +
				" modified_logical_timestamp bigint," +
				" PRIMARY KEY (file_path, record_list_id, block_index)" +
			")";
			// tableExists probes with a query, so any SQL error there, not only a missing table,
			// leads to the create branch.
			if(!tableExists(connection, tableName))
			{
				// A failed CREATE TABLE is discarded and the created message is still printed;
				// createIndexes here reenters initDatabase, which stops early because initialized
				// is already true.
				try { statement.execute(createTableSql); createIndexes(); } catch(SQLException ex) {/*ignore*/}
				System.out.println(tableName + " created."); 
			}
			else
			{
				// On an existing table the indexes are requested only once per process; if they
				// already exist the CREATE INDEX fails and createIndexes logs it.
				if(createIndexes && !indexesCreated) createIndexes();
			}
			
			// Eighteen placeholders in the column order of the CREATE TABLE; insertRecord and
			// importFromFile fill them in that order.
			insertStatement = connection.prepareStatement("insert into "+ tableName +" values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)");
			statements.add(insertStatement);
			
			// Sets all fifteen non-key columns; the three key columns are the last parameters, 16
			// to 18.
			updateStatement = connection.prepareStatement("UPDATE " + tableName + " SET type=?, is_root=?, is_deleted=?, is_skipped=?, length=?, last_modified=?, attribute=?, digest=?, num_blocks=?, block_digest=?, block_length=?, parent_path=?, mark_deleted=?, creation_logical_timestamp=?, modified_logical_timestamp=? WHERE file_path=? AND record_list_id=? AND block_index=?");
			statements.add(updateStatement);
			
			// Has no block_index condition, so it changes every block row of the path in that
			// record list.
			updateDeletedStatement = connection.prepareStatement("UPDATE " + tableName + " SET is_deleted=?, modified_logical_timestamp=? WHERE file_path=? AND record_list_id=?");
			statements.add(updateDeletedStatement);
			
			// Ascending timestamp order makes the export list changes in the order they were made,
			// which importFromFile replays line by line.
			selectModifiedStatement = connection.prepareStatement("SELECT * from "+ tableName+ " WHERE modified_logical_timestamp>? ORDER BY modified_logical_timestamp");
			statements.add(selectModifiedStatement);
			
			// Block 0 only, so a multi-block file yields a single row; marked-deleted rows are
			// hidden.
			selectByPathStatement = connection.prepareStatement("SELECT * from "+ tableName+ " WHERE file_path=? AND record_list_id=? AND block_index = 0 AND mark_deleted = 0");
			statements.add(selectByPathStatement);
			
			// Newest record list first, so the first row is the latest version of the path at or
			// before the given list.
			selectAncestorsStatement = connection.prepareStatement("SELECT * from "+ tableName+ " WHERE file_path=? AND record_list_id<=? AND block_index = 0 AND mark_deleted = 0 ORDER BY record_list_id DESC");
			statements.add(selectAncestorsStatement);
			
			// Ordered by block_index so FileRecord.getBlocks can fill its array by position.
			selectBlocksStatement = connection.prepareStatement("SELECT block_digest, block_length from "+ tableName+ " WHERE file_path=? AND record_list_id=? AND mark_deleted = 0 ORDER BY block_index");
			statements.add(selectBlocksStatement);
			
			// Has no mark_deleted condition, so a marked row still counts as present for its exact
			// key.
			selectBlockStatement = connection.prepareStatement("SELECT * from "+ tableName+ " WHERE file_path=? AND block_index=? AND record_list_id=?");
			statements.add(selectBlockStatement);
			
			selectLatestStatement = connection.prepareStatement("SELECT * from "+ tableName+ " WHERE file_path=? AND mark_deleted = 0 ORDER BY record_list_id DESC");
			// One row is enough because callers read only the first row, from the highest record
			// list id.
			selectLatestStatement.setMaxRows(1);
			statements.add(selectLatestStatement);
			
			// Counts across every record list, since it has no record_list_id condition.
			countBlockStatement = connection.prepareStatement("SELECT count(*) from "+ tableName+ " WHERE block_digest=? AND block_length=? AND mark_deleted = 0");
			statements.add(countBlockStatement);
			
			// FLAG_SET is concatenated into the SQL, so only the record list id is a parameter.
			selectRootsStatement = connection.prepareStatement("SELECT * from "+ tableName+ " WHERE is_root=" + FLAG_SET + " AND record_list_id=? AND mark_deleted = 0");
			statements.add(selectRootsStatement);
			
			// Ascending list order matters: getAllRecords puts rows into a map by path, so a later
			// list's row replaces an earlier one.
			selectRootsUpToStatement = connection.prepareStatement("SELECT * from "+ tableName+ " WHERE is_root=" + FLAG_SET + " AND record_list_id<=? AND mark_deleted = 0 ORDER BY record_list_id ASC");
			statements.add(selectRootsUpToStatement);
			
			selectChildStatement = connection.prepareStatement("SELECT * from "+ tableName+ " WHERE parent_path=? AND record_list_id=? AND block_index = 0 AND mark_deleted = 0");
			statements.add(selectChildStatement);
			
			// Ascending for the same reason as the roots query: the newest version of each child
			// ends up in the map.
			selectChildrenUpToStatement = connection.prepareStatement("SELECT * from "+ tableName+ " WHERE parent_path=? AND record_list_id<=? AND block_index = 0 AND mark_deleted = 0 ORDER BY record_list_id ASC");
			statements.add(selectChildrenUpToStatement);
			
			selectChildNotSkippedStatement = connection.prepareStatement("SELECT * from "+ tableName+ " WHERE parent_path=? AND record_list_id=? AND mark_deleted = 0 AND is_skipped = 0");
			// One row answers whether the directory has any live, non-skipped child.
			selectChildNotSkippedStatement.setMaxRows(1);
			statements.add(selectChildNotSkippedStatement);
			
			// Marks every block row of the path in the list and stamps it, so the next export
			// carries the mark.
			markDeletedByPathStatement = connection.prepareStatement("UPDATE "+ tableName+ " SET mark_deleted=1, modified_logical_timestamp=? WHERE file_path=? AND record_list_id=?");
			statements.add(markDeletedByPathStatement);
			
			markDeletedByRecordListStatement = connection.prepareStatement("UPDATE "+ tableName+ " SET mark_deleted=1, modified_logical_timestamp=? WHERE record_list_id=?");
			statements.add(markDeletedByRecordListStatement);
			
			deleteByPathStatement = connection.prepareStatement("DELETE FROM "+ tableName+ " WHERE file_path=? AND record_list_id=?");
			statements.add(deleteByPathStatement);
			
			deleteByRecordListStatement = connection.prepareStatement("DELETE FROM "+ tableName+ " WHERE record_list_id=?");
			statements.add(deleteByRecordListStatement);
			
			// Removes marked rows from every record list at once.
			deleteMarkedStatement = connection.prepareStatement("DELETE FROM "+ tableName+" WHERE mark_deleted=1");
			statements.add(deleteMarkedStatement);
		}
		catch(SQLException ex)
		{
			// On failure the statement fields prepared so far keep their new values and the rest
			// keep their old ones, which are null on a first run.
			DatabaseHelper.logError(ex);
		}
	}
	
	/**
	 * Creates ten indexes matching the WHERE clauses of the prepared queries; all run in one try
	 * block, so the first failure, such as an index that already exists, skips the rest.
	 */
	public static void createIndexes()
	{
		// The connection must exist before it is locked below; when this is called from
		// initDatabase itself, initialized is already true and this returns at once.
		initDatabase(false, true);
		
		synchronized(connection)
		{
			try
			{
				statement.execute("CREATE INDEX "+ tableName+ "_file_path ON "+ tableName+ "(file_path)");
				statement.execute("CREATE INDEX "+ tableName+ "_parent_path ON "+ tableName+ "(parent_path)");
				statement.execute("CREATE INDEX "+ tableName+ "_parent_path_record_list_id_mark_deleted ON "+ tableName+ "(parent_path, record_list_id, mark_deleted)");
				statement.execute("CREATE INDEX "+ tableName+ "_is_root ON "+ tableName+ "(is_root DESC)");
				statement.execute("CREATE INDEX "+ tableName+ "_record_list_id ON "+ tableName+ "(record_list_id)");
				statement.execute("CREATE INDEX "+ tableName+ "_block_digest_length ON "+ tableName+ "(block_digest, block_length)");
				statement.execute("CREATE INDEX "+ tableName+ "_parent_path_record_list_id_mark_deleted_is_skipped ON "+ tableName+ "(parent_path, record_list_id, mark_deleted, is_skipped)");
				statement.execute("CREATE INDEX "+ tableName+ "_mark_deleted ON "+ tableName+ "(mark_deleted)");
				statement.execute("CREATE INDEX "+ tableName+ "_modified_logical_timestamp ON "+ tableName+ "(modified_logical_timestamp)");
				statement.execute("CREATE INDEX "+ tableName+ "_is_root_record_list_id_mark_deleted ON "+ tableName+ "(is_root, record_list_id, mark_deleted)");
			}
			catch(SQLException ex)
			{
				DatabaseHelper.logError(ex);
			}
		}
		indexesCreated = true;
	}
	
	/**
	 * Adds one block row for this record list unless a row with the same path and block index
	 * already exists; isDirectory plays no part, the type flag comes from isFile alone.
	 */
	private void insertRecord(  String path,
							boolean isFile,
							boolean isDirectory,
							boolean isRoot,
							boolean isDeleted,
							boolean isSkipped,
							long length,
							long lastModified,
							String attribute,
							String digest,
							int numBlocks,
							int blockIndex,
							String blockDigest,
							long blockLength,
							String parentPath)
	{
		// Both paths are normalised so lookups by normalised path find the row; a null parent path
		// stays null.
		path = normalizePath(path);
		parentPath = normalizePath(parentPath);
		
		long modifiedLogicalTimestamp = LocalBackupMain.getLogicalTime();

		// The exact-key check keeps the primary key unique, so repeating a call, as ensureParents
		// does for shared ancestors, is a silent no-op.
		if(hasBlock(path, blockIndex))
		{
			return;
		}
		
		// isFile false stores FLAG_SET, which readRecord reads back as a directory.
		int typeFlag = (isFile ? FLAG_CLEAR : FLAG_SET);
		int rootFlag = (isRoot ? FLAG_SET : FLAG_CLEAR);
		int deletedFlag = (isDeleted ? FLAG_SET : FLAG_CLEAR);
		int skippedFlag = (isSkipped ? FLAG_SET : FLAG_CLEAR);
				
		synchronized(connection)
		{
			try 
			{
				insertStatement.setString(1, path);
				insertStatement.setLong(2, recordListId);
				insertStatement.setInt(3, typeFlag);
				insertStatement.setInt(4, rootFlag);
				insertStatement.setInt(5, deletedFlag);
				insertStatement.setInt(6, skippedFlag);
				insertStatement.setLong(7, length);
				insertStatement.setLong(8, lastModified);
				insertStatement.setString(9, attribute);
				insertStatement.setString(10, digest);
				insertStatement.setInt(11, numBlocks);
				insertStatement.setInt(12, blockIndex);
				insertStatement.setString(13, blockDigest);
				insertStatement.setLong(14, blockLength);
				insertStatement.setString(15, parentPath);
				insertStatement.setInt(16, FLAG_CLEAR); // mark_deleted
				// Both timestamps get the same value, which is how importFromFile later tells an
				// untouched row, queued as an insert, from one changed since it was created.
				insertStatement.setLong(17, modifiedLogicalTimestamp); // creation_logical_timestamp
				insertStatement.setLong(18, modifiedLogicalTimestamp); // modified_logical_timestamp
				insertStatement.executeUpdate();
			}
			catch (SQLException e) 
			{
				DatabaseHelper.logError(e);
			}
		}
	}

	/**
	 * Builds a FileRecord bound to this instance's storage from the current row; for a
	 * single-block file the one block comes from the row itself, otherwise blocks is left null and
	 * getBlocks loads them when asked, or returns null when num_blocks is 0.
	 */
	private FileRecord readRecord(ResultSet rs) throws SQLException
	{
		String path = rs.getString("file_path");
		String parentPath = rs.getString("parent_path");
		Long recordListId = rs.getLong("record_list_id");
		String blockDigest = rs.getString("block_digest");
		long blockLength = rs.getLong("block_length");
		// Only FLAG_CLEAR means file; isFile and isDirectory are always opposite.
		boolean isFile = (rs.getInt("type") == FLAG_CLEAR);
		boolean isDirectory = (rs.getInt("type") != FLAG_CLEAR);
		boolean isRoot = rs.getInt("is_root") == FLAG_SET ? true : false;
		boolean isDeleted = rs.getInt("is_deleted") == FLAG_SET ? true : false;
		boolean isSkipped = rs.getInt("is_skipped") == FLAG_SET ? true : false;
		long length = rs.getLong("length");
		long lastModified = rs.getLong("last_modified");
		String attribute = rs.getString("attribute");
		String digest = rs.getString("digest");
		int numBlocks = rs.getInt("num_blocks");
		
		DigestInfo blocks[] = null;
		if(numBlocks == 1)
		{
			blocks = new DigestInfo[1];
			blocks[0] = new DigestInfo(blockDigest, blockLength);
		}
		
		return new FileRecord(storage, path, recordListId, blocks, isFile, isDirectory, isRoot, isDeleted, isSkipped, length, lastModified, attribute, digest, numBlocks, parentPath);
	}
	
	/**
	 * Returns the root records of this record list, or with rootsOnly of every list up to it, one
	 * per path; returns null if the query fails and an empty array if there are none.
	 */
	public synchronized FileRecord[] getAllRecords()
	{
		ResultSet rs = null;
		FileRecord records[] = null;
		synchronized(connection)
		{
			try
			{
				// The rootsOnly branch uses the ascending "up to" query so that later lists win in
				// the map; the other branch stays within this list.
				if(rootsOnly)
				{
					selectRootsUpToStatement.setLong(1, recordListId);
					rs = selectRootsUpToStatement.executeQuery();
				}
				else
				{
					selectRootsStatement.setLong(1, recordListId);
					rs = selectRootsStatement.executeQuery();
				}
				
				// Keying by path collapses duplicates: several block rows of one root file become
				// one record, which is harmless because readRecord takes only file-level fields
				// from a multi-block row, and across lists the highest list id is read last and
				// wins.
				HashMap map = new HashMap();
				while(rs.next())
				{
					FileRecord rec = readRecord(rs);
					map.put(rec.getPath(), rec);
				}
				
				Collection col = map.values();
				Iterator it = col.iterator();
				records = new FileRecord[col.size()];
				// The order of the result follows HashMap iteration and is not sorted.
				for(int i = 0; i < col.size(); i++) records[i] = (FileRecord)it.next();
				// Closed early and set to null so the finally block's close does nothing on the
				// normal path.
				try { if(rs != null) { rs.close(); rs = null; } } catch(SQLException ex) { DatabaseHelper.logError(ex); }
			}
			catch (SQLException e)
			{
				DatabaseHelper.logError(e);
			}
			finally
			{
				try { if(rs != null) { rs.close(); rs = null; } } catch(SQLException ex) {}
			}
		}
		
		return records;
	}
	
	/**
	 * Returns the child records of a directory path, null when the path has no record, is not a
	 * directory or the query fails, and an empty array for a directory without live children.
	 */
	public synchronized FileRecord[] getChildren(String path)
	{
		ResultSet rs = null;
		FileRecord records[] = null;
		
		path = normalizePath(path);
		
		synchronized(connection)
		{
			try 
			{
				// hasRecord and getRecord lock the same connection again, which is allowed because
				// Java monitors are reentrant.
				if(hasRecord(path))
				{
					FileRecord rec = getRecord(path);
					// The early return still runs the finally block, where rs is still null.
					if(!rec.isDirectory() || rec.isFile()) return null;
				}
				else return null;
					
				if(rootsOnly)
				{
					selectChildrenUpToStatement.setString(1, path);
					selectChildrenUpToStatement.setLong(2, recordListId);
					rs = selectChildrenUpToStatement.executeQuery();
				}
				else
				{
					selectChildStatement.setString(1, path);
					selectChildStatement.setLong(2, recordListId);
					rs = selectChildStatement.executeQuery();
				}
				
				// Same de-duplication as getAllRecords: with rootsOnly the child from the highest
				// list id wins.
				HashMap map = new HashMap();
				while(rs.next())
				{
					FileRecord rec = readRecord(rs);
					map.put(rec.getPath(), rec);
				}
				
				Collection col = map.values();
				Iterator it = col.iterator();
				records = new FileRecord[col.size()];
				for(int i = 0; i < col.size(); i++) records[i] = (FileRecord)it.next();
				try { if(rs != null) { rs.close(); rs = null; } } catch(SQLException ex) { DatabaseHelper.logError(ex); }
			} 
			catch (SQLException e)
			{
				DatabaseHelper.logError(e);
			}
			finally
			{
				try { if(rs != null) { rs.close(); rs = null; } } catch(SQLException ex) {}
			}
		}
		
		return records;
	}
	
	/**
	 * Inserts a block 0 directory row for each ancestor of the path, outermost first; the walk
	 * stops when FileUtil returns a null or empty parent.
	 */
	private void ensureParents(String path)
	{
		path = normalizePath(path);
		ArrayList ancestorList = new ArrayList();
		String next = normalizePath(FileUtil.getParentPath(path));
		while(next != null && next.length() > 0)
		{
			// Prepending keeps the list ordered from the outermost ancestor inward, so index 0 is
			// the top directory and each i-1 is the parent of i.
			ancestorList.add(0, next);
			next = normalizePath(FileUtil.getParentPath(next));
		}
		
		for(int i = 0; i < ancestorList.size(); i++)
		{
			if(i == 0)
			{
				// we add the top directory as root
				insertRecord((String)ancestorList.get(i), false, true, true, false, false, 0, 0, null, null, 0, 0, null, 0, null);
			}
			else
			{
				// Inner ancestors get the attribute read from disk and their parent path;
				// insertRecord skips any ancestor already recorded in this list.
				insertRecord((String)ancestorList.get(i), false, true, false, false, false, 0, 0, FileAttrs.attributeOf((String)ancestorList.get(i)), null, 0, 0, null, 0, (String)ancestorList.get(i-1));
			}
		}
	}
	
	/**
	 * Records a regular file as one row per block, all sharing the file length, digest and
	 * num_blocks equal to blockDigests.length; the arrays are read at the same index, so
	 * blockLengths must be at least as long as blockDigests.
	 */
	public synchronized void addFileBlocks(File file, long lastModified, long totalLength, String fileDigest, String blockDigests[], long blockLengths[])
	{
		String path = normalizePath(file.getAbsolutePath());
		
		// A path already present, in this list or with rootsOnly in any earlier one, is left
		// untouched, including its blocks.
		if(isPathRecorded(path)) return;
		
		ensureParents(path);
		 
		// With an empty blockDigests array no row is written for the file itself, only its
		// ancestors.
		for(int i = 0; i < blockDigests.length; i++) // add entry for each block
		{
			insertRecord(path, file.isFile(), file.isDirectory(), false, false, false, totalLength, lastModified, FileAttrs.attributeOf(file), fileDigest, blockDigests.length, i, blockDigests[i], blockLengths[i], normalizePath(FileUtil.getParentPath(path)));
		}
	}
	
	/**
	 * Records the path with the directory type flag and no digest or blocks, whatever the file on
	 * disk is; length and last modified come from the file.
	 */
	public synchronized void addFile(File file)
	{
		String path = normalizePath(file.getAbsolutePath());
		
		if(isPathRecorded(path)) return;
		
		ensureParents(path);
		
		 // we want to make sure that the root (the first directory actually selected) is added as "isRoot = true"
		if(FileUtil.isRootPath(path)) insertRecord(path, false, true, true, false, false, file.length(), file.lastModified(), null, null, 0, 0, null, 0, null);
		else insertRecord(path, false, true, false, false, false, file.length(), file.lastModified(), FileAttrs.attributeOf(file), null, 0, 0, null, 0, normalizePath(FileUtil.getParentPath(path)));
	}
	
	/**
	 * Records a path taken from the latest backup records as deleted in this list, keeping its
	 * file, directory and root flags with zero length and no digest; insertRecord normalises the
	 * parent path computed here.
	 */
	public synchronized void addEntry(LatestBackupRecords.FileRecord record)
	{
		if(isPathRecorded(record.getPath())) return;
		
		ensureParents(record.getPath());
		
		insertRecord(record.getPath(), record.isFile(), record.isDirectory(), record.isRoot(), true, false, 0, 0, null, null, 0, 0, null, 0, FileUtil.getParentPath(record.getPath()));
	}
	
	/**
	 * Records a file that was not backed up: stored as a file with is_skipped set, its length and
	 * last modified time from disk, and no digest or blocks.
	 */
	public synchronized void addSkippedFile(File file)
	{
		File effFile = file.getAbsoluteFile();
		// The absolute form is used for both the check and the insert, so relative and absolute
		// names of one file count as the same entry.
		if(isFileRecorded(effFile)) return;
		
		String path = effFile.getAbsolutePath();
		
		ensureParents(path);
		
		insertRecord(path, true, false, false, false, true, effFile.length(), effFile.lastModified(), null, null, 0, 0, null, 0, FileUtil.getParentPath(path));
	}
	
	// logical delete of all records in record list
	public synchronized void markRecordListDeleted()
	{
		// Rows stay in the table until purgeDeleted runs; stamping the timestamp lets the next
		// export include the change.
		long modifiedLogicalTimestamp = LocalBackupMain.getLogicalTime();
		synchronized(connection)
		{
			try
			{
				markDeletedByRecordListStatement.setLong(1, modifiedLogicalTimestamp);
				markDeletedByRecordListStatement.setLong(2, recordListId);
				markDeletedByRecordListStatement.executeUpdate();
			}
			catch (SQLException e)
			{
				DatabaseHelper.logError(e);
			}
		}
	}
	
	/**
	 * Removes every row of this record list at once without stamping anything, so no later export
	 * can carry this removal.
	 */
	public synchronized void deleteRecordList()
	{
		synchronized(connection)
		{
			try
			{
				deleteByRecordListStatement.setLong(1, recordListId);
				deleteByRecordListStatement.executeUpdate();
			}
			catch (SQLException e)
			{
				DatabaseHelper.logError(e);
			}
		}
	}
	
	/**
	 * Drops and recreates the table for the current destination, erasing every record list in it.
	 */
	public static void resetTable()
	{
		recreateTable();
	}
	
	private static void recreateTable()
	{
		// Passing false for createIndexes avoids building indexes on the old table right before it
		// is dropped.
		initDatabase(false, false);
		synchronized(connection)
		{
			try 
			{
				if(tableExists(connection, tableName)) statement.execute("DROP TABLE " + tableName);
				statement.execute(createTableSql);
				// Indexes are built after the new table exists; an SQLException anywhere in this
				// block is discarded without logging.
				createIndexes();
			}
			catch (SQLException e)
			{
			}
		}
	}

	/**
	 * Physically removes every row marked deleted, in every record list, and can run without an
	 * instance because it sets up the database itself.
	 */
	public static synchronized void purgeDeleted()
	{
		initDatabase(false, true);
		synchronized(connection)
		{
			try
			{
				deleteMarkedStatement.executeUpdate();
			}
			catch (SQLException e)
			{
				DatabaseHelper.logError(e);
			}
		}
	}
	
	/**
	 * Removes every block row of a path in the given list, which need not be this instance's list.
	 */
	private static synchronized void deleteRecord(String path, long recordListId)
	{
		synchronized(connection)
		{
			try
			{
				deleteByPathStatement.setString(1, path);
				deleteByPathStatement.setLong(2, recordListId);
				deleteByPathStatement.executeUpdate();
			}
			catch (SQLException e)
			{
				DatabaseHelper.logError(e);
			}
		}
	}
	
	/**
	 * Return the backup record for a path
	 * Will ignore marked-deleted records.
	 * Will return null if no matching record is found.
	 */
	public synchronized FileRecord getRecord(String path)
	{
		FileRecord record = null;
		ResultSet rs = null;
		path = normalizePath(path);
		
		synchronized(connection)
		{
			try
			{
				// With rootsOnly the ancestor query returns the newest version at or before this
				// list, and only that first row is read.
				if(rootsOnly)
				{
					selectAncestorsStatement.setString(1, path);
					selectAncestorsStatement.setLong(2, recordListId);
					rs = selectAncestorsStatement.executeQuery();
				}
				else
				{
					selectByPathStatement.setString(1, path);
					selectByPathStatement.setLong(2, recordListId);
					rs = selectByPathStatement.executeQuery();
				}
				
				if(rs.next())
				{
					record = readRecord(rs);
				}
				try { if(rs != null) { rs.close(); rs = null; } } catch(SQLException ex) { DatabaseHelper.logError(ex); }
			}
			catch (SQLException e)
			{
				DatabaseHelper.logError(e);
			}
			finally
			{
				try { if(rs != null) { rs.close(); rs = null; } } catch(SQLException ex) {}
			}
		}
		return record;
	}
	
	/**
	 * Always uses the exact record list given and ignores rootsOnly; FileRecord.getParent relies
	 * on this to stay within the record's own list.
	 */
	public synchronized FileRecord getRecordInList(String path, long recordListId)
	{
		FileRecord record = null;
		ResultSet rs = null;
		path = normalizePath(path);
		
		synchronized(connection)
		{
			try
			{
				selectByPathStatement.setString(1, path);
				selectByPathStatement.setLong(2, recordListId);
				rs = selectByPathStatement.executeQuery();
				if(rs.next())
				{
					record = readRecord(rs);
				}
				try { if(rs != null) { rs.close(); rs = null; } } catch(SQLException ex) { DatabaseHelper.logError(ex); }
			}
			catch (SQLException e)
			{
				DatabaseHelper.logError(e);
			}
			finally
			{
				try { if(rs != null) { rs.close(); rs = null; } } catch(SQLException ex) {}
			}
		}
		return record;
	}
	
	/**
	 * Searches every record list and reads the single row from the highest list id; unlike
	 * getRecord it ignores rootsOnly and recordListId.
	 */
	public synchronized FileRecord getLatestRecord(String path)
	{
		FileRecord record = null;
		ResultSet rs = null;
		path = normalizePath(path);
		
		synchronized(connection)
		{
			try
			{
				selectLatestStatement.setString(1, path);
				rs = selectLatestStatement.executeQuery();
				if(rs.next())
				{
					record = readRecord(rs);
				}
				try { if(rs != null) { rs.close(); rs = null; } } catch(SQLException ex) { DatabaseHelper.logError(ex); }
			}
			catch (SQLException e)
			{
				DatabaseHelper.logError(e);
			}
			finally
			{
				try { if(rs != null) { rs.close(); rs = null; } } catch(SQLException ex) {}
			}
		}
		return record;
	}
	
	/**
	 * Same query choice as getRecord, but only tests whether a row exists.
	 */
	public synchronized boolean hasRecord(String path)
	{
		boolean hasRecord = false;
		ResultSet rs = null;
		path = normalizePath(path);
		
		synchronized(connection)
		{
			try 
			{
				if(rootsOnly)
				{
					selectAncestorsStatement.setString(1, path);
					selectAncestorsStatement.setLong(2, recordListId);
					rs = selectAncestorsStatement.executeQuery();
				}
				else
				{
					selectByPathStatement.setString(1, path);
					selectByPathStatement.setLong(2, recordListId);
					rs = selectByPathStatement.executeQuery();
				}
				if(rs.next()) hasRecord = true;
				try { if(rs != null) { rs.close(); rs = null; } } catch(SQLException ex) { DatabaseHelper.logError(ex); }
			}
			catch (SQLException e)
			{
				DatabaseHelper.logError(e);
			}
			finally
			{
				try { if(rs != null) { rs.close(); rs = null; } } catch(SQLException ex) {}
			}
		}
		return hasRecord;
	}
	
	/** 
	 * Looks up by path of file within this record list
	 */
	public synchronized boolean isFileRecorded(File file)
	{
		// The path is made absolute before the lookup, so a relative File matches the row its
		// absolute path was stored under.
		if(file == null) return false;
		return isPathRecorded(file.getAbsoluteFile().getAbsolutePath());
	}

	/**
	 * Looks up by path within this record list
	 */
	public synchronized boolean isPathRecorded(String path)
	{
		if(path == null) return false;
		boolean hasRecord = false;
		ResultSet rs = null;
		path = normalizePath(path);
		synchronized(connection)
		{
			try
			{
				// With rootsOnly this lookup spans every record list up to recordListId, not only
				// this one.
				if(rootsOnly)
				{
					selectAncestorsStatement.setString(1, path);
					selectAncestorsStatement.setLong(2, recordListId);
					rs = selectAncestorsStatement.executeQuery();
				}
				else
				{
					selectByPathStatement.setString(1, path);
					selectByPathStatement.setLong(2, recordListId);
					rs = selectByPathStatement.executeQuery();
				}
				if(rs.next()) hasRecord = true;
				try { if(rs != null) { rs.close(); rs = null; } } catch(SQLException ex) { DatabaseHelper.logError(ex); }
			}
			catch (SQLException e)
			{
				DatabaseHelper.logError(e);
			}
			finally
			{
				try { if(rs != null) { rs.close(); rs = null; } } catch(SQLException ex) {}
			}
		}
		return hasRecord;
	}
	
	/**
	 * Tests the exact primary-key combination for this list, including rows marked deleted.
	 */
	private synchronized boolean hasBlock(String path, int blockIndex)
	{
		if(path == null) return false;
		boolean hasRecord = false;
		ResultSet rs = null;
		path = normalizePath(path);
		synchronized(connection)
		{
			try
			{
				selectBlockStatement.setString(1, path);
				selectBlockStatement.setInt(2, blockIndex);
				selectBlockStatement.setLong(3, recordListId);
				rs = selectBlockStatement.executeQuery();
				if(rs.next()) hasRecord = true;
				try { if(rs != null) { rs.close(); rs = null; } } catch(SQLException ex) { DatabaseHelper.logError(ex); }
			}
			catch (SQLException e)
			{
				DatabaseHelper.logError(e);
			}
			finally
			{
				try { if(rs != null) { rs.close(); rs = null; } } catch(SQLException ex) {}
			}
		}
		return hasRecord;
	}
	
	/**
	 * Returns the is_deleted flag of the newest matching row, not mark_deleted; a path with no
	 * record, or a failed query, yields false.
	 */
	public synchronized boolean isDeleted(String path)
	{
		ResultSet rs = null;
		boolean deleted = false;
		
		path = normalizePath(path);
		synchronized(connection)
		{
			try 
			{
				if(rootsOnly)
				{
					selectAncestorsStatement.setString(1, path);
					selectAncestorsStatement.setLong(2, recordListId);
					rs = selectAncestorsStatement.executeQuery();
				}
				else
				{
					selectByPathStatement.setString(1, path);
					selectByPathStatement.setLong(2, recordListId);
					rs = selectByPathStatement.executeQuery();
				}
				if(rs.next() && rs.getInt("is_deleted") == FLAG_SET) deleted = true;
				try { if(rs != null) { rs.close(); rs = null; } } catch(SQLException ex) { DatabaseHelper.logError(ex); }
			}
			catch (SQLException e)
			{
				DatabaseHelper.logError(e);
			}
			finally
			{
				try { if(rs != null) { rs.close(); rs = null; } } catch(SQLException ex) {}
			}
		}
		return deleted;
	}
	
	/**
	 * Counts the number of times this block has been recorded in all record lists.
	 */
	public static int countBlockDigest(String blockDigest, long blockLength)
	{
		// Being static, this may run before any instance exists, so it sets up the database first;
		// it returns 0 when nothing matches or the query fails.
		initDatabase(false, true);
		
		ResultSet rs = null;
		int count = 0;
		synchronized(connection)
		{
			try 
			{
				countBlockStatement.setString(1, blockDigest);
				countBlockStatement.setLong(2, blockLength);
				rs = countBlockStatement.executeQuery();
				
				// count(*) always returns one row, so this reads the count directly;
				// marked-deleted rows are not counted.
				if(rs.next()) count = rs.getInt(1);
				try { if(rs != null) { rs.close(); rs = null; } } catch(SQLException ex) { DatabaseHelper.logError(ex); }
			}
			catch (SQLException e)
			{
				DatabaseHelper.logError(e);
			}
			finally
			{
				try { if(rs != null) { rs.close(); rs = null; } } catch(SQLException ex) {}
			}
		}
		return count;
	}
	
	public LocalBackupDatabase(StorageBackend storage, long recordListId)
	{
		this.storage = storage;
		this.recordListId = recordListId;
		// Only the first construction does real setup; later ones just recompute the table name.
		initDatabase(false, true);
	}
	
	public void release()
	{
		// Leaves the database open; refresh is what closes it.
		DatabaseHelper.unregister(this);
	}
	
	@Override
	public void refresh()
	{
		// Closes the shared statements and connection once; because they are static this affects
		// every instance, and initDatabase leaves them closed until reopen forces a new setup.
		if(closed) return;
		closed = true;
		
		int i = 0;
		// i stays 0, so each pass removes the current head until the list is empty; the finally
		// block closes again only if the first close threw.
		while(!statements.isEmpty())
		{
			Statement stmt = (Statement)statements.remove(i);
			try { if(stmt != null) { stmt.close(); stmt = null; } } catch(SQLException ex) { DatabaseHelper.logError(ex); }
			finally { try { if(stmt != null) { stmt.close(); stmt = null; } } catch(SQLException ex) {/*ignore*/} }
		}
		
		// connection becomes null, so any later synchronized(connection) fails until reopen runs.
		try { if(connection != null) { connection.close(); connection = null; } } catch(SQLException ex) { DatabaseHelper.logError(ex); }
		finally { try { if(connection != null) { connection.close(); connection = null; } } catch(SQLException ex) {/*ignore*/} }
	}
	
	/**
	 * Probes with a query that selects no rows; any SQLException, not only a missing table, counts
	 * as absent, while an error closing the probe is thrown to the caller.
	 */
	private static boolean tableExists(Connection con, String tab) throws SQLException
	{
		PreparedStatement stmt = null;
		ResultSet rs = null;
		synchronized(con)
		{
			try {
				stmt = con.prepareStatement("SELECT COUNT(*) FROM " + tab + " WHERE 1 = 2");
				rs = stmt.executeQuery();
				return true;
			} catch (SQLException e1) {
				return false;
			} finally {
				if(rs != null) { rs.close(); rs = null; }
				if(stmt != null) { stmt.close(); stmt = null; }
			}
		}
	}
	
	private static String normalizePath(String path)
	{
		// Null passes through so callers can store a null parent path for roots.
		if(path != null) return FileUtil.normalizePath(path);
		else return null;
	}
	
    /**
     * One record's block 0 data, read once; it is an inner class, so it uses the outer static
     * statements and the creating instance's getRecordInList, and setDeleted and delete change the
     * table but not these fields.
     */
    public class FileRecord implements Comparable
    {
        private StorageBackend storage = null;
        /**
         * Built from path on first use by getName or getFile.
         */
        private File file = null;
        private String path = null;
        private long recordListId = -1;
        /**
         * Holds the block digests once known; null until getBlocks loads them for a multi-block
         * file.
         */
        private DigestInfo blocks[] = null;
        private boolean isFile = true;
        private boolean isDirectory = false;
        private boolean isRoot = false;
        private boolean isDeleted = false;
        private boolean isSkipped = false;
        private long length = 0;
        private long lastModified = 0;
        private String attribute = null;
        private String digest = null;
        private int numBlocks = 0;
        private String parentPath = null;
        
        public FileRecord(  StorageBackend storage,
        					String path, 
        					long recordListId, 
        					DigestInfo blocks[], 
        					boolean isFile, 
        					boolean isDirectory,
        					boolean isRoot,
        					boolean isDeleted,
        					boolean isSkipped,
        					long length, 
        					long lastModified,
        					String attribute,
        					String digest,
        					int numBlocks,
        					String parentPath)
        {
        	this.storage = storage;
        	this.parentPath = parentPath;
            this.path= path;
            this.recordListId = recordListId;
            this.blocks = blocks;
            this.isFile = isFile;
            this.isDirectory = isDirectory;
            this.isRoot = isRoot;
            this.isDeleted = isDeleted;
            this.isSkipped = isSkipped;
            this.length = length;
            this.lastModified = lastModified;
            this.attribute = attribute;
            this.digest = digest;
            this.numBlocks = numBlocks;
        }
        
        public boolean isDeleted()
        {
        	return isDeleted;
        }
        
        public boolean isSkipped()
        {
        	return isSkipped;
        }
        
        public boolean isRoot()
        {
        	return isRoot;
        }
        
        public boolean isDirectory()
        {
        	return isDirectory;
        }
        
        public boolean isFile()
        {
        	return isFile;
        }
        
        public String getPath()
        {
            return path;
        }
        
        /**
         * Loads the digests on first call when num_blocks is positive and none were set; a
         * directory or empty entry with num_blocks 0 returns null.
         */
        public DigestInfo[] getBlocks()
        {
        	if(numBlocks > 0 && blocks == null)
        	{
        		ResultSet rs = null;
        		// The array is sized from the stored block count and filled in block order; with
        		// fewer live rows the trailing entries stay null, and after a failed query the
        		// partly filled array is kept and not reloaded.
        		blocks = new DigestInfo[numBlocks];
        		synchronized(connection)
        		{
        			try
        			{
        				selectBlocksStatement.setString(1, path);
        				selectBlocksStatement.setLong(2, recordListId);
        				rs = selectBlocksStatement.executeQuery();
        				int i = 0;
        				while(rs.next())
        				{
        					String blockDigest = rs.getString("block_digest");
        					long blockLength = rs.getLong("block_length");
        					blocks[i++] = new DigestInfo(blockDigest, blockLength);
        				}
        				try { if(rs != null) { rs.close(); rs = null; } } catch(SQLException ex) { DatabaseHelper.logError(ex); }
        			}
        			catch (SQLException e)
        			{
        				DatabaseHelper.logError(e);
        			}
        			finally
        			{
        				try { if(rs != null) { rs.close(); rs = null; } } catch(SQLException ex) {}
        			}
        		}
        	}
            return blocks;
        }
        
        public String getDigest()
        {
        	return digest;
        }
        
        public String getAttribute()
        {
        	return attribute;
        }
        
        /**
         * Sets is_deleted on every block row of this path in its record list and stamps the
         * change; this object's isDeleted field keeps its old value.
         */
        public void setDeleted(boolean deletedFlag)
        {
        	long modifiedLogicalTimestamp = LocalBackupMain.getLogicalTime();
        	
        	int flag = deletedFlag ? FLAG_SET : FLAG_CLEAR;
        	synchronized(connection)
        	{
        		try 
        		{
					updateDeletedStatement.setInt(1, flag);
					updateDeletedStatement.setLong(2, modifiedLogicalTimestamp);
					updateDeletedStatement.setString(3, path);
					updateDeletedStatement.setLong(4, recordListId);
					int result = updateDeletedStatement.executeUpdate();
					// No matching row means the record was removed since it was read; it is
					// reported on stderr with a stack trace and nothing is thrown.
					if(result == 0)
					{
						System.err.println("File not in database: " + path);
						Thread.dumpStack();
					}
				} 
        		catch (SQLException e)
        		{
        			System.err.println("Failed to update deleted field for file: " + path);
					DatabaseHelper.logError(e);
					Thread.dumpStack();
				}
        	}
        }

        /**
         * Marks this record deleted in its list and then climbs: if the parent is left without
         * live, non-skipped children it is marked too, and so on upward, until a non-empty
         * directory or a path with no record.
         */
        public synchronized void delete()
        {
        	// A directory that still has live children is left alone.
        	if(isDirectory && !isEmptyDirectory()) return;
        	
        	long modifiedLogicalTimestamp = LocalBackupMain.getLogicalTime();
        	
        	synchronized(connection)
        	{
        		try 
        		{
        			markDeletedByPathStatement.setLong(1, modifiedLogicalTimestamp);
        			markDeletedByPathStatement.setString(2, path);
        			markDeletedByPathStatement.setLong(3, recordListId);
					int result = markDeletedByPathStatement.executeUpdate();
					if(result == 0)
					{
						System.err.println("File not in database: " + path);
						Thread.dumpStack();
					}
				} 
        		catch (SQLException e)
        		{
        			System.err.println("Failed to update deleted field for file: " + path);
					DatabaseHelper.logError(e);
				}
        	}
        	
        	// Example: if /a/b holds only c.txt, deleting c.txt marks it, /a/b now has no unmarked
        	// child and is marked, and /a is checked next; a root has a null parent path, and a
        	// comparison with NULL matches no row, so the climb ends there.
        	FileRecord parent = getParent();
    		if(parent != null && parent.isEmptyDirectory()) parent.delete();
        }
        
        /**
         * True when this is a directory with no unmarked, non-skipped child in its list; skipped
         * files do not count, and a failed query reports empty.
         */
        private boolean isEmptyDirectory()
        {
        	if(!isDirectory) return false;
        	
        	boolean isEmpty = true;
        	ResultSet rs = null;
        	synchronized(connection)
        	{
        		try
        		{
        			selectChildNotSkippedStatement.setString(1, path);
        			selectChildNotSkippedStatement.setLong(2, recordListId);
        			rs = selectChildNotSkippedStatement.executeQuery();
        			if(rs.next()) isEmpty = false;
        			try { if(rs != null) { rs.close(); rs = null; } } catch(SQLException ex) { DatabaseHelper.logError(ex); }
        		}
        		catch (SQLException e)
        		{
        			DatabaseHelper.logError(e);
        		}
        		finally
        		{
        			try { if(rs != null) { rs.close(); rs = null; } } catch(SQLException ex) {}
        		}
        	}
        	return isEmpty;
        }
        
        public int getNumBlocks()
        {
        	return numBlocks;
        }
        
        public long getLength()
        {
            return length;
        }
        
        public long getLastModified()
        {
            return lastModified;
        }
        
        /**
         * Falls back to the full path when File.getName is empty, which is the case for a
         * filesystem root such as "/".
         */
        public String getName()
        {
        	if(file == null && path != null) file = new File(path);
        	if(file == null) return null;
        	String nm = file.getName();
        	if(nm == null || nm.length() == 0)
        	{
        		nm = path;
        	}
        	return nm;
        }
        
        public File getFile()
        {
        	if(file == null && path != null) file = new File(path);
        	return file;
        }
        
        public String getParentPath()
        {
        	return parentPath;
        }
        
        public FileRecord getParent()
        {
        	// Stays in this record's own list even when the owning instance has rootsOnly set.
        	return getRecordInList(parentPath, recordListId);
        }
        
        @Override
        public String toString()
        {
            return getPath();
        }

        /**
         * Orders records by path ignoring case, with null paths sorted first.
         */
        @Override
        public int compareTo(Object obj)
        {
        	String left = toString();
        	String right = obj.toString();
        	
        	if(left == null && right == null) return 0;
			else if(left != null && right == null) return 1;
			else if(left == null && right != null) return -1;
			
			return left.toLowerCase().compareTo(right.toLowerCase());
        }
        
        public StorageBackend getStorage()
        {
        	return storage;
        }
        
        /**
         * Restores through the storage backend's cache; saveFolder is passed through to the store
         * unchanged.
         */
        public byte[] readContent(File saveFolder) throws FileNotFoundException, IOException, NoSuchProviderException, BackupException2, NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException, InvalidAlgorithmParameterException, CloneNotSupportedException
        {
            return readContent(storage.getCache(), saveFolder);
        }
        
        public byte[] readContent(BackupStore cache, File saveFolder) throws FileNotFoundException, IOException, NoSuchProviderException, BackupException2, NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException, InvalidAlgorithmParameterException, CloneNotSupportedException
        {
        	return cache.restoreBackup(this, saveFolder);
        }
        
        /**
         * Delegates verification to the given store, which reports progress through the callback.
         */
        public boolean checkDigest(BackupStore cache, ProgressCallback cb)
        {
            return cache.verifyBackup(this, cb);
        }
        
    }
    
    /**
     * Writes every row whose modified timestamp is later than the last saved backup-info time to a
     * tab-separated text file, replacing it, and returns false if the parent directory cannot be
     * made or on an SQL or I/O error.
     */
    public boolean exportToFile(File file)
    {
    	ResultSet rs = null;
    	
    	{
    		// The block only scopes parent; a missing parent directory is created first, and
    		// failure to create it ends the export.
    		File parent = file.getParentFile();
    		if(parent != null && !parent.exists())
    		{
    			if(!parent.mkdirs())
    			{
    				return false;
    			}
    		}
    	}
			
		synchronized(connection)
		{
			BufferedWriter bf = null;
			// Rows stamped at or before this time were saved by an earlier export and are left
			// out.
			long lastSaved = LocalBackupMain.getBackupInfoSaveLogicalTime();
			try 
			{
				selectModifiedStatement.setLong(1, lastSaved);
				rs = selectModifiedStatement.executeQuery();
				bf = new BufferedWriter(new FileWriter(file));
				while(rs.next())
				{
					String filePath = rs.getString("file_path");
					// Paths are normalised and encoded with StringUtil, and importFromFile decodes
					// fields 0 and 14; a null path is written as the text "null".
					if(filePath != null) filePath = StringUtil.encode(FileUtil.normalizePath(filePath));
					String filePathParent = rs.getString("parent_path");
					if(filePathParent != null) filePathParent = StringUtil.encode(FileUtil.normalizePath(filePathParent));

					long recordListId = rs.getLong("record_list_id");
					String blockDigest = rs.getString("block_digest");
					long blockLength = rs.getLong("block_length");
					int type = rs.getInt("type");
					int isRoot = rs.getInt("is_root");
					int isDeleted = rs.getInt("is_deleted");
					int isSkipped = rs.getInt("is_skipped");
					long length = rs.getLong("length");
					long lastModified = rs.getLong("last_modified");
					String attribute = rs.getString("attribute");
					String digest = rs.getString("digest");
					int numBlocks = rs.getInt("num_blocks");
					int blockIndex = rs.getInt("block_index");
					int markDeleted = rs.getInt("mark_deleted");
					long creationLogicalTimestamp = rs.getLong("creation_logical_timestamp");
					long modifiedLogicalTimestamp = rs.getLong("modified_logical_timestamp");
					
					
					// The eighteen fields follow the column and insert parameter order, so on
					// import token i binds insert parameter i + 1; null strings are written as
					// "null", which the import turns back into null.
					String s = filePath + "\t"
						+ recordListId + "\t"
						+ type + "\t"
						+ isRoot + "\t"
						+ isDeleted + "\t"
						+ isSkipped + "\t"
						+ length + "\t"
						+ lastModified + "\t"
						+ attribute + "\t"
						+ digest + "\t"
						+ numBlocks + "\t"
						+ blockIndex + "\t"
						+ blockDigest + "\t"
						+ blockLength + "\t"
						+ filePathParent + "\t"
						+ markDeleted + "\t"
						+ creationLogicalTimestamp + "\t"
						+ modifiedLogicalTimestamp;
					bf.write(s);
					bf.newLine();
				}
				try { if(rs != null) { rs.close(); rs = null; } } catch(SQLException ex) { DatabaseHelper.logError(ex); }
				bf.flush();
				// Closed and set to null here; the finally block's closeQuietly covers the failure
				// paths.
				bf.close();
				bf = null;
			} 
			catch (SQLException e)
			{
				DatabaseHelper.logError(e);
				return false;
			} 
			catch (FileNotFoundException e)
			{
				e.printStackTrace();
				return false;
			} 
			catch (IOException e)
			{
				e.printStackTrace();
				return false;
			}
			finally
			{
				try { if(rs != null) { rs.close(); rs = null; } } catch(SQLException ex) {/*ignore*/}
				FileUtil.closeQuietly(bf);
			}
		}
    	
    	return true;
    }
    
    /**
     * Replays an export file into the table in one transaction: a row modified after its creation
     * is applied as an update, and falls back to an insert when no row matched; other rows are
     * batched as inserts, and the work is committed in the finally block even on cancel or error.
     */
    public static boolean importFromFile(RestoreLoaderThread loader, RestorePanel panel, File file) throws SQLException
    {	
    	initDatabase(false, true);
    	
    	// Pending inserts are executed every 500 lines read, counting invalid lines too.
    	final int INSERT_SIZE = 500; 
    	final long UPDATE_INTERVAL_MILLIS = 500;
    	
    	BufferedReader bf = null;
    	
    	long now = System.currentTimeMillis();
    	long lastUpdated = now;
    	
    	synchronized(connection)
		{
    		// With autocommit off, executed batches and updates become visible only at the commit
    		// in the finally block.
    		connection.setAutoCommit(false);
    		boolean hasInserts = false;
    		try 
			{
				bf = new BufferedReader(new FileReader(file));
				String line = bf.readLine();
				int lineCount = 0;
				while(line != null)
				{
					// Cancellation is checked before each line; the loop then exits and the
					// finally block still commits what was executed.
					if(loader.isCancelled()) break;
					lineCount++;
					String toks[] = line.split("\t");
					// Any token equal to "null" in any case becomes null, and otherwise the path
					// and parent path tokens are decoded; the if and else form the single body of
					// the for loop.
					for(int i = 0; i < toks.length; i++) if(toks[i] != null && toks[i].equalsIgnoreCase("null")) toks[i] = null;
					else if(i == 0 || i == 14) toks[i] = StringUtil.decode(toks[i]);
					
					if(toks != null)
					{
						// A line must have exactly eighteen fields; otherwise it is reported and
						// skipped.
						if(toks.length == 18)
						{
							// A non-numeric field throws NumberFormatException, which none of the
							// catch blocks here handle, so it leaves the method after the finally
							// block commits.
							long creationLogicalTimestamp = Long.parseLong(toks[16]);
							long modifiedLogicalTimestamp = Long.parseLong(toks[17]);
							
							// A later modified than created timestamp marks a row changed after
							// its creation, such as a logical delete, which may already be in the
							// table and so is updated in place.
							if (modifiedLogicalTimestamp > creationLogicalTimestamp) {
								// Queued inserts run first, so an update can find a row inserted
								// by an earlier line of this same file.
								if (hasInserts) {
									try {
										insertStatement.executeBatch();
										hasInserts = false;
									} catch (SQLException e) {
										e.printStackTrace();
										throw e; // the records of the batch were not stored
									}
								}
								
								try
								{
									updateStatement.setInt(1, Integer.parseInt(toks[2]));
									updateStatement.setInt(2, Integer.parseInt(toks[3]));
									updateStatement.setInt(3, Integer.parseInt(toks[4]));
									updateStatement.setInt(4, Integer.parseInt(toks[5]));
									updateStatement.setLong(5, Long.parseLong(toks[6]));
									updateStatement.setLong(6, Long.parseLong(toks[7]));
									updateStatement.setString(7, toks[8]);
									updateStatement.setString(8, toks[9]);
									updateStatement.setInt(9, Integer.parseInt(toks[10]));
									updateStatement.setString(10, toks[12]);
									updateStatement.setLong(11, Long.parseLong(toks[13]));
									updateStatement.setString(12, toks[14]);
									updateStatement.setInt(13, Integer.parseInt(toks[15]));
									updateStatement.setLong(14, Long.parseLong(toks[16]));
									updateStatement.setLong(15, Long.parseLong(toks[17]));
									updateStatement.setString(16, toks[0]);
									updateStatement.setLong(17, Long.parseLong(toks[1]));
									// The key parameters come last: path, record list id, then
									// block index from token 11.
									updateStatement.setInt(18, Integer.parseInt(toks[11]));
									int updateCount = updateStatement.executeUpdate();
									
									// No row had that key, so the changed row is queued as a new
									// insert instead.
									if(updateCount == 0)
									{
										// record does not exist, insert
										try
										{
											insertStatement.setString(1, toks[0]);
											insertStatement.setLong(2, Long.parseLong(toks[1]));
											insertStatement.setInt(3, Integer.parseInt(toks[2]));
											insertStatement.setInt(4, Integer.parseInt(toks[3]));
											insertStatement.setInt(5, Integer.parseInt(toks[4]));
											insertStatement.setInt(6, Integer.parseInt(toks[5]));
											insertStatement.setLong(7, Long.parseLong(toks[6]));
											insertStatement.setLong(8, Long.parseLong(toks[7]));
											insertStatement.setString(9, toks[8]);
											insertStatement.setString(10, toks[9]);
											insertStatement.setInt(11, Integer.parseInt(toks[10]));
											insertStatement.setInt(12, Integer.parseInt(toks[11]));
											insertStatement.setString(13, toks[12]);
											insertStatement.setLong(14, Long.parseLong(toks[13]));
											insertStatement.setString(15, toks[14]);
											insertStatement.setInt(16, Integer.parseInt(toks[15]));
											insertStatement.setLong(17, Long.parseLong(toks[16]));
											insertStatement.setLong(18, Long.parseLong(toks[17]));
											insertStatement.addBatch();
											hasInserts = true;
										}
										catch (SQLException e)
										{
											e.printStackTrace();
										}
									}
								}
								catch(SQLException ex)
								{
									// A failed update is reported and the line is skipped; the
									// import goes on.
									System.err.println("Failed to update attribute for file: " + toks[0]);
									Thread.dumpStack();
								}
							}
							else
							{
								// Rows never modified after creation are batched as plain inserts;
								// a duplicate key is reported only when the batch runs, and that
								// ends the import with the exception.
								try
								{
									insertStatement.setString(1, toks[0]);
									insertStatement.setLong(2, Long.parseLong(toks[1]));
									insertStatement.setInt(3, Integer.parseInt(toks[2]));
									insertStatement.setInt(4, Integer.parseInt(toks[3]));
									insertStatement.setInt(5, Integer.parseInt(toks[4]));
									insertStatement.setInt(6, Integer.parseInt(toks[5]));
									insertStatement.setLong(7, Long.parseLong(toks[6]));
									insertStatement.setLong(8, Long.parseLong(toks[7]));
									insertStatement.setString(9, toks[8]);
									insertStatement.setString(10, toks[9]);
									insertStatement.setInt(11, Integer.parseInt(toks[10]));
									insertStatement.setInt(12, Integer.parseInt(toks[11]));
									insertStatement.setString(13, toks[12]);
									insertStatement.setLong(14, Long.parseLong(toks[13]));
									insertStatement.setString(15, toks[14]);
									insertStatement.setInt(16, Integer.parseInt(toks[15]));
									insertStatement.setLong(17, Long.parseLong(toks[16]));
									insertStatement.setLong(18, Long.parseLong(toks[17]));
									insertStatement.addBatch();
									hasInserts = true;
								}
								catch (SQLException e)
								{
									e.printStackTrace();
								}
							}
						}
						else
						{
							System.err.println("Failed to load backup record line: " + line + ". Format is invalid.");
						}
					}
					else
					{
						System.err.println("Failed to load backup record line: " + line);
					}
					line = bf.readLine();
					
					if (line == null || (lineCount % INSERT_SIZE) == 0) {
						if (hasInserts) {
							try {
								insertStatement.executeBatch();
								hasInserts = false;
							} catch (SQLException e) {
								e.printStackTrace();
								throw e; // the records of the batch were not stored
							}
						}
					}
					
					now = System.currentTimeMillis();
			        // Status updates are throttled to at most one per 500 ms.
			        if(now - lastUpdated > UPDATE_INTERVAL_MILLIS)
					{
						panel.setStatus(FileUtil.formatNumber(lineCount) + LocalizedStrings.localize("_records_loaded"));
			            lastUpdated = now;
					}
				}
				
				panel.appendLogLine(FileUtil.formatNumber(lineCount) + LocalizedStrings.localize("_records_loaded"));
				panel.setStatus(FileUtil.formatNumber(lineCount) + LocalizedStrings.localize("_records_loaded"));
				
				bf.close();
				bf = null;
			} 
			catch (FileNotFoundException e)
			{
				e.printStackTrace();
				return false;
			} 
			catch (IOException e)
			{
				e.printStackTrace();
				return false;
			}
			finally
			{
				FileUtil.closeQuietly(bf);
				// The commit runs even after a failure or cancel, and autocommit is switched back
				// on even if the commit throws.
				try { connection.commit(); } finally { connection.setAutoCommit(true); }
			}
		}
		
		return true;
    }
}
