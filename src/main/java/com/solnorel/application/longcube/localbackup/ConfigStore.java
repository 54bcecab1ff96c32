/*
 * Stores string settings in one database table keyed by config_key, with an in-memory map caching
 * values already read or written. The constructor opens the connection, creates the table when a
 * probe query fails, prepares the statements and writes defaults unless "config_initialized" reads
 * true. Typed getters and setters convert through strings and go through getValue and setValue,
 * which share the cache and prepared statements under the instance lock. refresh closes every
 * tracked statement and then the connection, after which only cached values can still be read.
 */
package com.solnorel.application.longcube.localbackup;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;

public class ConfigStore extends RegisteredComponent {
	private String tableName = "backup_config";
	private Connection connection = null;
	private Statement statement = null;
	private PreparedStatement insertStatement = null;
	private PreparedStatement selectAllStatement = null;
	private PreparedStatement selectByKeyStatement = null;
	private PreparedStatement updateStatement = null;
	private PreparedStatement deleteStatement = null;
	/**
	 * Holds each statement in creation order so refresh can close them all.
	 */
	private ArrayList statements = new ArrayList();
	/**
	 * Maps key to its string value and holds only non-null values, so a key missing from the table
	 * is queried again on every read.
	 */
	private HashMap cache = new HashMap();

	public ConfigStore() {
		super();
		initDatabase();
		
		// A missing key reads as false because Boolean.parseBoolean(null) is false, so a new table
		// gets its defaults.
		if(!this.getBoolean("config_initialized")) {
			setDefaults();
		}
	}
	
	public void setDefaults() {
		setBoolean("control_center.show_shortcut_pane", true);
		
		setBoolean("schedule.autoschedule", true);
		setBoolean("schedule.sunday", true);
		setBoolean("schedule.monday", true);
		setBoolean("schedule.tuesday", true);
		setBoolean("schedule.wednesday", true);
		setBoolean("schedule.thursday", true);
		setBoolean("schedule.friday", true);
		setBoolean("schedule.saturday", true);
		setBoolean("schedule.auto_start_time", true);
		setInt("schedule.timeindex", 24);
		
		setBoolean("restore.destination.original", false);
		setBoolean("restore.options.keep_original_folder_structure", true);
		setInt("restore.options.file_name_conflict_action", 2);
	}
	
	/**
	 * Open the connection, create the config table if it does not exist and
	 * prepare the statements.
	 */
	private void initDatabase() {
    DatabaseHelper.init();
        
		try {
			connection = DatabaseHelper.getConnection();
			// Auto-commit persists each executeUpdate at once, since no commit is issued anywhere.
			connection.setAutoCommit(true);
			statement = connection.createStatement();
			statements.add(statement);
			
			// The table name is concatenated because placeholders cannot stand for table names.
			if (!tableExists(connection, tableName)) {
				statement.execute("CREATE TABLE " + this.tableName + 
						"(config_key varchar(1024), value varchar(1024), PRIMARY KEY (config_key))");
				System.out.println(this.tableName + " created.");
			}
			
			this.insertStatement = this.connection
					.prepareStatement("insert into " + tableName + " values (?, ?)");
			this.statements.add(this.insertStatement);
			this.selectAllStatement = this.connection
					.prepareStatement("SELECT * from " + tableName);
			this.statements.add(this.selectAllStatement);
			this.selectByKeyStatement = this.connection
					.prepareStatement("SELECT * from " + tableName + " WHERE config_key=?");
			this.statements.add(this.selectByKeyStatement);	
			this.updateStatement = this.connection
					.prepareStatement("UPDATE "	+ tableName + " SET value=? WHERE config_key=?");
			this.statements.add(this.updateStatement);
			this.deleteStatement = this.connection
					.prepareStatement("DELETE FROM " + tableName + " WHERE config_key=?");
			this.statements.add(this.deleteStatement);
		}
		catch (SQLException e) {
			// On failure the error is only logged, and statement fields not yet prepared stay
			// null.
			DatabaseHelper.logError(e);
		}
	}
	
	/**
	 * Skips the cache and always queries the table.
	 */
	public synchronized boolean containsKey(String key) {
		boolean exists = false;
		ResultSet rs = null;
		try{
			this.selectByKeyStatement.setString(1, key);
			rs = this.selectByKeyStatement.executeQuery();
			if (rs.next())
				exists = true;
			// Setting rs to null after closing keeps the finally block from closing it a second
			// time; finally only closes it if an exception came first.
			try {
				if(rs != null){
					rs.close();
					rs = null;
				}
			}	
			catch (SQLException e) {
				DatabaseHelper.logError(e);
			}
		}
		catch (SQLException e) {
			DatabaseHelper.logError(e);
		}
		finally{
			try {
				if(rs != null){
					rs.close();
					rs = null;
				}
			}	
			catch (SQLException e) {
			}
		}
		return exists;
	}
	
	public synchronized String getValue(String key) {
		String value = null;
		
		// try to find the value in the cache
		if (cache.containsKey(key)) {
			return (String) cache.get(key);
		}
		else {
			boolean keyFound = false;

			ResultSet rs = null;

			try {
				this.selectByKeyStatement.setString(1, key);
				rs = this.selectByKeyStatement.executeQuery();
				// Only the first row is read; the primary key allows at most one row per key.
				if (rs.next()) {
					value = rs.getString("value");
					keyFound = true;
				}
				try {
					if (rs != null) {
						rs.close();
						rs = null;
					}
				}
				catch (SQLException e) {
					DatabaseHelper.logError(e);
				}
			}
			catch (SQLException e) {
				DatabaseHelper.logError(e);
			}
			finally {
				try {
					if (rs != null) {
						rs.close();
						rs = null;
					}
				}
				catch (SQLException e) {
				}
			}	
		}
		
		// Reached only after a lookup in the table; a null result is not cached.
		if (value != null) {
			// write the value to the cache
			cache.put(key, value);
		}
		
		return value;
	}
	
	public synchronized boolean getBoolean(String key) {
		// "true" in any case gives true; anything else or a missing key gives false.
		return Boolean.parseBoolean(getValue(key));
	}
	
	public synchronized int getInt(String key) throws NumberFormatException {
		String value = getValue(key);
		if (value != null) {
			return Integer.parseInt(value);
		}
		else {
			// A missing key throws with the key named, and non-numeric text such as "abc" also
			// throws from parseInt.
			throw new NumberFormatException("Value of the following key is null: " + key);
		}
	}
	
	public synchronized long getLong(String key) throws NumberFormatException {
		String value = getValue(key);
		if (value != null) {
			return Long.parseLong(value);
		}
		else {
			throw new NumberFormatException("Value of the following key is null: " + key);
		}
	}
	
	public synchronized void setValue(String key, String value) {
		// The cache changes before the table write, so a failed write leaves the new value in the
		// cache.
		if (key != null && value != null) {
			this.cache.put(key, value);
		}
		else if (key != null && value == null) {
			this.cache.remove(key);
		}

		// Updates when the row exists and inserts otherwise, since inserting an existing key
		// breaks the primary key; setValue("a", "1") on an empty table inserts, and a second call
		// updates.
		if (containsKey(key)) {
			try {
				updateStatement.setString(1, value);
				updateStatement.setString(2, key);
				int i = updateStatement.executeUpdate();
				if (i != 1) {
				}
			}
			catch (SQLException e) {
				DatabaseHelper.logError(e);
			}
		}
		else {
			try {
				insertStatement.setString(1, key);
				insertStatement.setString(2, value);
				insertStatement.executeUpdate();
			}
			catch (SQLException e) {
				DatabaseHelper.logError(e);
			}
		}
	}
	
	public synchronized void setBoolean(String key, boolean value) {
		setValue(key, Boolean.toString(value));
	}
	
	public synchronized void setInt(String key, int value) {
		setValue(key, Integer.toString(value));
	}
	
	public synchronized void setLong(String key, long value) {
		setValue(key, Long.toString(value));
	}
	
	
	public synchronized void removeKey(String key) {
		// Clearing the cache first means a failed delete lets the next read fetch the old row from
		// the table again.
		this.cache.remove(key);
		
		try {
			deleteStatement.setString(1, key);
			deleteStatement.executeUpdate();
		}
		catch (SQLException e) {
			DatabaseHelper.logError(e);
		}
	}
	
	@Override
	public void refresh() {
		// Removing from the front until empty closes each statement once and leaves the list
		// empty, so a second call closes no statements.
		while (!this.statements.isEmpty()) {
			Statement s = (Statement) this.statements.remove(0);
			try {
				if (s != null) {
					// If close throws, s stays non-null and the finally block tries once more,
					// ignoring a second error.
					s.close();
					s = null;
				}
			}
			catch (SQLException e) {
				DatabaseHelper.logError(e);
			}
			finally {
				try {
					if (s != null) {
						s.close();
						s = null;
					}
				}
				catch (SQLException e) {
				}
			}
		}

		try {
			if (connection != null) {
				// Same pattern as the statements: a failed close is retried once in finally.
				connection.close();
				connection = null;
			}
		}
		catch (SQLException e) {
			DatabaseHelper.logError(e);
		}
		finally {
			try {
				if (connection != null) {
					connection.close();
					connection = null;
				}
			}
			catch (SQLException e) {
			}
		}
	}
	
	/**
	 * Check if a table exists or not
	 * 
	 * @return True if table is found. False if table is not found or something
	 *         went wrong.
	 * @throws SQLException
	 */
	private boolean tableExists(Connection connection, String tableName)
			throws SQLException {
		boolean exists = false;
		PreparedStatement ps = null;
		ResultSet rs = null;

		try {
			// The condition 1 = 2 matches no rows, so the query succeeds exactly when the table
			// exists; any SQLException counts as absent.
			ps = connection.prepareStatement("SELECT COUNT(*) FROM "
					+ tableName + " WHERE 1 = 2");

			rs = ps.executeQuery();
			if (rs != null) {
				rs.close();
				rs = null;
			}
			if (ps != null) {
				ps.close();
				ps = null;
			}
			exists = true;
		}
		catch (SQLException e) {
			exists = false;
		}
		finally {
			// Closes what the try left open when the query threw; an error here propagates to the
			// caller.
			if (rs != null) {
				rs.close();
				rs = null;
			}
			if (ps != null) {
				ps.close();
				ps = null;
			}
		}

		return exists;
	}
}
