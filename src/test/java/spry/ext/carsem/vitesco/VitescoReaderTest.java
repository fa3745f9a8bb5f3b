package spry.ext.carsem.vitesco;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.Test;

import spry.TestSupport;

/** The VitescoReader daemon from its main: a MES file dropped in its folder is packed, moved, saved, sent and mailed. */
class VitescoReaderTest {
	private static final File DIR = new File("target/test-vitesco").getAbsoluteFile();

	/** An SMTP server on loopback for two messages; the text of each is added to mails. */
	private static Thread smtp(ServerSocket server, List<String> mails) {
		Thread t = new Thread(() -> {
			for (int i = 0; i < 2; i++) {
				StringBuilder mail = new StringBuilder();
				smtpSession(server, mail);
				mails.add(mail.toString());
			}
		});
		t.setDaemon(true);
		t.start();
		return t;
	}

	private static void smtpSession(ServerSocket server, StringBuilder mail) {
		try (Socket s = server.accept();
			BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
			PrintWriter out = new PrintWriter(s.getOutputStream(), true)) {
			out.print("220 test\r\n");
			out.flush();
			boolean data = false;
			for (String line; (line = in.readLine()) != null;) {
				if (data) {
					data = !line.equals(".");
					mail.append(data ? line + "\n" : "");
					out.print(data ? "" : "250 queued\r\n");
				} else if (line.toUpperCase().startsWith("DATA")) {
					data = true;
					out.print("354 go on\r\n");
				} else if (line.toUpperCase().startsWith("QUIT")) {
					out.print("221 bye\r\n");
					out.flush();
					break;
				} else {
					out.print("250 ok\r\n");
				}
				out.flush();
			}
		} catch (Exception e) {
			mail.append("SMTP failed: " + e);
		}
	}

	private static void waitFor(Process p, File log, Check check) throws Exception {
		for (long end = System.currentTimeMillis() + 30000; !check.ok(); Thread.sleep(200)) {
			assertTrue(p.isAlive() && System.currentTimeMillis() < end, Files.readString(log.toPath()));
		}
	}

	interface Check {
		boolean ok() throws Exception;
	}

	private static void drop(File mesDir, String name, String text) throws Exception {
		File mes = new File(DIR, name);
		Files.writeString(mes.toPath(), text);
		Files.move(mes.toPath(), mesDir.toPath().resolve(name));
	}

	@Test
	void mesFilePacksMatchingFspLinesIntoZipAndReports() throws Exception {
		FileUtils.deleteDirectory(DIR);
		Map<String, File> d = new TreeMap<>();
		for (String name : new String[] { "fsp", "mes", "xml", "out", "good", "fail", "ftp" }) {
			d.put(name, new File(DIR, name));
			d.get(name).mkdirs();
		}
		Files.writeString(new File(d.get("xml"), "map_HM20240101120000.xml").toPath(), "<Map><SubstrateMap SubstrateId=\"SUB1\">"
			+ "<PoNo PoNumber=\"PO5\"/><DeviceIdMap><Id X=\"1\" Y=\"1\">DLP1*AAA1</Id><Id X=\"1\" Y=\"2\">DLP1*AAA2</Id>"
			+ "</DeviceIdMap></SubstrateMap></Map>");
		Files.writeString(new File(d.get("xml"), "map2_HM20240101130000.xml").toPath(), "<Map><SubstrateMap SubstrateId=\"SUB2\">"
			+ "<PoNo PoNumber=\"PO6\"/><DeviceIdMap><Id X=\"1\" Y=\"1\">DLP1*MISSING</Id></DeviceIdMap></SubstrateMap></Map>");
		try (ZipOutputStream z = new ZipOutputStream(new FileOutputStream(new File(d.get("fsp"), "fsp1.zip")))) {
			String[][] entries = { { "lot_header.txt", "HEADER|v1\nHEADER|v2" }, { "d1.txt", "a|b|DLP1*AAA1|old|e" },
				{ "d2.txt", "a|b|DLP1*AAA2|old|e" }, { "d9.txt", "a|b|DLP1*OTHER|old|e" } };
			for (String[] e : entries) {
				z.putNextEntry(new ZipEntry(e[0]));
				z.write(e[1].getBytes(StandardCharsets.UTF_8));
			}
		}
		// an older FSP file, read second, holds a newer d1.txt: it replaces the first one's line
		File fsp2 = new File(d.get("fsp"), "fsp2.zip");
		try (ZipOutputStream z = new ZipOutputStream(new FileOutputStream(fsp2))) {
			ZipEntry e = new ZipEntry("d1.txt");
			e.setTime(System.currentTimeMillis() + 86400000L);
			z.putNextEntry(e);
			z.write("a|new|DLP1*AAA1|old|e".getBytes(StandardCharsets.UTF_8));
		}
		fsp2.setLastModified(System.currentTimeMillis() - 86400000L);
		File ftp = new File(DIR, "ftp.properties");
		Files.writeString(ftp.toPath(), "source=" + d.get("out") + "\ndestination=" + d.get("ftp") + "\n");
		List<String> mails = Collections.synchronizedList(new ArrayList<>());
		File log = new File(DIR, "log.txt");
		Process p;
		try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			File email = new File(DIR, "email.json");
			Files.writeString(email.toPath(), "{\"smtpHost\":\"127.0.0.1\",\"smtpPort\":" + server.getLocalPort()
				+ ",\"from\":\"tads@example.com\",\"to\":\"team@example.com\"}");
			smtp(server, mails);
			p = TestSupport.start(DIR, log, VitescoReader.class, d.get("fsp").getPath(), d.get("mes").getPath(),
				d.get("xml").getPath(), d.get("out").getPath(), d.get("good").getPath(), d.get("fail").getPath(),
				ftp.getPath(), "jdbc:sqlite:" + new File(DIR, "v.db"), email.getPath(), "3");
			try {
				waitFor(p, log, () -> Files.readString(log.toPath()).contains("Watching"));
				drop(d.get("mes"), "LOT1.csv", "MES,LOT,SUBSTRATES,MFG\nLOT1,x,SUB1,MFG77\n");
				waitFor(p, log, () -> mails.size() == 1);
				// the device of this substrate's map is in no FSP file: the lot fails
				drop(d.get("mes"), "LOT2.csv", "LOT2,x,SUB2,MFG2\n");
				waitFor(p, log, () -> mails.size() == 2);
			} finally {
				p.destroy();
				p.waitFor(10, TimeUnit.SECONDS);
			}
		}
		String out = Files.readString(log.toPath());
		assertTrue(mails.get(0).contains("Subject: VAC*LOT1") && mails.get(0).contains("PASS--Pls proceed to next step."),
			mails + out);
		assertTrue(mails.get(1).contains("Subject: VAC*LOT2") && mails.get(1).contains("FAIL--Pls hold the lot"), mails.get(1));
		List<String> failed = new ArrayList<>(List.of(d.get("fail").list()));
		failed.sort(null);
		assertEquals(List.of("LOT2.csv", "map2_HM20240101130000.xml"), failed);
		List<String> entries = new ArrayList<>();
		try (ZipFile z = new ZipFile(new File(d.get("out"), "MFG77-PO5.zip"))) {
			z.stream().forEach(e -> {
				try {
					entries.add(e.getName() + " " + new String(z.getInputStream(e).readAllBytes(), StandardCharsets.UTF_8).trim());
				} catch (Exception ex) {
					entries.add(ex.toString());
				}
			});
		}
		entries.sort(null);
		assertEquals(List.of("d1.txt a|new|DLP1*AAA1|MFG77|e|", "d2.txt a|b|DLP1*AAA2|MFG77|e|", "lot_header.txt HEADER|v1\nHEADER|v2"),
			entries, out);
		assertTrue(new File(d.get("ftp"), "MFG77-PO5.zip").exists(), "sent by the FTP task");
		List<String> good = new ArrayList<>(List.of(d.get("good").list()));
		good.sort(null);
		assertEquals(List.of("LOT1.csv", "fsp1.zip", "fsp2.zip", "map_HM20240101120000.xml"), good);
		try (ZipFile z = new ZipFile(new File(d.get("fsp"), "fsp1residual.zip"))) {
			assertEquals(List.of("lot_header.txt", "d9.txt"), z.stream().map(ZipEntry::getName).collect(Collectors.toList()),
				"the unused line stays for later lots");
		}
		try (Connection c = DriverManager.getConnection("jdbc:sqlite:" + new File(DIR, "v.db"));
			ResultSet rs = c.createStatement().executeQuery("select lot_id, successful, quantity from vitesco_output")) {
			List<String> rows = new ArrayList<>();
			while (rs.next()) {
				rows.add(rs.getString(1) + " " + rs.getInt(2) + " " + rs.getInt(3));
			}
			assertEquals(List.of("LOT1 1 2", "LOT2 0 0"), rows);
		}
	}
}
