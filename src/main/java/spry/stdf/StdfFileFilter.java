package spry.stdf;

import java.io.File;

import spry.util.FileUtils;

/**
 * Accepts directories and STDF files: *.std, *.stdf, *.std_1, *.std000 ..., those gzipped (*.gz, *.stdgz) and zip files
 * holding STDF files. Usable both in a JFileChooser and with File.listFiles.
 */
public class StdfFileFilter extends javax.swing.filechooser.FileFilter implements java.io.FileFilter {

	public StdfFileFilter() {
	}

	@Override
	public boolean accept(File f) {
		if (f == null) {
			return false;
		}
		if (f.isDirectory()) {
			return true;
		}
		String extension = FileUtils.getExtension(f.getName());
		if (extension == null) {
			return false;
		}
		String original = FileUtils.getOriginalExtension(f);
		if (extension.equalsIgnoreCase("gz") || extension.equalsIgnoreCase("stdgz")) {
			return original == null || isStdfExtension(original);
		}
		return original != null && isStdfExtension(original);
	}

	private static boolean isStdfExtension(String extension) {
		return extension.toLowerCase().startsWith("std");
	}

	@Override
	public String getDescription() {
		return "STDF files (*.std, *.stdf, *.gz, *.stdgz, *.zip)";
	}
}
