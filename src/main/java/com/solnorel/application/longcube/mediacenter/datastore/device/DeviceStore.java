/*
 * Keeps device rows in an embedded Derby table named device, created when missing. The constructor
 * opens one autocommitting connection and prepares every statement once; each query and update
 * then runs under a lock on that connection, so threads take turns with the shared statements.
 * addDevice updates or inserts by device_id after asking getDevice, and closeDatabaseConnection
 * closes the statements before the connection.
 */
package com.solnorel.application.longcube.mediacenter.datastore.device;

import com.solnorel.application.longcube.mediacenter.db.DerbyDatabaseController;
import com.solnorel.application.longcube.mediacenter.db.DerbyDatabaseRequester;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;

/**
 * The phones of the signed-in account, as the cloud lists them (WebClient.getDeviceList).
 */
public class DeviceStore extends DerbyDatabaseRequester {
	private String tableName = null;

	private Connection conn = null;
	private Statement statement = null;
	private PreparedStatement psInsert = null;
	private PreparedStatement psSelectWithDeviceID = null;
	private PreparedStatement psUpdate = null;
	private PreparedStatement psDeleteAll = null;
	/**
	 * Every statement made here, in creation order, so all of them can be closed before the
	 * connection; a raw list, cast back to Statement when emptied.
	 */
	private final ArrayList statements = new ArrayList();

	public DeviceStore() {
		initializeDatabaseConnection();
	}

	private void initializeDatabaseConnection() {
		this.tableName = "device";

		DerbyDatabaseController.loadDriver();

		try {
			this.conn = DerbyDatabaseController.getConnection();
			// With autocommit, each insert, update or delete is permanent at once, so no method
			// here commits.
			this.conn.setAutoCommit(true);

			this.statement = this.conn.createStatement();
			this.statements.add(this.statement);

			// device_id is the primary key, so inserting a known id fails; this is why addDevice
			// looks the id up first.
			if (false == super.tableExists(this.conn, this.tableName)) {
				this.statement.execute("CREATE TABLE " + this.tableName +
								"(device_id bigint, account_id bigint, ip varchar(64), name varchar(256), access_token varchar(512), active_time bigint, PRIMARY KEY (device_id))");

				System.out.println(tableName + " created.");
			}

			// Parameters follow the column order of the table: device_id, account_id, ip, name,
			// access_token, active_time.
			this.psInsert = this.conn.prepareStatement("insert into " + this.tableName + " values (?, ?, ?, ?, ?, ?)");
			this.statements.add(this.psInsert);

			this.psSelectWithDeviceID = conn.prepareStatement("SELECT * from " + this.tableName + " WHERE device_id=?");
			this.statements.add(this.psSelectWithDeviceID);

			this.psUpdate = conn.prepareStatement("UPDATE " + this.tableName + " SET account_id=?, ip=?, name=?, access_token=?, active_time=? WHERE device_id=?");
			this.statements.add(this.psUpdate);

			this.psDeleteAll = this.conn.prepareStatement("DELETE FROM " + this.tableName);
			this.statements.add(this.psDeleteAll);
		} catch (SQLException e) {
			DerbyDatabaseController.printSQLException(e);
		}
	}

	public Device getDevice(long deviceID) {
		ResultSet resultSet = null;

		Device device = null;

		// The lock keeps another thread from changing the shared statement's parameter or reading
		// its result set at the same time.
		synchronized (this.conn) {
			try {
				this.psSelectWithDeviceID.setLong(1, deviceID);
				resultSet = this.psSelectWithDeviceID.executeQuery();

				// device_id is the key, so at most one row matches; none leaves device null. Only
				// id, name and token are read back.
				if (resultSet.next()) {
					device = new Device(resultSet.getLong("device_id"), resultSet.getString("name"), resultSet.getString("access_token"));
				}
			} catch (SQLException e) {
				DerbyDatabaseController.printSQLException(e);
			} finally {
				// The result set is closed even after an error, so the shared statement is ready
				// for the next call.
				try {
					if (resultSet != null) {
						resultSet.close();
						resultSet = null;
					}
				} catch (SQLException e) {
					DerbyDatabaseController.printSQLException(e);
				}
			}
		}

		return device;
	}

	/**
	 * Adds the device, or updates it when it is already known.
	 */
	public boolean addDevice(long deviceID, long accountID, String ip, String name, String accessToken, long activeTime) {
		// getDevice takes the same lock again; Java monitors are reentrant, so it does not block,
		// and lookup and write stay one step for other threads.
		synchronized (this.conn) {
			try {
				if (getDevice(deviceID) != null) {
					this.psUpdate.setLong(1, accountID);
					this.psUpdate.setString(2, ip);
					this.psUpdate.setString(3, name);
					this.psUpdate.setString(4, accessToken);
					this.psUpdate.setLong(5, activeTime);
					this.psUpdate.setLong(6, deviceID);

					// True only when exactly one row changed; an SQL error is printed and gives
					// false.
					return this.psUpdate.executeUpdate() == 1;
				} else {
					this.psInsert.setLong(1, deviceID);
					this.psInsert.setLong(2, accountID);
					this.psInsert.setString(3, ip);
					this.psInsert.setString(4, name);
					this.psInsert.setString(5, accessToken);
					this.psInsert.setLong(6, activeTime);

					return this.psInsert.executeUpdate() == 1;
				}
			} catch (SQLException e) {
				DerbyDatabaseController.printSQLException(e);
				return false;
			}
		}
	}

	public void deleteAllDevices() {
		synchronized (this.conn) {
			try {
				// Removes every row; the table itself remains.
				this.psDeleteAll.executeUpdate();
			} catch (SQLException e) {
				DerbyDatabaseController.printSQLException(e);
			}
		}
	}

	@Override
	public void closeDatabaseConnection() {
		Statement statement = null;

		// Each statement is closed in its own try, so one failure does not stop the rest, and the
		// emptied list makes a repeated call close nothing twice.
		while (this.statements.isEmpty() == false) {
			statement = (Statement) this.statements.remove(0);

			try {
				if (statement != null) {
					statement.close();
					statement = null;
				}
			} catch (SQLException e) {
				DerbyDatabaseController.printSQLException(e);
			}
		}

		try {
			if (this.conn != null) {
				this.conn.close();
				// Null makes a repeated call skip closing the connection again.
				this.conn = null;
			}
		} catch (SQLException e) {
			DerbyDatabaseController.printSQLException(e);
		}
	}
}
