package spry.util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.logging.Logger;

/**
 * Reads a version string from a class path resource.
 */
public final class VersionFile {
	private static final Logger logger = Logger.getLogger("spry.util");

	public static final String UNKNOWN = "unknown";

	private VersionFile() {
	}

	/**
	 * The first non-blank line of the resource (loaded relative to the anchor class), trimmed;
	 * "unknown" if the resource is missing or empty.
	 */
	public static String getVersion(Class<?> anchor, String resourcePath) {
		Class<?> c = anchor == null ? VersionFile.class : anchor;
		try (InputStream is = c.getResourceAsStream(resourcePath)) {
			if (is == null) {
				logger.warning("Version resource " + resourcePath + " not found");
				return UNKNOWN;
			}
			BufferedReader reader = new BufferedReader(new InputStreamReader(is, StandardCharsets.UTF_8));
			String line;
			while ((line = reader.readLine()) != null) {
				line = line.trim();
				if (!line.isEmpty())
					return line;
			}
		} catch (IOException e) {
			logger.warning("Could not read version resource " + resourcePath + ": " + e);
		}
		return UNKNOWN;
	}
}
