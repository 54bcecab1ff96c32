package com.solnorel.application.longcube.localbackup;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import com.solnorel.application.longcube.AppConfig;

/**
 * The backup program's embedded Derby database (settings, backup records, indexes) under
 * <code>&lt;local backup folder&gt;/database</code>. The stores open their connections here and register
 * themselves, so that {@link #shutdown()} closes them all before it shuts the database down.
 */
public class DatabaseHelper {
	private static final String DRIVER = "org.apache.derby.jdbc.EmbeddedDriver";

	private static final List<RegisteredComponent> components = new ArrayList<RegisteredComponent>();
	private static String databasePath = null;

	private DatabaseHelper() {
	}

	/**
	 * Load the Derby driver and fix where the database lives. Called by each store before it connects; does
	 * nothing after the first call.
	 */
	public static synchronized void init() {
		if (databasePath != null) {
			return;
		}
		File folder = new File(AppConfig.getLocalBackupDir());
		folder.mkdirs();
		File log = new File(folder, "log" + File.separator + "derby.log");
		log.getParentFile().mkdirs();
		if (System.getProperty("derby.stream.error.file") == null) {
			System.setProperty("derby.stream.error.file", log.getPath());
		}
		try {
			Class.forName(DRIVER);
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException("The Derby driver is not on the class path", e);
		}
		databasePath = new File(folder, "database").getPath();
	}

	/**
	 * Open a new connection to the database, creating the database on first use.
	 */
	public static Connection getConnection() throws SQLException {
		init();
		return DriverManager.getConnection("jdbc:derby:" + databasePath + ";create=true");
	}

	/**
	 * Print a database error with its chain of causes to the error log.
	 */
	public static void logError(SQLException e) {
		for (SQLException next = e; next != null; next = next.getNextException()) {
			System.err.println("SQL error " + next.getSQLState() + " (" + next.getErrorCode() + "): "
				+ next.getMessage());
		}
		e.printStackTrace();
	}

	public static synchronized void register(RegisteredComponent component) {
		if (!components.contains(component)) {
			components.add(component);
		}
	}

	public static synchronized void unregister(RegisteredComponent component) {
		components.remove(component);
	}

	/**
	 * Close every registered store and shut the database down. Stores opened after this reopen it.
	 */
	public static void shutdown() {
		List<RegisteredComponent> open;
		String path;
		synchronized (DatabaseHelper.class) {
			open = new ArrayList<RegisteredComponent>(components);
			components.clear();
			path = databasePath;
		}
		for (RegisteredComponent component : open) {
			try {
				component.refresh();
			} catch (RuntimeException e) {
				e.printStackTrace();
			}
		}
		if (path == null) {
			return;
		}
		try {
			DriverManager.getConnection("jdbc:derby:" + path + ";shutdown=true");
		} catch (SQLException e) {
			// Derby reports a clean shutdown of one database with SQL state 08006.
			if (!"08006".equals(e.getSQLState())) {
				logError(e);
			}
		}
	}
}
