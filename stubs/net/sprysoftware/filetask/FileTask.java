/*
 * STAND-IN for net.sprysoftware.filetask.FileTask, Spry Software's FTP upload task that
 * spry.ext.carsem.vitesco.VitescoReader loads by name (new FileTask(String configPath).execute(null)).
 * The real class is not available. This one does the upload itself: it reads a properties file
 *   source=<local folder whose files are sent>
 *   destination=<ftp://user:password@host[:port]/remote/folder, or a local folder / file: URL>
 *   pattern=<regular expression the file names must match; default .*\.zip>
 * and sends each matching file (FTP in binary mode through the JDK's ftp: URL handler).
 */
package net.sprysoftware.filetask;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.logging.Logger;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class FileTask {
	private static final Logger logger = Logger.getLogger("net.sprysoftware.filetask");

	private final Path source;
	private final String destination;
	private final Pattern pattern;

	public FileTask(String configPath) throws IOException {
		Properties p = new Properties();
		try (Reader r = Files.newBufferedReader(Path.of(configPath), StandardCharsets.UTF_8)) {
			p.load(r);
		}
		String src = p.getProperty("source");
		destination = p.getProperty("destination");
		if (src == null || destination == null) {
			throw new IOException(configPath + " must give source and destination");
		}
		source = Path.of(src.trim());
		pattern = Pattern.compile(p.getProperty("pattern", ".*\\.zip").trim());
	}

	/**
	 * Sends the matching files of the source folder.
	 * @param context not used (VitescoReader passes null)
	 * @return the number of files sent
	 */
	public int execute(Object context) throws IOException {
		List<Path> files;
		try (Stream<Path> s = Files.list(source)) {
			files = s.filter(Files::isRegularFile).filter(f -> pattern.matcher(f.getFileName().toString()).matches())
					.sorted().collect(Collectors.toList());
		}
		List<String> failed = new ArrayList<>();
		int sent = 0;
		for (Path f : files) {
			String rel = f.getFileName().toString();
			try {
				send(f, rel);
				sent++;
				logger.info("Sent " + f + " to " + safe(destination));
			} catch (IOException io) {
				logger.warning("Could not send " + f + ": " + io.getMessage());
				failed.add(rel);
			}
		}
		if (!failed.isEmpty()) {
			throw new IOException("Could not send " + failed);
		}
		return sent;
	}

	private void send(Path file, String rel) throws IOException {
		if (destination.toLowerCase().startsWith("ftp://")) {
			String base = destination.endsWith("/") ? destination : destination + "/";
			URLConnection conn;
			try {
				conn = new URI(base + rel.replace(" ", "%20") + ";type=i").toURL().openConnection();
			} catch (URISyntaxException e) {
				throw new IOException("Bad destination " + safe(destination), e);
			}
			conn.setDoOutput(true);
			try (InputStream in = new FileInputStream(file.toFile()); OutputStream out = conn.getOutputStream()) {
				in.transferTo(out);
			}
		} else {
			Path dir = destination.startsWith("file:") ? Path.of(URI.create(destination)) : Path.of(destination);
			Path target = dir.resolve(rel);
			Files.createDirectories(target.getParent());
			Files.copy(file, target, StandardCopyOption.REPLACE_EXISTING);
		}
	}

	private static String safe(String url) {
		return url.replaceAll("//[^/@]*@", "//***@");
	}
}
