package spry.output;

import java.io.File;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Logger;
import java.util.prefs.Preferences;

import javax.swing.filechooser.FileFilter;

import com.google.common.collect.ImmutableList;

import spry.util.NewOptionsManager;

/**
 * The table export formats: a file filter for each, and a fresh {@link TableDataStreamer} for a
 * format name or filter. A format's streamer class may be replaced through the option of the same
 * name as the class (e.g. option "CsvOutput" = "spry.output.CsvOutput").
 */
public class FileExportManager {

	private static final Logger logger = Logger.getLogger("spry.output");

	private static final String PREFERRED_KEY = "PreferredExportFormat";

	private static FileExportManager instance;

	private final Preferences prefs = Preferences.userNodeForPackage(FileExportManager.class);

	private final List<Format> formats = ImmutableList.of(
			new Format("csv", "Comma Separated Values (*.csv)", "CsvOutput", "spry.output.CsvOutput"),
			new Format("xlsx", "Excel Workbook (*.xlsx)", "XlsOutput", "spry.ui.pro.XlsOutput"),
			new Format("jsl", "JMP Script (*.jsl)", "JSLOutput", "spry.output.JSLOutput"),
			new Format("xml", "XML Tables (*.xml)", "XMLOutput", "spry.output.XMLOutput"),
			new Format("html", "HTML Page (*.html)", null, "spry.output.HtmlOutput"),
			new Format("tdtf", TDTFStreamer.NAME + " (*.tdtf)", null, "spry.output.TDTFStreamer"),
			new Format("json", "JSON Records (*.json)", null, "spry.output.JsonOutput"),
			new Format("galaxy", "Galaxy Load Format (*.csv)", null, "spry.output.GalaxyOutput", "csv"));

	/** One export format, also the file filter of its files. */
	private static final class Format extends FileFilter {
		final String name;
		final String description;
		final String optionName;
		final String defaultClass;
		final String suffix;

		Format(String name, String description, String optionName, String defaultClass) {
			this(name, description, optionName, defaultClass, name);
		}

		Format(String name, String description, String optionName, String defaultClass, String suffix) {
			this.name = name;
			this.description = description;
			this.optionName = optionName;
			this.defaultClass = defaultClass;
			this.suffix = suffix;
		}

		@Override
		public boolean accept(File f) {
			return f.isDirectory() || getFileSuffix(f).equalsIgnoreCase(suffix);
		}

		@Override
		public String getDescription() {
			return description;
		}
	}

	public static synchronized FileExportManager getInstance() {
		if (instance == null) {
			instance = new FileExportManager();
		}
		return instance;
	}

	private FileExportManager() {
	}

	/** The file filters of the formats, in menu order. */
	public Iterator<FileFilter> getFormats() {
		return ImmutableList.<FileFilter>copyOf(formats).iterator();
	}

	/**
	 * A new streamer for the format name ("csv", "xlsx", "jsl", "xml", "html", "tdtf", "json", "galaxy"; case ignored),
	 * or null if there is no such format.
	 */
	public TableDataStreamer getOutputFormatter(String formatName) {
		Format format = findFormat(formatName);
		if (format == null) {
			logger.warning("Unsupported output format " + formatName);
			return null;
		}
		return createStreamer(format);
	}

	/**
	 * A new streamer for the format of the file filter; the preferred format when the filter
	 * is not one of {@link #getFormats()}.
	 */
	public TableDataStreamer getOutputFormatter(FileFilter filter) {
		Format format = filter instanceof Format ? (Format) filter : (Format) getPreferredOutputFilter();
		return createStreamer(format);
	}

	public FileFilter getPreferredOutputFilter() {
		Format format = findFormat(prefs.get(PREFERRED_KEY, "csv"));
		return format == null ? formats.get(0) : format;
	}

	public void setPreferredOutputFilter(FileFilter filter) {
		if (filter instanceof Format) {
			prefs.put(PREFERRED_KEY, ((Format) filter).name);
		}
	}

	private Format findFormat(String name) {
		if (name != null) {
			for (Format f : formats) {
				if (f.name.equalsIgnoreCase(name.trim())) {
					return f;
				}
			}
		}
		return null;
	}

	private TableDataStreamer createStreamer(Format format) {
		if (format.optionName != null) {
			Object optionClass = NewOptionsManager.getInstance().getOption(format.optionName);
			if (optionClass != null && !optionClass.toString().equals(format.defaultClass)) {
				TableDataStreamer streamer = instantiate(optionClass.toString());
				if (streamer != null) {
					return streamer;
				}
				logger.fine("Option " + format.optionName + " names no streamer class; using " + format.defaultClass);
			}
		}
		return instantiate(format.defaultClass);
	}

	private static TableDataStreamer instantiate(String className) {
		try {
			Object o = Class.forName(className.trim()).getDeclaredConstructor().newInstance();
			if (o instanceof TableDataStreamer) {
				return (TableDataStreamer) o;
			}
		} catch (ReflectiveOperationException | LinkageError e) {
			logger.fine("Cannot create " + className + ": " + e);
		}
		return null;
	}

	/** The suffix of the file name without the dot; empty if there is none. */
	public static String getFileSuffix(File f) {
		if (f == null) {
			return "";
		}
		String name = f.getName();
		int dot = name.lastIndexOf('.');
		return dot < 0 ? "" : name.substring(dot + 1);
	}

	/** The file with the suffix (the last dot and what follows) removed from its name. */
	public static File getFileWithoutSuffix(File f) {
		String name = f.getName();
		int dot = name.lastIndexOf('.');
		if (dot <= 0) {
			return f;
		}
		return new File(f.getParentFile(), name.substring(0, dot));
	}
}
