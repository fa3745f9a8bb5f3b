/*
 * Holds SMTP settings filled in from a JSON config and sends a file's text as one plain-text mail.
 * sendMail builds the session properties from the fields and picks an authenticating session only
 * when a user name is given. It then builds and sends the message, and a MessagingException or
 * IOException along the way ends as a logged warning rather than a thrown exception.
 */
package spry.ext.carsem.vitesco;

import jakarta.mail.Authenticator;
import jakarta.mail.Message;
import jakarta.mail.MessagingException;
import jakarta.mail.PasswordAuthentication;
import jakarta.mail.Session;
import jakarta.mail.Transport;
import jakarta.mail.internet.InternetAddress;
import jakarta.mail.internet.MimeMessage;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Date;
import java.util.Properties;
import java.util.logging.Logger;

/**
 * Mail settings read with Gson from the e-mail config file, e.g.
 * {"smtpHost":"mail.example.com","smtpPort":25,"from":"tads@example.com","to":"a@example.com, b@example.com",
 * "cc":"","user":"","password":"","startTls":false,"ssl":false}.
 * Sends the run log as the text of a mail through that SMTP server.
 */
public class EmailConfig {
	private static final Logger logger = Logger.getLogger("spry.ext.carsem.vitesco");

	String smtpHost;
	int smtpPort = 25;
	String from;
	/** Comma separated addresses. */
	String to;
	String cc;
	String user;
	String password;
	boolean startTls;
	boolean ssl;

	/**
	 * Sends the text of the file as a mail with the subject; failures are logged.
	 */
	public void sendMail(String subject, File body) {
		// Without a host or at least one non-blank recipient there is nothing to send, so the call
		// only logs and returns.
		if (smtpHost == null || to == null || to.trim().isEmpty()) {
			logger.warning("E-mail config lacks smtpHost or to; not sending " + subject);
			return;
		}
		Properties props = new Properties();
		props.put("mail.smtp.host", smtpHost);
		props.put("mail.smtp.port", Integer.toString(smtpPort));
		// Both values are 30000 ms, 30 seconds, and bound how long connecting to and reading from
		// the server may wait.
		props.put("mail.smtp.connectiontimeout", "30000");
		props.put("mail.smtp.timeout", "30000");
		// A null or empty user turns authentication off, and the password is then not used.
		boolean auth = user != null && !user.isEmpty();
		props.put("mail.smtp.auth", Boolean.toString(auth));
		props.put("mail.smtp.starttls.enable", Boolean.toString(startTls));
		props.put("mail.smtp.ssl.enable", Boolean.toString(ssl));
		Session session = auth ? Session.getInstance(props, new Authenticator() {
			@Override
			protected PasswordAuthentication getPasswordAuthentication() {
				return new PasswordAuthentication(user, password);
			}
		}) : Session.getInstance(props);
		try {
			MimeMessage msg = new MimeMessage(session);
			if (from != null && !from.isEmpty()) {
				msg.setFrom(new InternetAddress(from));
			} else {
				// With no from address, the no-argument setFrom lets the mail library fill in its
				// default sender for this session.
				msg.setFrom();
			}
			// InternetAddress.parse splits the comma separated list; a malformed address throws a
			// MessagingException, which is logged below.
			msg.setRecipients(Message.RecipientType.TO, InternetAddress.parse(to));
			if (cc != null && !cc.trim().isEmpty()) {
				msg.setRecipients(Message.RecipientType.CC, InternetAddress.parse(cc));
			}
			msg.setSubject(subject);
			msg.setSentDate(new Date());
			// A null body sends empty text; otherwise the whole file is read into memory and
			// decoded as UTF-8.
			msg.setText(body == null ? "" : new String(Files.readAllBytes(body.toPath()), StandardCharsets.UTF_8), "UTF-8");
			Transport.send(msg);
			logger.info("Sent mail " + subject + " to " + to);
		} catch (MessagingException | IOException e) {
			logger.warning("Could not send mail " + subject + ": " + e);
		}
	}
}
