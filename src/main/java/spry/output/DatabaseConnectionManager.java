package spry.output;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Properties;
import java.util.logging.Logger;
import java.util.prefs.Preferences;

import spry.util.FileUtils;

/**
 * Holds the program's database connection (recent files, saved results).
 * <p>
 * The location, kept in the Preferences node of this class, is either a folder, where the SQLite
 * file {@value #DB_FILE_NAME} is kept (the application folder ~/qc when no location is set), or a
 * PostgreSQL location: a JDBC URL {@code jdbc:postgresql://host[:port]/database} or
 * {@code postgresql://host[:port]/database}, used with the user and password set here.
 * Connections are in auto-commit mode. A separate SQL Server connection is made from a connect
 * string when one is set.
 */
public class DatabaseConnectionManager {

	private static final Logger logger = Logger.getLogger("spry.output");

	public static final String DB_FILE_NAME = "quickedit.db";

	private static final String LOCATION_KEY = "DatabaseLocation";
	private static final String USER_KEY = "DatabaseUser";
	private static final String PASSWORD_KEY = "DatabasePassword";

	private static DatabaseConnectionManager instance;

	private final Preferences prefs = Preferences.userNodeForPackage(DatabaseConnectionManager.class);

	private Connection connection;
	private Connection sqlServerConnection;
	private String sqlServerConnectString;

	private DatabaseConnectionManager() {
	}

	public static synchronized DatabaseConnectionManager getInstance() {
		if (instance == null) {
			instance = new DatabaseConnectionManager();
		}
		return instance;
	}

	/**
	 * The connection to the database at the location, opened when there is none.
	 * @return the connection, or null if the database cannot be opened
	 */
	public synchronized Connection getCurrentConnection() {
		try {
			if (connection == null || connection.isClosed()) {
				connection = null;
				String url = getUrl();
				if (isPostgres()) {
					Properties props = new Properties();
					if (!getUser().isEmpty()) {
						props.setProperty("user", getUser());
						props.setProperty("password", getPassword());
					}
					connection = DriverManager.getConnection(url, props);
				} else {
					connection = DriverManager.getConnection(url);
				}
				connection.setAutoCommit(true);
				logger.fine("Connected to " + url);
			}
		} catch (SQLException se) {
			logger.warning("Cannot open database " + getUrl() + ": " + se.getMessage());
			connection = null;
		}
		return connection;
	}

	/** True if the location names a PostgreSQL database rather than a folder. */
	public boolean isPostgres() {
		String loc = getLocationValue().toLowerCase();
		return loc.startsWith("jdbc:postgresql:") || loc.startsWith("postgresql://") || loc.startsWith("postgres://");
	}

	private String getUrl() {
		String loc = getLocationValue();
		if (isPostgres()) {
			if (loc.toLowerCase().startsWith("jdbc:")) {
				return loc;
			}
			return "jdbc:postgresql://" + loc.substring(loc.indexOf("://") + 3);
		}
		File dir = loc.isEmpty() ? FileUtils.getAppDir() : new File(loc);
		if (!dir.exists() && !dir.mkdirs()) {
			logger.warning("Cannot create database folder " + dir);
		}
		return "jdbc:sqlite:" + new File(dir, DB_FILE_NAME).getAbsolutePath();
	}

	/**
	 * The connection to the SQL Server database of the connect string.
	 * @return the connection, or null if no connect string is set or it cannot be opened
	 */
	public synchronized Connection getSqlServerConnection() {
		if (sqlServerConnectString == null || sqlServerConnectString.trim().isEmpty()) {
			return null;
		}
		try {
			if (sqlServerConnection == null || sqlServerConnection.isClosed()) {
				String url = sqlServerConnectString.trim();
				if (!url.toLowerCase().startsWith("jdbc:")) {
					url = "jdbc:sqlserver://" + url;
				}
				sqlServerConnection = DriverManager.getConnection(url);
			}
		} catch (SQLException se) {
			logger.warning("Cannot connect to SQL Server: " + se.getMessage());
			sqlServerConnection = null;
		}
		return sqlServerConnection;
	}

	/** Sets the SQL Server connect string (a JDBC URL, or what follows jdbc:sqlserver://). */
	public synchronized void setSqlServerConnectString(String s) {
		if (s == null ? sqlServerConnectString != null : !s.equals(sqlServerConnectString)) {
			closeQuietly(sqlServerConnection);
			sqlServerConnection = null;
		}
		sqlServerConnectString = s;
	}

	/** The folder of the SQLite file or the PostgreSQL location; empty for the default. */
	public String getLocationValue() {
		return prefs.get(LOCATION_KEY, "");
	}

	/** Sets the location; the next connection is made there. */
	public synchronized void setLocationValue(String location) {
		if (!getLocationValue().equals(location == null ? "" : location.trim())) {
			closeQuietly(connection);
			connection = null;
		}
		if (location == null || location.trim().isEmpty()) {
			prefs.remove(LOCATION_KEY);
		} else {
			prefs.put(LOCATION_KEY, location.trim());
		}
	}

	public String getUser() {
		return prefs.get(USER_KEY, "");
	}

	public void setUser(String user) {
		prefs.put(USER_KEY, user == null ? "" : user);
	}

	public String getPassword() {
		return prefs.get(PASSWORD_KEY, "");
	}

	public void setPassword(String password) {
		prefs.put(PASSWORD_KEY, password == null ? "" : password);
	}

	/** Closes the connection, so that the next one is made with the current settings. */
	public void resetConnection() {
		close();
	}

	/** Closes the connections; they are opened again when next asked for. */
	public synchronized void close() {
		closeQuietly(connection);
		connection = null;
		closeQuietly(sqlServerConnection);
		sqlServerConnection = null;
	}

	private static void closeQuietly(Connection c) {
		if (c != null) {
			try {
				if (!c.isClosed() && !c.getAutoCommit()) {
					c.commit();
				}
				c.close();
			} catch (SQLException se) {
				logger.fine("Closing database: " + se.getMessage());
			}
		}
	}
}
