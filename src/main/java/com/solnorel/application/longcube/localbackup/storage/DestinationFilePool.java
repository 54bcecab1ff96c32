/*
 * Keeps a table of stored content for one backup destination. Each row is keyed by a hex digest
 * plus a length and records the encrypted key, the destination path, whether the destination file
 * exists, its length and digest, a link count, and creation and modification logical times. The
 * constructor opens one connection, creates the table and its two indexes if needed, and prepares
 * every statement once. Later methods reuse those statements while holding a lock on the
 * connection. exportIndex writes rows changed since the last save as tab-separated lines,
 * importIndex loads that same format inside one transaction, and refresh closes the statements and
 * the connection.
 */
package com.solnorel.application.longcube.localbackup.storage;

import com.solnorel.application.longcube.localbackup.DatabaseHelper;
import com.solnorel.application.longcube.localbackup.LocalBackupMain;
import com.solnorel.application.longcube.localbackup.LocalizedStrings;
import com.solnorel.application.longcube.localbackup.RegisteredComponent;
import com.solnorel.application.longcube.localbackup.restore.RestoreLoaderThread;
import com.solnorel.application.longcube.localbackup.restore.RestorePanel;
import com.solnorel.util.ByteStrings;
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

/**
 * Each instance has its own connection and statements, but the table name, the list of statements
 * to close and the closed flag are static, so every instance shares them.
 */
public class DestinationFilePool extends RegisteredComponent {
	/**
	 * Rebuilt from the backup destination id on every initialize call, with each '-' replaced by
	 * '_'. For example, id "ab-cd" gives destination_file_pool_ab_cd.
	 */
	private static String tableName = null;
	/**
	 * Makes initialize open the connection and prepare the statements only once per instance. The
	 * table name is still recomputed before this flag is checked.
	 */
	private boolean initialized = false;
	private Connection connection = null;
	private Statement statement = null;
	private PreparedStatement insertStatement = null;
	private PreparedStatement incrementLinksStatement = null;
	private PreparedStatement decrementLinksStatement = null;
	private PreparedStatement setLinkCountStatement = null;
	private PreparedStatement decrementLinksByPathStatement = null;
	private PreparedStatement markExistsStatement = null;
	private PreparedStatement updateKeyStatement = null;
	private PreparedStatement selectModifiedStatement = null;
	private PreparedStatement selectByDigestStatement = null;
	private PreparedStatement selectByPathStatement = null;
	private PreparedStatement deleteAllStatement = null;
	private PreparedStatement deleteUnreferencedStatement = null;
	private PreparedStatement updateAllStatement = null;
	private String createTableSql = null;
	/**
	 * initialize adds every statement it creates to this list so that refresh can close them. The
	 * list holds raw Statement objects and is shared by all instances.
	 */
	private static ArrayList openStatements = new ArrayList();
	/**
	 * Once this is true, refresh returns at once, so the closing work runs at most once for the
	 * whole class rather than once per instance.
	 */
	private static boolean closed = false;

	public DestinationFilePool() {
		initialize();
	}

	/**
	 * Must run before any query, since every method uses the connection and statements set here.
	 * On a repeat call the flag makes it do nothing beyond resetting the table name.
	 */
	private void initialize() {
		tableName = "destination_file_pool_" + LocalBackupMain.getBackupDestinationId();
		tableName = tableName.replace('-', '_');
		
		if(initialized) {
			return;
		}
		
		initialized = true;
		DatabaseHelper.init();
		
		try {
			connection = DatabaseHelper.getConnection();
			// Auto-commit is on, so each single-row change commits by itself. importIndex turns it
			// off for its own transaction and then turns it back on.
			connection.setAutoCommit(true);
			statement = connection.createStatement();
	        openStatements.add(statement);
			
			// digest + length = unique key
			createTableSql = "CREATE TABLE " + tableName + "(" +
					"digest varchar(64), " +	
					"length bigint, " +               
					"encrypted_key varchar(100), " +
					"destination_file_path varchar(128), " +
					"destination_file_exists int, " +
					"destination_file_length bigint, " +
					"destination_file_digest varchar(64), " +
					"link_count int, " +
					"creation_logical_timestamp bigint, " +
					"modified_logical_timestamp bigint, " + 
			"PRIMARY KEY (digest, length)" +
			")";
			
			// Index creation is attempted even when the table already exists. Any SQLException it
			// raises is logged inside createIndexes, and construction carries on.
			if (tableExists(connection, tableName)) {
				createIndexes();
			} else {
				// If creating the table fails, the error is printed, and the "created" message
				// below is still printed.
				try {
					statement.execute(createTableSql);
					createIndexes();
				} catch (SQLException e) {
					e.printStackTrace();
				}
		        System.out.println(tableName + " created.");
			}

			// The ten placeholders follow the column order of createTableSql, which is also the
			// field order that exportIndex writes and importIndex reads.
			insertStatement = connection.prepareStatement("insert into " + tableName + " values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?)");
	        openStatements.add(insertStatement);

			incrementLinksStatement = connection.prepareStatement("UPDATE " + tableName + " SET link_count=link_count+1, modified_logical_timestamp=? WHERE digest=? and length=?");
	        openStatements.add(incrementLinksStatement);

			updateKeyStatement = connection.prepareStatement("UPDATE " + tableName + " SET encrypted_key=?, destination_file_digest=?, modified_logical_timestamp=? WHERE digest=? and length=?");
	        openStatements.add(updateKeyStatement);

			decrementLinksStatement = connection.prepareStatement("UPDATE " + tableName + " SET link_count=link_count-1, modified_logical_timestamp=? WHERE digest=? and length=?");
	        openStatements.add(decrementLinksStatement);

			setLinkCountStatement = connection.prepareStatement("UPDATE " + tableName + " SET link_count=?, modified_logical_timestamp=? WHERE digest=? and length=?");
	        openStatements.add(setLinkCountStatement);

			// Matches on the path rather than on the key, so every row that shares this
			// destination path loses one link.
			decrementLinksByPathStatement = connection.prepareStatement("UPDATE " + tableName + " SET link_count=link_count-1, modified_logical_timestamp=? WHERE destination_file_path=?");
	        openStatements.add(decrementLinksByPathStatement);

			markExistsStatement = connection.prepareStatement("UPDATE " + tableName + " SET destination_file_exists=?, modified_logical_timestamp=? WHERE destination_file_path=?");
	        openStatements.add(markExistsStatement);

			// Selects rows whose modification time is strictly later than the given logical time.
			// exportIndex uses it to write only rows changed since the last save.
			selectModifiedStatement = connection.prepareStatement("SELECT * from " + tableName + " WHERE modified_logical_timestamp>?");
	        openStatements.add(selectModifiedStatement);

			selectByDigestStatement = connection.prepareStatement("SELECT * from " + tableName + " WHERE digest=? and length=?");
	        openStatements.add(selectByDigestStatement);

			selectByPathStatement = connection.prepareStatement("SELECT * from " + tableName + " WHERE destination_file_path=?");
	        openStatements.add(selectByPathStatement);

			deleteAllStatement = connection.prepareStatement("DELETE FROM " + tableName);
	        openStatements.add(deleteAllStatement);

			// A row is removed only when it has exactly zero links and is flagged as having no
			// destination file. A row with link_count 0 but destination_file_exists 1 is kept.
			deleteUnreferencedStatement = connection.prepareStatement("DELETE FROM " + tableName + " WHERE link_count=0 and destination_file_exists=0");
	        openStatements.add(deleteUnreferencedStatement);

			// Overwrites every non-key column of one row. putRecord and importIndex both check its
			// update count to learn whether the row was present.
			updateAllStatement = connection.prepareStatement("UPDATE " + tableName + " SET encrypted_key=?, destination_file_path=?, destination_file_exists=?, destination_file_length=?, destination_file_digest=?, link_count=?, creation_logical_timestamp=?, modified_logical_timestamp=? WHERE digest=? and length=?");
	        openStatements.add(updateAllStatement);
		} catch (SQLException e) {
			DatabaseHelper.logError(e);
		}
	}    
	
	/**
	 * Builds the indexes behind the path lookups and the purge query. Errors are logged rather
	 * than thrown, so the table is still used without them.
	 */
	private void createIndexes() {
		synchronized(connection) {
			try {
				statement.execute("CREATE INDEX " + tableName + "_destination_file_path ON " + tableName + "(destination_file_path)");
				statement.execute("CREATE INDEX " + tableName + "_link_count_destination_file_exists ON " + tableName + "(link_count, destination_file_exists)");
			} catch (SQLException e) {
				DatabaseHelper.logError(e);
			}
		}
	}

	/**
	 * Converts the binary digest and encrypted key to hex text, which is how they are stored, then
	 * hands off to the String overload.
	 */
	public void putRecord(byte[] digest, long length, byte[] encryptedKey, String destinationPath, boolean destinationExists, long destinationLength, String destinationDigest, int linkCount, long creationTimestamp, long modifiedTimestamp, boolean checkExisting) {
		putRecord(ByteStrings.toHexString(digest), length, ByteStrings.toHexString(encryptedKey), destinationPath, destinationExists, destinationLength, destinationDigest, linkCount, creationTimestamp, modifiedTimestamp, checkExisting);
	}

	/**
	 * When checkExisting is true, a lookup on digest and length decides between overwriting the
	 * whole row and inserting a new one. When it is false, the insert is always tried. A second
	 * record with the same digest and length then violates the primary key, and the SQLException
	 * is only printed.
	 */
	public void putRecord(String digest, long length, String encryptedKey, String destinationPath, boolean destinationExists, long destinationLength, String destinationDigest, int linkCount, long creationTimestamp, long modifiedTimestamp, boolean checkExisting) {
		// If a record with this digest and length exists, update it
		if (checkExisting && exists(digest, length)) {
			synchronized(connection) {
				try {
					updateAllStatement.setString(1, encryptedKey);
					updateAllStatement.setString(2, destinationPath);
					updateAllStatement.setInt(3, destinationExists ? 1 : 0);
					updateAllStatement.setLong(4, destinationLength);
					updateAllStatement.setString(5, destinationDigest);
					updateAllStatement.setInt(6, linkCount);
					updateAllStatement.setLong(7, creationTimestamp);
					updateAllStatement.setLong(8, modifiedTimestamp);
					updateAllStatement.setString(9, digest);
					updateAllStatement.setLong(10, length);
					// The key is the primary key, so exactly one row should change. Any other
					// count is reported with a stack dump, but the method still returns normally.
					if (updateAllStatement.executeUpdate() != 1) {
						System.err.println("Digest not in database: " + digest);
						Thread.dumpStack();
					}
				} catch (SQLException e) {
					System.err.println("Failed to update attribute for file: " + digest);
					e.printStackTrace();
					Thread.dumpStack();
				}
			}
		} else {
			// Otherwise, insert the file
			synchronized(connection) {
				try {
					insertStatement.setString(1, digest);
					insertStatement.setLong(2, length);
					insertStatement.setString(3, encryptedKey);
					insertStatement.setString(4, destinationPath);
					insertStatement.setInt(5, destinationExists ? 1 : 0);
					insertStatement.setLong(6, destinationLength);
					insertStatement.setString(7, destinationDigest);
					insertStatement.setInt(8, linkCount);
					insertStatement.setLong(9, creationTimestamp);
					insertStatement.setLong(10, modifiedTimestamp);
					insertStatement.executeUpdate();
				} catch (SQLException e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	public synchronized void addLink(byte[] digest, long length) {
		addLink(ByteStrings.toHexString(digest), length);
	}

	/**
	 * Locks both the instance and the connection. The prepared statements are shared, so their
	 * parameters must be set and executed without another thread interleaving. A digest and length
	 * with no matching row updates nothing and raises no error.
	 */
	public synchronized void addLink(String digest, long length) {
		synchronized(connection) {
			try {
				// Each change stamps the row with the current logical time, which puts it in the
				// next exportIndex output.
				incrementLinksStatement.setLong(1, LocalBackupMain.getLogicalTime());
				incrementLinksStatement.setString(2, digest);
				incrementLinksStatement.setLong(3, length);
				incrementLinksStatement.executeUpdate();
			} catch (SQLException e) {
				DatabaseHelper.logError(e);
			}
		}
	}

	public synchronized void removeLink(byte[] digest, long length) {
		removeLink(ByteStrings.toHexString(digest), length);
	}

	/**
	 * No lower bound is applied. A row at zero goes to -1, and purgeUnreferenced, which tests for
	 * link_count=0, then no longer matches that row.
	 */
	public synchronized void removeLink(String digest, long length) {
		synchronized(connection) {
			try {
				decrementLinksStatement.setLong(1, LocalBackupMain.getLogicalTime());
				decrementLinksStatement.setString(2, digest);
				decrementLinksStatement.setLong(3, length);
				decrementLinksStatement.executeUpdate();
			} catch (SQLException e) {
				DatabaseHelper.logError(e);
			}
		}
	}

	public synchronized void removeLink(DigestInfo digestInfo) {
		removeLink(digestInfo.getDigest(), digestInfo.getLength());
	}

	public synchronized void removeLinksByPath(String destinationPath) {
		synchronized(connection) {
			try {
				decrementLinksByPathStatement.setLong(1, LocalBackupMain.getLogicalTime());
				decrementLinksByPathStatement.setString(2, destinationPath);
				decrementLinksByPathStatement.executeUpdate();
			} catch (SQLException e) {
				DatabaseHelper.logError(e);
			}
		}
	}

	/**
	 * markExists and markMissing share one statement and differ only in the flag value, 1 or 0,
	 * that purgeUnreferenced reads. If no row has the path, nothing changes.
	 */
	public synchronized void markExists(String destinationPath) {
		synchronized(connection) {
			try {
				markExistsStatement.setInt(1, 1);
				markExistsStatement.setLong(2, LocalBackupMain.getLogicalTime());
				markExistsStatement.setString(3, destinationPath);
				markExistsStatement.executeUpdate();
			} catch (SQLException e) {
				DatabaseHelper.logError(e);
			}
		}
	}

	public synchronized void markMissing(String destinationPath) {
		synchronized(connection) {
			try {
				markExistsStatement.setInt(1, 0);
				markExistsStatement.setLong(2, LocalBackupMain.getLogicalTime());
				markExistsStatement.setString(3, destinationPath);
				markExistsStatement.executeUpdate();
			} catch (SQLException e) {
				DatabaseHelper.logError(e);
			}
		}
	}

	/**
	 * Replaces the count outright instead of adjusting it. Any value is stored as given, including
	 * zero or a negative number.
	 */
	public synchronized void setLinkCount(String digest, long length, int linkCount) {
		synchronized(connection) {
			try {
				setLinkCountStatement.setInt(1, linkCount);
				setLinkCountStatement.setLong(2, LocalBackupMain.getLogicalTime());
				setLinkCountStatement.setString(3, digest);
				setLinkCountStatement.setLong(4, length);
				setLinkCountStatement.executeUpdate();
			} catch (SQLException e) {
				DatabaseHelper.logError(e);
			}
		}
	}

	public synchronized void updateKey(byte[] digest, long length, String newDestinationDigest, byte[] newEncryptedKey) {
		updateKey(ByteStrings.toHexString(digest), length, newDestinationDigest, ByteStrings.toHexString(newEncryptedKey));
	}

	/**
	 * Changes only the encrypted key and the destination digest, leaving path, existence flag and
	 * link count as they were. Note that the key is the first SQL parameter but the last method
	 * argument.
	 */
	public synchronized void updateKey(String digest, long length, String newDestinationDigest, String newEncryptedKey) {
		synchronized(connection) {
			try {
				updateKeyStatement.setString(1, newEncryptedKey);
				updateKeyStatement.setString(2, newDestinationDigest);
				updateKeyStatement.setLong(3, LocalBackupMain.getLogicalTime());
				updateKeyStatement.setString(4, digest);
				updateKeyStatement.setLong(5, length);
				updateKeyStatement.executeUpdate();
			} catch (SQLException e) {
				DatabaseHelper.logError(e);
			}
		}
	}
	
	/**
	 * Drops and recreates the table, so every row is lost. The prepared statements are not
	 * recreated.
	 */
	public void reset() {
		rebuild();
	}
	
	private void rebuild() {
		initialize();
		synchronized(connection) {
			try {
				// Any SQLException from the drop, the create or the indexes is caught here and not
				// reported.
				if (tableExists(connection, tableName)) {
					statement.execute("DROP TABLE " + tableName);
				}
				statement.execute(createTableSql);
				createIndexes();
			} catch (SQLException e) {
			}
		}
	}
	
	/**
	 * Runs the delete prepared in initialize. It is the only method here that removes rows without
	 * dropping the whole table.
	 */
	public void purgeUnreferenced() {
		synchronized(connection) {
			try {
				deleteUnreferencedStatement.executeUpdate();
			} catch (SQLException e) {
				DatabaseHelper.logError(e);
			}
		}
	}

	public synchronized DestinationRecord find(DigestInfo digestInfo) {
		return find(digestInfo.getDigest(), digestInfo.getLength());
	}
	
	public synchronized DestinationRecord find(byte[] digest, long length) {
		return find(ByteStrings.toHexString(digest), length);
	}

	/**
	 * Digest and length form the primary key, so at most one row can match; if none does, the
	 * method returns null. The record it builds leaves out the encrypted key and the destination
	 * length.
	 */
	public synchronized DestinationRecord find(String digest, long length) {
		DestinationRecord destinationRecord = null;
		ResultSet rs = null;

		synchronized(connection) {
			try {
				selectByDigestStatement.setString(1, digest);
				selectByDigestStatement.setLong(2, length);
				rs = selectByDigestStatement.executeQuery();
				if (rs.next()) {
					boolean destinationExists = rs.getInt("destination_file_exists") == 1;
					destinationRecord = new DestinationRecord(rs.getString("digest"), rs.getLong("length"), rs.getString("destination_file_digest"), rs.getString("destination_file_path"), destinationExists, rs.getInt("link_count"), rs.getLong("creation_logical_timestamp"), rs.getLong("modified_logical_timestamp"));
				}
				// The result set is closed here on success. If an exception skipped this step, the
				// finally block closes it instead; setting it to null stops a second close.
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
					e.printStackTrace();
				}
			}
		}
		
		return destinationRecord;
	}
	
	/**
	 * Paths are not unique in the table. When several rows share a path, only the first row
	 * returned is used, and null is returned when none match.
	 */
	public synchronized DestinationRecord findByPath(String destinationPath) {
		DestinationRecord destinationRecord = null;
		ResultSet rs = null;

		synchronized(connection) {
			try {
				selectByPathStatement.setString(1, destinationPath);
				rs = selectByPathStatement.executeQuery();
				if (rs.next()) {
					boolean destinationExists = rs.getInt("destination_file_exists") == 1;
					destinationRecord = new DestinationRecord(rs.getString("digest"), rs.getLong("length"), rs.getString("destination_file_digest"), rs.getString("destination_file_path"), destinationExists, rs.getInt("link_count"), rs.getLong("creation_logical_timestamp"), rs.getLong("modified_logical_timestamp"));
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
					e.printStackTrace();
				}
			}
		}
		
		return destinationRecord;
	}

	public synchronized boolean exists(byte[] digest, long length) {
		return exists(ByteStrings.toHexString(digest), length);
	}

	/**
	 * Runs the same keyed query as find but only tests whether a row came back. A query failure is
	 * logged and reported as false.
	 */
	public synchronized boolean exists(String digest, long length) {
		ResultSet rs = null;
		boolean itExists = false;
		
		synchronized(connection) {
			try {
				selectByDigestStatement.setString(1, digest);
				selectByDigestStatement.setLong(2, length);
				rs = selectByDigestStatement.executeQuery();
				if (rs.next()) {
					itExists = true;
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
				}
			}
		}
		
		return itExists;
	}

	/**
	 * @param destinationPath
	 * @return False only if a matching row has a first column that is not positive
	 */
	public boolean hasDestinationPath(String destinationPath) {
		// Calling initialize here only recomputes the table name, because the connection is
		// already set up.
		initialize();
		ResultSet rs = null;
		// Starts as true, so the result is also true when no row matches or the query fails.
		boolean hasDestination = true;
		
		synchronized(connection) {
			try {
				selectByPathStatement.setString(1, destinationPath);
				rs = selectByPathStatement.executeQuery();
				// Only the first matching row is examined, and only its first column.
				if (rs.next()) {
					int count = rs.getInt(1);
					if (count > 0) {
						hasDestination = true;
					} else {
						hasDestination = false;
					}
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
				}
			}
		}
		
		return hasDestination;
	}

	/**
	 * Writes the rows changed after the last save time, one per line, as ten tab-separated fields
	 * in table column order; this is the format importIndex reads. Returns false if the parent
	 * directory cannot be made or on any SQL or I/O error. Otherwise it returns true, even when no
	 * row qualifies and the file is left empty.
	 */
	public boolean exportIndex(File file) {
	    ResultSet rs = null;
	    File parentFile = file.getParentFile();

	    // A file with no parent component, such as a bare file name, skips the directory step.
	    if(parentFile != null && !parentFile.exists()) {
	        if(!parentFile.mkdirs()) {
	            return false;
	        }
	    }

	    synchronized(connection) {
	        BufferedWriter bw = null;

	    	// Rows whose modified_logical_timestamp equals this value are excluded; only strictly
	    	// later ones are written.
	    	long logicalTime = LocalBackupMain.getBackupInfoSaveLogicalTime();
	    	
	    	try {
	    		selectModifiedStatement.setLong(1, logicalTime);
	    		rs = selectModifiedStatement.executeQuery();
	    		
	    		bw = new BufferedWriter(new FileWriter(file));
	    		
	    		while (rs.next()) {
	    			String digest = rs.getString("digest");
	    			long length = rs.getLong("length");
	    			String encryptedKey = rs.getString("encrypted_key");
	    			String destinationPath = rs.getString("destination_file_path");
	    			int destinationFileExists = rs.getInt("destination_file_exists");
	    			long destinationFileLength = rs.getLong("destination_file_length");
	    			String destinationDigest = rs.getString("destination_file_digest");
	    			int linkCount = rs.getInt("link_count");
	    			long creationLogicalTime = rs.getLong("creation_logical_timestamp");
	    			long modifiedLogicalTime = rs.getLong("modified_logical_timestamp");
	    			
	    			// String concatenation writes a null column as the text "null", which
	    			// importIndex turns back into a real null. For example, digest "ab12", length
	    			// 300 and no key produce a line starting "ab12\t300\tnull\t". A tab inside a
	    			// path would add an extra field.
	    			String line = digest + "\t" + length + "\t" + encryptedKey + "\t" + 
	    							destinationPath + "\t" + destinationFileExists + "\t" +
	    							destinationFileLength + "\t" + destinationDigest + "\t" +
	    							linkCount + "\t" + creationLogicalTime + "\t" + modifiedLogicalTime;
	    			
	    			bw.write(line);
	    			bw.newLine();
	    		}

	    		try {
	    			if (rs != null) {
	    				rs.close();
	    				rs = null;
	    			}
	    		} catch (SQLException e) {
	    			DatabaseHelper.logError(e);
	    		}
	    		
	    		bw.flush();
	    		bw.close();
	    		bw = null;
	    	} catch (SQLException e) {
	    	    DatabaseHelper.logError(e);
	    		return false;
	    	} catch (FileNotFoundException e) {
	    		e.printStackTrace();
	    		return false;
	    	} catch (IOException e) {
	    		e.printStackTrace();
	    		return false;
	    	} finally {
	    		try {
	    			if (rs != null) {
	    				rs.close();
	    				rs = null;
	    			}
	    		} catch (SQLException e) {
	    		}
	    		
	    		// Closes the writer if an exception left it open. On success it is already null.
	    		FileUtil.closeQuietly(bw);
	    	}
	    }
	    
		return true;
	}

	/**
	 * Loads a file in the exportIndex format inside one transaction. Lines modified after creation
	 * are updated in place, or inserted if absent; all other lines are inserted directly. Inserts
	 * are sent in batches every 500 lines and at end of file. A read error rolls back and returns
	 * false, and a batch SQLException or a number parse error rolls back and propagates.
	 */
	public boolean importIndex(RestoreLoaderThread loaderThread, RestorePanel restorePanel, File backupInfoFile) throws SQLException {
		boolean needAppend = false;
        int insertCount = 500;
        // The number of milliseconds between status updates; s holds the time of the last update.
        long displayInterval = 500;
        long s = System.currentTimeMillis();
        long l = s;
		
	    synchronized(connection) {
	    	// With auto-commit off, every update and batch belongs to one transaction, which is
	    	// committed at the end or rolled back in finally.
	    	connection.setAutoCommit(false);
	    	boolean imported = false;
	    	
	        BufferedReader br = null;
	  	
	    	try {
	    		br = new BufferedReader(new FileReader(backupInfoFile));
	    		String line = br.readLine();
	    		int count = 0;

	    		// The loop also stops when the loader is cancelled. The lines read up to that
	    		// point are still committed.
	    		while (line != null && (!loaderThread.isCancelled())) {
	    		    count++;
	    			String[] values = line.split("\t");

	    			// The text "null", in any letter case, becomes a real null, so nullable
	    			// columns come back as null.
	    			for (int values_index = 0; values_index < values.length; values_index++) {
	    				if (values[values_index] != null && values[values_index].equalsIgnoreCase("null")) {
	    					values[values_index] = null;
	    				}
	    			}
	    			
	    			// A line with any field count other than ten is skipped without a message, but
	    			// it is still counted.
	    			if (values != null && values.length == 10) {
	    				long creationTimestamp = Long.parseLong(values[8]);
	    				long modifiedTimestamp = Long.parseLong(values[9]);
	    				// A row modified after its creation may already be in the table, so it is
	    				// updated, and inserted only when no row matches. A row never modified
	    				// since creation is queued for insert directly.
	    				if (modifiedTimestamp > creationTimestamp) {
    						// Pending inserts are sent first so that this update can match a row
    						// an earlier line queued with the same digest and length.
    						if (needAppend) {
    						    try{
    							    insertStatement.executeBatch();
    							    needAppend = false;
			                    } catch (SQLException e) {
			                        e.printStackTrace();
			                        throw e; // the records of the batch were not stored
			                    }
    						}
	    					try {
	    						updateAllStatement.setString(1, values[2]);
	    						updateAllStatement.setString(2, values[3]);
	    						updateAllStatement.setInt(3, Integer.parseInt(values[4]));
	    						updateAllStatement.setLong(4, Long.parseLong(values[5]));
	    						updateAllStatement.setString(5, values[6]);
	    						updateAllStatement.setInt(6, Integer.parseInt(values[7]));
	    						updateAllStatement.setLong(7, creationTimestamp);
	    						updateAllStatement.setLong(8, modifiedTimestamp);
	    						updateAllStatement.setString(9, values[0]);
	    						updateAllStatement.setLong(10, Long.parseLong(values[1]));
	    						// Zero updated rows means the key is absent, so the row is queued
	    						// in the insert batch instead.
	    						if (updateAllStatement.executeUpdate() == 0) {
	    							try {
	    								insertStatement.setString(1, values[0]);
	    								insertStatement.setLong(2, Long.parseLong(values[1]));
	    								insertStatement.setString(3, values[2]);
	    								insertStatement.setString(4, values[3]);
	    								insertStatement.setInt(5, Integer.parseInt(values[4]));
	    								insertStatement.setLong(6, Long.parseLong(values[5]));
	    								insertStatement.setString(7, values[6]);
	    								insertStatement.setInt(8, Integer.parseInt(values[7]));
	    								insertStatement.setLong(9, creationTimestamp);
	    								insertStatement.setLong(10, modifiedTimestamp);
	    								insertStatement.addBatch();
	    				    			needAppend = true;
	    							} catch (SQLException e) {
	    								e.printStackTrace();
	    							}
	    						}
	    					} catch (SQLException e) {
	    						System.err.println("Failed to update attribute for file: " + values[0]);
	    						e.printStackTrace();
	    						Thread.dumpStack();
	    					}
	    				} else {
				            // If a row with this key already exists, sending the batch fails on
				            // the primary key. The SQLException is rethrown and the whole import
				            // is rolled back.
				            try {
								insertStatement.setString(1, values[0]);
								insertStatement.setLong(2, Long.parseLong(values[1]));
								insertStatement.setString(3, values[2]);
								insertStatement.setString(4, values[3]);
								insertStatement.setInt(5, Integer.parseInt(values[4]));
								insertStatement.setLong(6, Long.parseLong(values[5]));
								insertStatement.setString(7, values[6]);
								insertStatement.setInt(8, Integer.parseInt(values[7]));
								insertStatement.setLong(9, creationTimestamp);
								insertStatement.setLong(10, modifiedTimestamp);
								insertStatement.addBatch();
				    			needAppend = true;
							} catch(SQLException e) {
							    e.printStackTrace();
							}
	    				}
	    			}
			        line = br.readLine();

			        // Checked after reading the next line, so a final partial batch is sent once
			        // the file ends.
			        if(line == null || count % insertCount == 0) {
			            if(needAppend) {
				            try {
				                insertStatement.executeBatch();
				                needAppend = false;
				            } catch (SQLException e) {
				                e.printStackTrace();
				                throw e; // the records of the batch were not stored
				            }
			            }
			        }

			        long e = System.currentTimeMillis();
			        // Updates the panel at most about every half second, so a large file does not
			        // flood it with status calls.
			        if(e - s > displayInterval) {
			            restorePanel.setStatus(FileUtil.formatNumber(count) + LocalizedStrings.localize("_records_loaded"));
			            s = e;
			        }
	    		}

	    		restorePanel.appendLogLine(FileUtil.formatNumber(count) + LocalizedStrings.localize("_records_loaded"));
	    		restorePanel.setStatus(FileUtil.formatNumber(count) + LocalizedStrings.localize("_records_loaded"));

	    		br.close();
	    		br = null;
	    		imported = true;
	    	} catch (FileNotFoundException e) {
	    		e.printStackTrace();
	    		return false;
	    	} catch (IOException e) {
	    		e.printStackTrace();
	    		return false;
	    	} finally {
	    		FileUtil.closeQuietly(br);
	    		// Rolls back only when the read did not finish: an I/O error, a rethrown batch
	    		// SQLException, or an unchecked parse error. Auto-commit is restored in those
	    		// cases too.
	    		if (!imported) {
	    			connection.rollback();
	    			connection.setAutoCommit(true);
	    		}
	    	}
	    	
	    	// Reached only on success, because every failing path has already returned or thrown
	    	// by this point.
	    	connection.commit();
	    	
	    	connection.setAutoCommit(true);
	    }
	    
		return true;
	}

	public void unregister() {
		DatabaseHelper.unregister(this);
	}

	/**
	 * Closes every statement in the shared list, then this instance's connection. Because closed
	 * is static, only the first refresh on any instance does this.
	 */
	@Override
	public void refresh() {
		if (closed) {
			return;
		}
		
		closed = true;
		
		int i = 0;
		// Always removes the element at index 0, since i never changes, so the list empties from
		// the front. A failed close is logged and the loop moves on.
		while (!openStatements.isEmpty()) {
			Statement s = (Statement)openStatements.remove(i);
			try {
				if (s != null) {
					s.close();
					s = null;
				}
			} catch (SQLException e) {
			    DatabaseHelper.logError(e);
			} finally {
				try {
					if (s != null) {
						s.close();
						s = null;
					}
				} catch (SQLException e1) {
				}
			}
		}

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
		    }
	    }
	}

	/**
	 * Detects the table by running a query that reads from it. Any SQLException, whatever its
	 * cause, is taken to mean the table is absent.
	 */
	private static boolean tableExists(Connection dbConnection, String tableName) throws SQLException {
		PreparedStatement s = null;
		ResultSet rs = null;
		boolean tableExists = false;
	
		synchronized(dbConnection) {
			try {
				// The condition 1 = 2 matches no rows, so the query does almost no work; only
				// whether the table name resolves matters.
				s = dbConnection.prepareStatement("SELECT COUNT(*) FROM " + tableName + " WHERE 1 = 2");
				rs = s.executeQuery();
				if (rs != null) {
					rs.close();
					rs = null;
				}
				if (s != null) {
					s.close();
					s = null;
				}
				tableExists = true;
			} catch (SQLException e) {
				if (rs != null) {
					rs.close();
					rs = null;
				}
				if (s != null) {
					s.close();
					s = null;
				}
	    		tableExists = false;
			} finally {
				if (rs != null) {
					rs.close();
					rs = null;
				}
				if (s != null) {
					s.close();
					s = null;
				}
			}
		}
		
		return tableExists;
	}

	/**
	 * A read-only snapshot of one row, built by find and findByPath. As an inner class, each
	 * record is tied to the pool instance that created it.
	 */
	public class DestinationRecord {
		private String digest;
		private long length;
		private String destinationDigest;
		private String destinationPath;
		private boolean destinationExists;
		private int linkCount;
		private long creationTimestamp;
		private long modifiedTimestamp;
		
		public DestinationRecord(String digest, long length, String destinationDigest, String destinationPath, boolean destinationExists, int linkCount, long creationTimestamp, long modifiedTimestamp) {
			this.digest = digest;
			this.length = length;
			this.destinationDigest = destinationDigest;
			this.destinationPath = destinationPath;
			this.destinationExists = destinationExists;
			this.linkCount = linkCount;
			this.creationTimestamp = creationTimestamp;
			this.modifiedTimestamp = modifiedTimestamp;
		}

		/**
		 * @return Returns the digest.
		 */
		public String getDigest() {
			return digest;
		}

		/**
		 * @return Returns the length.
		 */
		public long getLength() {
			return length;
		}

		/**
		 * @return Returns the destinationDigest.
		 */
		public String getDestinationDigest() {
			return destinationDigest;
		}

		/**
		 * @return Returns the destinationPath.
		 */
		public String getDestinationPath() {
			return destinationPath;
		}

		/**
		 * @return Returns the destinationExists.
		 */
		public boolean getDestinationExists() {
			return destinationExists;
		}

		/**
		 * @return Returns the linkCount.
		 */
		public int getLinkCount() {
			return linkCount;
		}

		/**
		 * @return Returns the creationTimestamp.
		 */
		public long getCreationTimestamp() {
			return creationTimestamp;
		}

		/**
		 * @return Returns the modifiedTimestamp.
		 */
		public long getModifiedTimestamp() {
			return modifiedTimestamp;
		}
	}
}
