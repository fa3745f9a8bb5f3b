package spry.util;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BiFunction;

/**
 * Reads a configuration file line by line and hands every line to a parser.
 */
public class ConfigFileReader {

	private ConfigFileReader() {
	}

	/**
	 * Calls the line parser with each line of the configuration file (trimmed) and the data file the
	 * configuration applies to. Returns the rules the parser made (null results are left out).
	 */
	public static List<ConfigRule> read(File configFile, File dataFile,
			BiFunction<String, File, ConfigRule> lineParser) throws IOException {
		List<ConfigRule> rules = new ArrayList<ConfigRule>();
		try (BufferedReader reader = new BufferedReader(
				new InputStreamReader(new FileInputStream(configFile), StandardCharsets.UTF_8))) {
			String line;
			boolean first = true;
			while ((line = reader.readLine()) != null) {
				if (first && line.startsWith("\uFEFF"))
					line = line.substring(1);
				first = false;
				ConfigRule rule = lineParser.apply(line.trim(), dataFile);
				if (rule != null)
					rules.add(rule);
			}
		}
		return rules;
	}
}
