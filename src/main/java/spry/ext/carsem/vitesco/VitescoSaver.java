package spry.ext.carsem.vitesco;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.logging.Logger;

/**
 * Saves one row per lot substrate of a MES file in table vitesco_output of the database named by the
 * DB string: a JDBC URL (jdbc:sqlserver:, jdbc:sqlite:, jdbc:postgresql:), or what follows
 * jdbc:sqlserver://. Without init nothing is saved.
 */
public class VitescoSaver {
	private static final Logger logger = Logger.getLogger("spry.ext.carsem.vitesco");
	public static final String TABLE = "vitesco_output";
	private static VitescoSaver instance;

	private String url;
	private Connection connection;

	private VitescoSaver() {
	}

	public static synchronized VitescoSaver getInstance() {
		if (instance == null) {
			instance = new VitescoSaver();
		}
		return instance;
	}

	public synchronized void init(String dbString) {
		// Closing first lets init be called again with another database; a null or blank string
		// leaves url null, which turns saving off.
		close();
		url = dbString == null || dbString.trim().isEmpty() ? null : dbString.trim();
		if (url != null && !url.toLowerCase().startsWith("jdbc:")) {
			// A string without a scheme, such as host;databaseName=x, is taken as a SQL Server
			// address.
			url = "jdbc:sqlserver://" + url;
		}
		if (url != null) {
			getConnection();
		}
	}

	private Connection getConnection() {
		try {
			// Reopens a connection that was closed, so one failure does not stop later saves.
			if (connection == null || connection.isClosed()) {
				connection = DriverManager.getConnection(url);
				connection.setAutoCommit(true);
				createTableIfMissing(connection);
			}
		} catch (SQLException se) {
			// Replaces the value after password=, up to the next ; or &, with *** in the logged
			// URL.
			logger.warning("Cannot open database " + url.replaceAll("(?i)(password=)[^;&]*", "$1***") + ": " + se.getMessage());
			// Dropping the failed connection makes the next save try to open it again.
			close();
		}
		return connection;
	}

	private static void createTableIfMissing(Connection conn) throws SQLException {
		// Both the lower and upper case names are checked because databases differ in the case
		// they store unquoted names in; a hit on either skips the create.
		for (String name : new String[] { TABLE, TABLE.toUpperCase() }) {
			try (ResultSet rs = conn.getMetaData().getTables(null, null, name, null)) {
				if (rs.next()) {
					return;
				}
			}
		}
		try (Statement st = conn.createStatement()) {
			st.executeUpdate("create table " + TABLE + " (mes_file varchar(255), successful integer, lot_id varchar(100), "
					+ "quantity integer, generated_file varchar(255), create_date date)");
		}
	}

	public synchronized void saveMesFile(OutputRecord r) {
		if (url == null) {
			logger.fine("No database; not saving " + r.mesFile);
			return;
		}
		Connection conn = getConnection();
		// Opening failed and was logged, so this record is dropped.
		if (conn == null) {
			return;
		}
		String insert = "insert into " + TABLE
				+ " (mes_file, successful, lot_id, quantity, generated_file, create_date) values (?, ?, ?, ?, ?, ?)";
		try (PreparedStatement ps = conn.prepareStatement(insert)) {
			ps.setString(1, r.mesFile);
			// Stored as 1 or 0 because the column is an integer.
			ps.setInt(2, r.successful ? 1 : 0);
			ps.setString(3, r.lotId);
			ps.setInt(4, r.quantity);
			ps.setString(5, r.generatedFile);
			if (r.createDate == null) {
				ps.setNull(6, Types.DATE);
			} else {
				ps.setDate(6, r.createDate);
			}
			ps.executeUpdate();
		} catch (SQLException se) {
			logger.warning("Cannot save " + r.mesFile + ": " + se.getMessage());
		}
	}

	public synchronized void close() {
		if (connection != null) {
			try {
				connection.close();
			} catch (SQLException se) {
				logger.fine(se.toString());
			}
			connection = null;
		}
	}
}
