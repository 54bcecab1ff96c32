/*
 * Persists users in one Derby table keyed by user ID. The constructor loads the driver, opens an
 * auto-commit connection, creates the table on first run and prepares one reusable statement per
 * query, so later methods only bind parameters and execute. Each statement is also kept in a list
 * so closeDatabaseConnection can close them before the connection. SQL failures are printed rather
 * than thrown, so callers see null or a silent no-op instead of an exception.
 */
package com.solnorel.application.longcube.mediacenter.datastore.user;

import com.solnorel.application.longcube.mediacenter.db.DerbyDatabaseController;
import com.solnorel.application.longcube.mediacenter.db.DerbyDatabaseRequester;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;

public class UserStore extends DerbyDatabaseRequester {
	/**
	 * Assigned during initialization before any SQL string is built from it; every prepared
	 * statement embeds this name.
	 */
	private String tableName = null;

	private Connection conn = null;
	private Statement statement = null;
	private PreparedStatement psInsert = null;
	private PreparedStatement psSelectWithUserID = null;
	private PreparedStatement psSelectWithEmail = null;
	private PreparedStatement psSelectAll = null;
	private PreparedStatement psUpdate = null;
	private PreparedStatement psDelete = null;
	private PreparedStatement psDeleteAll = null;
	/**
	 * Every statement opened by this store, in creation order; closeDatabaseConnection drains it
	 * from the front.
	 */
	private final ArrayList statements = new ArrayList();

	public UserStore() {
		// The superclass constructor has already called
		// DerbyDatabaseController.registerDatabaseRequester with this instance before this line
		// runs, even if connecting below fails.
		initializeDatabaseConnection();
	}

	private void initializeDatabaseConnection() {
		this.tableName = "account";

		DerbyDatabaseController.loadDriver();

		try {
			this.conn = DerbyDatabaseController.getConnection();
			// With auto-commit on, each insert, update and delete is permanent as soon as it
			// executes; no method here commits explicitly.
			this.conn.setAutoCommit(true);

			this.statement = this.conn.createStatement();
			this.statements.add(this.statement);

			// tableExists returns false on any SQL error from its probe, so the CREATE runs when
			// the table is absent; user_id is the primary key, which is why updateUser checks for
			// an existing row before choosing insert or update.
			if (false == super.tableExists(this.conn, this.tableName)) {
				this.statement.execute("CREATE TABLE " + this.tableName +
								"(user_id bigint, secret_key varchar(512), email varchar(128), computer_id bigint, access_token varchar(512), PRIMARY KEY (user_id))");

				System.out.println(tableName + " created.");
			}

			this.psInsert = this.conn.prepareStatement("insert into " + this.tableName + " values (?, ?, ?, ?, ?)");
			this.statements.add(this.psInsert);

			this.psSelectWithUserID = conn.prepareStatement("SELECT * from " + this.tableName + " WHERE user_id=?");
			this.statements.add(this.psSelectWithUserID);

			this.psSelectWithEmail = conn.prepareStatement("SELECT * from " + this.tableName + " WHERE email=?");
			this.statements.add(this.psSelectWithEmail);

			this.psSelectAll = conn.prepareStatement("SELECT * from " + this.tableName);
			this.statements.add(this.psSelectAll);

			this.psDelete = conn.prepareStatement("DELETE FROM " + this.tableName + " WHERE user_id=?");
			this.statements.add(this.psDelete);

			// Parameter order differs from the insert: user_id is bound last, as the WHERE value.
			this.psUpdate = conn.prepareStatement("UPDATE " + this.tableName + " SET secret_key=?, email=?, computer_id=?, access_token=? WHERE user_id=?");
			this.statements.add(this.psUpdate);

			this.psDeleteAll = this.conn.prepareStatement("DELETE FROM " + this.tableName);
			this.statements.add(this.psDeleteAll);
		} catch (SQLException e) {
			DerbyDatabaseController.printSQLException(e);
		}
	}

	/**
	 * Collects every row into a list, then copies it into an array of exactly that size; with no
	 * rows the result is an empty array, and it is null only when the query throws.
	 */
	public User[] getUsers() {
		ResultSet resultSet = null;

		User[] users = null;

		try {
			resultSet = this.psSelectAll.executeQuery();

			ArrayList arrayList = new ArrayList();

			while (resultSet.next()) {
				long userID = resultSet.getLong("user_id");
				String secretKey = resultSet.getString("secret_key");
				String email = resultSet.getString("email");
				long computerID = resultSet.getLong("computer_id");
				String accessToken = resultSet.getString("access_token");

				arrayList.add(new User(userID, secretKey, email, computerID, accessToken));
			}

			users = new User[arrayList.size()];

			for (int i = 0; i < arrayList.size(); i++) {
				users[i] = (User) arrayList.get(i);
			}
		} catch (SQLException e) {
			DerbyDatabaseController.printSQLException(e);
		} finally {
			try {
				if (resultSet != null) {
					resultSet.close();
					resultSet = null;
				}
			} catch (SQLException e) {
				DerbyDatabaseController.printSQLException(e);
			}
		}

		return users;
	}

	public User getUser(long userID) {
		ResultSet resultSet = null;

		User user = null;

		// psSelectWithUserID is shared with userExists, so the lock keeps one thread's setLong
		// from being replaced by another's before executeQuery runs.
		synchronized (this.conn) {
			try {
				this.psSelectWithUserID.setLong(1, userID);
				resultSet = this.psSelectWithUserID.executeQuery();

				// user_id is the primary key, so at most one row can match; with none, user stays
				// null.
				if (resultSet.next()) {
					long _userID = resultSet.getLong("user_id");
					String secretKey = resultSet.getString("secret_key");
					String email = resultSet.getString("email");
					long computerID = resultSet.getLong("computer_id");
					String accessToken = resultSet.getString("access_token");

					user = new User(_userID, secretKey, email, computerID, accessToken);
				}
			} catch (SQLException e) {
				DerbyDatabaseController.printSQLException(e);
			} finally {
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

		return user;
	}

	/**
	 * Upsert: probes with userExists, then updates the row if present or inserts one if not;
	 * saving user 7 twice inserts on the first call and updates on the second.
	 */
	private void updateUser(long userID, String secretKey, String email, long computerID, String accessToken) {
		if (userExists(userID)) {
			try {
				this.psUpdate.setString(1, secretKey);
				this.psUpdate.setString(2, email);
				this.psUpdate.setLong(3, computerID);
				this.psUpdate.setString(4, accessToken);
				this.psUpdate.setLong(5, userID);

				this.psUpdate.executeUpdate();
			} catch (SQLException e) {
				DerbyDatabaseController.printSQLException(e);
			}
		} else {
			try {
				this.psInsert.setLong(1, userID);
				this.psInsert.setString(2, secretKey);
				this.psInsert.setString(3, email);
				this.psInsert.setLong(4, computerID);
				this.psInsert.setString(5, accessToken);
				this.psInsert.executeUpdate();
			} catch (SQLException e) {
				DerbyDatabaseController.printSQLException(e);
			}
		}
	}

	public void updateUser(User user) {
		updateUser(user.getUserID(), user.getSecretKey(), user.getEmail(), user.getComputerID(), user.getAccessToken());
	}

	/**
	 * Writes the values, then reads the row back, so the returned User reflects what the table
	 * holds; it is null if that read finds no row.
	 */
	public User addUser(long userID, String secretKey, String email, long computerID, String accessToken) {
		updateUser(userID, secretKey, email, computerID, accessToken);

		return getUser(userID);
	}

	/**
	 * Removes every row but keeps the table and all prepared statements usable.
	 */
	public void deleteAllUsers() {
		try {
			this.psDeleteAll.executeUpdate();
		} catch (SQLException e) {
			DerbyDatabaseController.printSQLException(e);
		}
	}

	private boolean userExists(long userId) {
		boolean ret = false;

		ResultSet resultSet = null;

		synchronized (this.conn) {
			try {
				this.psSelectWithUserID.setLong(1, userId);
				resultSet = this.psSelectWithUserID.executeQuery();

				if (resultSet.next()) {
					ret = true;
				}
			} catch (SQLException e) {
				DerbyDatabaseController.printSQLException(e);
			} finally {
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

		return ret;
	}

	@Override
	public void closeDatabaseConnection() {
		Statement statement = null;

		// Statements are closed before the connection; removing from the head empties the list,
		// and conn is nulled below, so a second call closes nothing.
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
				this.conn = null;
			}
		} catch (SQLException e) {
			DerbyDatabaseController.printSQLException(e);
		}
	}
}
