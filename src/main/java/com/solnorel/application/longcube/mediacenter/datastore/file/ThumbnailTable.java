/*
 * Stores thumbnail records in an embedded Derby table keyed by (digest, thumbnail_size), with an
 * extra index on digest so lookups by digest alone are fast. The constructor opens one auto-commit
 * connection, creates the table and index on first use, and prepares every query once. Each read
 * and write runs inside a lock on that shared connection, because the prepared statements hold
 * their parameters between calls. SQL errors are printed and not thrown, so callers see null,
 * false, or an empty result instead.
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
import java.util.LinkedList;

public class ThumbnailTable extends DerbyDatabaseRequester
{
	private String tableName;
    private Connection conn;
    private Statement statement;
    
    private PreparedStatement psInsert;
    private PreparedStatement psSelectWithDigest;
    private PreparedStatement psSelectWithDigestAndSize;
    private PreparedStatement psSelectAll;
    private PreparedStatement psDeleteWithDigest;
    private PreparedStatement psDeleteAll;
	
    /**
     * Holds the plain statement and every prepared statement so closeDatabaseConnection can close
     * them all.
     */
    private ArrayList statements;
    
    /**
     * Belongs to this instance and starts false, so each new instance tries to create the index
     * even on an existing table.
     */
    private boolean indexCreated;
    
	public ThumbnailTable()
	{
		this.tableName = null;
		this.conn = null;
		this.statement = null;
		this.psInsert = null;
		this.psSelectWithDigest = null;
		this.psSelectWithDigestAndSize = null;
		this.psSelectAll = null;
		this.psDeleteWithDigest = null;
		this.psDeleteAll = null;
		
		statements = new ArrayList();
		indexCreated = false;
		
		initializeDatabaseConnection();
	}
    
    private void initializeDatabaseConnection()
    {
        tableName = "thumbnail_table";
        
        DerbyDatabaseController.loadDriver();
        
        try
		{
        	conn = DerbyDatabaseController.getConnection();
        	// With auto-commit on, each insert or delete is permanent at once, and no method here
        	// commits.
        	conn.setAutoCommit(true);
			statement = conn.createStatement();
			statements.add(statement);
			
			if( !tableExists(conn, tableName) )
			{
				// The composite primary key allows one row per digest and size, which addThumbnail
				// relies on.
				statement.execute("CREATE TABLE "+tableName+
						"(digest varchar(64), thumbnail_size int, relative_file_path varchar(256), "+
						"PRIMARY KEY (digest, thumbnail_size))");
				
				createIndexOnLatestBackupRecords();
				
				System.out.println(tableName + " created.");
			}
			else
			{
				// On an existing table the index usually exists already; Derby then raises an
				// SQLException, which createIndexOnLatestBackupRecords prints, and indexCreated is
				// still set.
				if( !indexCreated )
					createIndexOnLatestBackupRecords();
			}
			
			// The statements are prepared once and reused, so their parameters must be set and run
			// under the connection lock.
			psInsert = conn.prepareStatement("insert into "+tableName+" values (?, ?, ?)");
			statements.add(psInsert);

			psSelectWithDigest = conn.prepareStatement("SELECT * from "+tableName+" WHERE digest=?");
			statements.add(psSelectWithDigest);
			
			psSelectWithDigestAndSize = conn.prepareStatement("SELECT * from "+tableName+" WHERE digest=? AND thumbnail_size=?");
			statements.add(psSelectWithDigestAndSize);
			
			psSelectAll = conn.prepareStatement("SELECT * from "+tableName);
			statements.add(psSelectAll);
			
			psDeleteWithDigest = conn.prepareStatement("DELETE FROM "+tableName+" WHERE digest=?");
			statements.add(psDeleteWithDigest);
			
			psDeleteAll = conn.prepareStatement("DELETE FROM "+tableName);
			statements.add(psDeleteAll);
		}
        catch (SQLException e)
		{
			DerbyDatabaseController.printSQLException(e);
		}
    }
    
    private void createIndexOnLatestBackupRecords()
    {
    	// index on digest to speed up look up
		synchronized(conn)
		{
			try
			{
				statement.execute("CREATE INDEX "+tableName+"_digest ON "+tableName+"(digest)");
			}
			catch (SQLException e)
			{
				DerbyDatabaseController.printSQLException(e);
			}
		}
		
		// The flag is set even when CREATE INDEX failed.
		indexCreated = true;
    }
    
	public void addThumbnail(String digest, int thumbnailSize, String filePath)
	{
		synchronized(conn)
		{
			// The duplicate check and the insert share one lock; thumbnailExists locks conn again,
			// which works because Java monitors are re-entrant for the same thread.
			if( !thumbnailExists(digest, thumbnailSize) )
			{
				try
				{
					psInsert.setString(1, digest);
					psInsert.setInt(2, thumbnailSize);
					psInsert.setString(3, filePath);
					psInsert.executeUpdate();
				}
				catch (SQLException e)
				{
					DerbyDatabaseController.printSQLException(e);
				}
			}
		}
	}
	
	public void deleteThumbnailWithDigest(String digest)
	{
		synchronized(conn)
		{
			try
			{
				psDeleteWithDigest.setString(1, digest);
				psDeleteWithDigest.executeUpdate();
			}
			catch (SQLException e)
			{
				DerbyDatabaseController.printSQLException(e);
			}
		}
	}
	
	public void deleteAllFiles()
	{
		synchronized(conn)
		{
			try
			{
				psDeleteAll.executeUpdate();
			}
			catch (SQLException e)
			{
				DerbyDatabaseController.printSQLException(e);
			}
		}
	}
	
	public String getThumbnailRelativePath(String digest, int thumbnailSize)
	{
		String thumbnailRelativePath = null;
		
		// Shares psSelectWithDigestAndSize with thumbnailExists, so the lock stops one call's
		// parameters from replacing the other's.
		synchronized(conn)
		{
			ResultSet rs = null;
			try
			{
				psSelectWithDigestAndSize.setString(1, digest);
				psSelectWithDigestAndSize.setInt(2, thumbnailSize);
				rs = psSelectWithDigestAndSize.executeQuery();
			
				// The primary key allows at most one matching row, so only the first row is read.
				if( rs.next() )
				{
					thumbnailRelativePath = rs.getString("relative_file_path");
				}
				
				try
				{
					if( rs!=null )
					{
						// rs is set to null after closing, so the finally block closes it only if
						// an exception happened first.
						rs.close();
						rs = null;
					}
				}
				catch (SQLException e)
				{
					DerbyDatabaseController.printSQLException(e);
				}
			}
			catch (SQLException e)
			{
				DerbyDatabaseController.printSQLException(e);
			}
			finally
			{
				try
				{
					if( rs!=null )
					{
						rs.close();
						rs = null;
					}
				}
				catch (SQLException e)
				{
				}
			}
		}
		
		return thumbnailRelativePath;
	}
	
	public String[] getThumbnailRelativePaths(String digest)
	{
		String[] thumbnailRelativePathArray = null;
		
		synchronized(conn)
		{		
			ResultSet rs = null;
			// Collects one path per stored size of the digest.
			LinkedList relativePathList = new LinkedList();
			try
			{
				psSelectWithDigest.setString(1, digest);
				rs = psSelectWithDigest.executeQuery();
				
				while( rs.next() )
				{
					relativePathList.add(rs.getString("relative_file_path"));	
				}
				
				try
				{
					if( rs!=null )
					{
						rs.close();
						rs = null;
					}
				}
				catch (SQLException e)
				{
					DerbyDatabaseController.printSQLException(e);
				}
			}
			catch (SQLException e)
			{
				DerbyDatabaseController.printSQLException(e);
			}
			finally
			{
				try
				{
					if( rs!=null )
					{
						rs.close();
						rs = null;
					}
				}
				catch (SQLException e)
				{
				}
			}
			
			// Built even after an SQL error, so the caller gets an empty array instead of null
			// when nothing was read.
			thumbnailRelativePathArray = new String[relativePathList.size()];
			for(int i=0;i<relativePathList.size();i++)
			{
				thumbnailRelativePathArray[i] = (String)relativePathList.get(i);
			}
		}
		
		return thumbnailRelativePathArray;
	}
	
	/**
	 * Runs the same digest-and-size query as getThumbnailRelativePath but only tests whether a row
	 * exists.
	 */
	public boolean thumbnailExists(String digest, int thumbnailSize)
	{
		boolean found = false;
		
		synchronized(conn)
		{
			ResultSet rs = null;
			try
			{
				psSelectWithDigestAndSize.setString(1, digest);
				psSelectWithDigestAndSize.setInt(2, thumbnailSize);
				rs = psSelectWithDigestAndSize.executeQuery();
	
				if( rs.next() )
				{
					found = true;
				}
				
				try
				{
					if( rs!=null )
					{
						rs.close();
						rs = null;
					}
				}
				catch (SQLException e)
				{
					DerbyDatabaseController.printSQLException(e);
				}
			}
			catch (SQLException e)
			{
				DerbyDatabaseController.printSQLException(e);
			}
			finally
			{
				try
				{
					if( rs!=null )
					{
						rs.close();
						rs = null;
					}
				}
				catch (SQLException e)
				{
				}
			}	
		}
		
		return found;
	}

	@Override
	public void closeDatabaseConnection()
	{
		int i = 0;
    	// Index i stays 0, so the loop always removes the head of the list and empties it in
    	// insertion order.
    	while( !statements.isEmpty() )
    	{
    		Statement st = (Statement)statements.remove(i);
			try
			{
				if( st != null )
				{
					st.close();
					st = null;
		        }
			}
			catch (SQLException e)
			{
				DerbyDatabaseController.printSQLException(e);
			}
			finally
			{
				try
				{
					if( st != null )
					{
						st.close();
						st = null;
					}
				}
				catch (SQLException e)
				{
				}
			}
    	}
    	
    	try
		{
    		// conn is set to null after it closes, so this must be the last call on the table:
    		// later methods lock on conn and would throw NullPointerException.
    		if( conn != null )
    		{
    			conn.close();
    			conn = null;
    		}
		}
    	catch (SQLException e)
		{
			DerbyDatabaseController.printSQLException(e);
		}
    	finally
    	{
    		try
    		{
    			if( conn != null )
    			{
    				conn.close();
    				conn = null;
    			}
    		}
    		catch (SQLException e)
    		{
    		}
    	}
	}
}
