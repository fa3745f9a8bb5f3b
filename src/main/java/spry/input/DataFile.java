package spry.input;

import java.io.File;
import java.io.Serializable;
import java.util.Objects;

/**
 * A file of tester data: the file on disk (sourceFile) and the name of the
 * STDF data within it (stdfFile), which is the file's own path for a plain
 * file and the entry name for an entry of a zip file.
 */
public class DataFile implements Comparable<DataFile>, Serializable {
	private static final long serialVersionUID = 1L;

	private File sourceFile;
	private String stdfFile;
	private String description;

	public DataFile(File sourceFile) {
		this(sourceFile, sourceFile == null ? null : sourceFile.getPath());
	}

	public DataFile(File sourceFile, String stdfFile) {
		this.sourceFile = sourceFile;
		this.stdfFile = stdfFile;
	}

	public File getSourceFile() {
		return sourceFile;
	}

	public void setSourceFile(File sourceFile) {
		this.sourceFile = sourceFile;
	}

	public String getStdfFile() {
		return stdfFile;
	}

	public void setStdfFile(String stdfFile) {
		this.stdfFile = stdfFile;
	}

	/** The file name of the STDF data, without its folders. */
	public String getName() {
		if (stdfFile != null && !stdfFile.isEmpty()) {
			return new File(stdfFile).getName();
		}
		return sourceFile == null ? "" : sourceFile.getName();
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	/** SQL that creates the table of converted files (folder, file, success). */
	public static String getTableCreate() {
		return "create table if not exists datastorefile (datastore varchar(1024), datastorefile varchar(1024), success integer)";
	}

	private String key() {
		return (sourceFile == null ? "" : sourceFile.getPath()) + '\u0000' + (stdfFile == null ? "" : stdfFile);
	}

	@Override
	public int compareTo(DataFile o) {
		if (o == null) {
			return -1;
		}
		return key().compareTo(o.key());
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (!(o instanceof DataFile)) {
			return false;
		}
		DataFile d = (DataFile) o;
		return Objects.equals(sourceFile, d.sourceFile) && Objects.equals(stdfFile, d.stdfFile);
	}

	@Override
	public int hashCode() {
		return Objects.hash(sourceFile, stdfFile);
	}

	@Override
	public String toString() {
		if (sourceFile == null) {
			return String.valueOf(stdfFile);
		}
		if (stdfFile == null || stdfFile.equals(sourceFile.getPath())) {
			return sourceFile.getPath();
		}
		return sourceFile.getPath() + ":" + stdfFile;
	}
}
