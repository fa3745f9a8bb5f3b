package spry.ui.util;

import java.awt.GridLayout;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.Box;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;

import spry.output.DatabaseConnectionManager;

/**
 * Options > Set Storage Location for Database > Set Postgresql DB Location: host, port, database,
 * user and password of the PostgreSQL database QuickEdit keeps its recent files in. An empty host
 * goes back to the SQLite database file.
 */
public class PostgresConfigDialog extends EditDialog {

	private static final Pattern LOCATION = Pattern.compile(
			"(?:jdbc:)?postgres(?:ql)?://([^:/]*)(?::(\\d+))?(?:/(.*))?", Pattern.CASE_INSENSITIVE);

	private JTextField host;
	private JTextField port;
	private JTextField database;
	private JTextField user;
	private JPasswordField password;

	public PostgresConfigDialog() {
		super();
	}

	@Override
	protected String getTitle() {
		return "PostgreSQL Database Location";
	}

	@Override
	protected void initDialogContent(Box mainBox) {
		DatabaseConnectionManager dcm = DatabaseConnectionManager.getInstance();
		host = new JTextField(20);
		port = new JTextField("5432", 6);
		database = new JTextField("quickedit", 20);
		if (dcm.isPostgres()) {
			Matcher m = LOCATION.matcher(dcm.getLocationValue().trim());
			if (m.matches()) {
				host.setText(m.group(1));
				port.setText(m.group(2) == null ? "5432" : m.group(2));
				database.setText(m.group(3) == null ? "" : m.group(3));
			}
		}
		user = new JTextField(dcm.getUser(), 20);
		password = new JPasswordField(dcm.getPassword(), 20);

		JPanel grid = new JPanel(new GridLayout(0, 2, 5, 5));
		grid.add(new JLabel("Host"));
		grid.add(host);
		grid.add(new JLabel("Port"));
		grid.add(port);
		grid.add(new JLabel("Database"));
		grid.add(database);
		grid.add(new JLabel("User"));
		grid.add(user);
		grid.add(new JLabel("Password"));
		grid.add(password);
		mainBox.add(grid);
		mainBox.add(Box.createVerticalStrut(10));
		mainBox.add(new JLabel("Leave the host empty to use the SQLite database file instead."));
	}

	/** @return the location for the entered values, "" for none */
	String getLocation() {
		String h = host.getText().trim();
		if (h.isEmpty()) {
			return "";
		}
		String p = port.getText().trim();
		return "jdbc:postgresql://" + h + (p.isEmpty() ? "" : ":" + p) + "/" + database.getText().trim();
	}

	@Override
	protected boolean validateInput() {
		String p = port.getText().trim();
		if (!p.isEmpty() && !p.matches("\\d{1,5}")) {
			JOptionPane.showMessageDialog(getDialog(), p + " is not a valid port number");
			return false;
		}
		if (!host.getText().trim().isEmpty() && database.getText().trim().isEmpty()) {
			JOptionPane.showMessageDialog(getDialog(), "Please enter the name of the database");
			return false;
		}
		return true;
	}

	@Override
	protected void okayPressed() {
		DatabaseConnectionManager dcm = DatabaseConnectionManager.getInstance();
		dcm.close();
		String location = getLocation();
		// going back to SQLite keeps the folder chosen for it only if it is not a Postgres location
		if (!location.isEmpty() || dcm.isPostgres()) {
			dcm.setLocationValue(location);
		}
		dcm.setUser(user.getText().trim());
		dcm.setPassword(new String(password.getPassword()));
		dcm.resetConnection();
	}
}
