/*
 * Base for classes holding their own Derby connection: constructing any subclass registers it with
 * DerbyDatabaseController, and each subclass supplies closeDatabaseConnection to release its
 * resources.
 */
package com.solnorel.application.longcube.mediacenter.db;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public abstract class DerbyDatabaseRequester {
	protected Logger logger = LogManager.getLogger(this);

	public DerbyDatabaseRequester() {
		DerbyDatabaseController.registerDatabaseRequester(this);
	}

	public abstract void closeDatabaseConnection();

	protected boolean tableExists(Connection conn, String tableName) throws SQLException {
		PreparedStatement psTest = null;
		ResultSet resultSet = null;

		try {
			// WHERE 1 = 2 matches no row, so the query only tests that the table is readable; any
			// SQL error yields false.
			psTest = conn.prepareStatement("SELECT COUNT(*) FROM " + tableName + " WHERE 1 = 2");
			resultSet = psTest.executeQuery();

			return true;
		} catch (SQLException e) {
			return false;
		} finally {
			if (resultSet != null) {
				resultSet.close();
				resultSet = null;
			}

			if (psTest != null) {
				psTest.close();
				psTest = null;
			}
		}
	}
}
