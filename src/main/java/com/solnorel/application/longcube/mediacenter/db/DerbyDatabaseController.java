package com.solnorel.application.longcube.mediacenter.db;

import com.solnorel.application.longcube.AppConfig;
import com.solnorel.application.longcube.mediacenter.MediaCenterConfigKeys;
import com.solnorel.application.longcube.mediacenter.MediaCenterConstants;
import com.solnorel.application.longcube.mediacenter.MediaCenterMain;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.ArrayList;

/**
 * The embedded Derby database of the Media Center (~/.longcube/media_center/database): every store
 * takes its connection here and registers itself, so that on exit all connections are closed before
 * Derby is shut down.
 */
public class DerbyDatabaseController {
	private static final String DRIVER = "org.apache.derby.jdbc.EmbeddedDriver";
	private static final String PROTOCOL = "jdbc:derby:";

	private static final ArrayList<DerbyDatabaseRequester> requesters = new ArrayList<DerbyDatabaseRequester>();

	public static void loadDriver() {
		// Derby keeps its own files (derby.log) in the Media Center folder, not in the working directory.
		System.setProperty("derby.system.home", AppConfig.getMediaCenterDir());

		String pageCacheSize = MediaCenterMain.getConfigEntry(MediaCenterConfigKeys.DB_PAGE_CACHE_SIZE);
		if (pageCacheSize != null) {
			System.setProperty("derby.storage.pageCacheSize", pageCacheSize);
		}

		try {
			// Registers the driver again after a shutdown as well.
			Class.forName(DRIVER).getDeclaredConstructor().newInstance();
		} catch (Exception e) {
			System.err.println("Unable to load the JDBC driver " + DRIVER);
			e.printStackTrace();
		}
	}

	public static Connection getConnection() throws SQLException {
		return DriverManager.getConnection(PROTOCOL + MediaCenterConstants.MEDIA_CENTER_DB_DIR_PATH + ";create=true");
	}

	public static synchronized void registerDatabaseRequester(DerbyDatabaseRequester requester) {
		requesters.add(requester);
	}

	public static synchronized void shutdownDatabase() {
		for (DerbyDatabaseRequester requester : requesters) {
			requester.closeDatabaseConnection();
		}
		requesters.clear();

		try {
			DriverManager.getConnection(PROTOCOL + ";shutdown=true");
		} catch (SQLException e) {
			// A clean shutdown of the whole system is reported as XJ015.
			if (!"XJ015".equals(e.getSQLState())) {
				printSQLException(e);
			}
		}
	}

	public static void printSQLException(SQLException e) {
		while (e != null) {
			System.err.println("----- SQLException -----");
			System.err.println("  SQL State:  " + e.getSQLState());
			System.err.println("  Error Code: " + e.getErrorCode());
			System.err.println("  Message:    " + e.getMessage());
			e = e.getNextException();
		}
	}
}
