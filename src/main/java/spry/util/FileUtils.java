package spry.util;

import com.google.common.collect.Lists;
import com.google.common.io.Files;

import java.io.BufferedInputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collection;
import java.util.Enumeration;
import java.util.List;
import java.util.prefs.Preferences;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.swing.ImageIcon;

/**
 * Static helpers for file names, STDF detection inside gzip and zip wrappers, stream copying and
 * the remembered chooser directory.
 */
public class FileUtils {

    private static Preferences prefs = Preferences.userNodeForPackage(FileUtils.class);

    static final String ALT_DB_LOC_KEY = "altDbDir";

    private static final int BUFFER_SIZE = 4096;

    /**
     * Determines if the given file is a gzipped file. This is only a very basic check and only tests the extension, not the content.
     * @param f The file
     * @return true if the file extension is .gz or .stdgz.
     */
    public static boolean isGzipped(File f) {
        if (f == null)
            return false;
        String extension = getExtension(f);
        if (extension == null)
            return false;
        else
            return (extension.equalsIgnoreCase("gz") || extension.equalsIgnoreCase("stdgz"));
    }

    public static File getAppDir() {
        String userHomePath = System.getProperty("user.home");
        File dbFileDir = new File(userHomePath, "qc");
        if (! dbFileDir.exists())
            dbFileDir.mkdir();
        return dbFileDir;
    }

    public static String getBaseName(File f) {
        String name = f.getName();
        int dotIndex = name.lastIndexOf(".");
        // Only the last suffix is removed, so "lot.stdf.gz" becomes "lot.stdf" and ".profile"
        // becomes "".
        if (dotIndex >= 0)
            return name.substring(0, dotIndex);
        else
            return name;
    }

    public static String getNameWithoutZipSuffix(File f) {
        if (isGzipped(f) || f.getName().toLowerCase().endsWith(".zip"))
            return getBaseName(f);
        else
            return f.getName();
    }

    public static String getExtension(final File f) {
        if (f == null) {
            return null;
        }
        return getExtension(f.getName());
    }

    public static String getExtension(final String filename) {
       int dotIndex = filename.lastIndexOf('.');
       // A dot at index 0 or at the end yields null: ".gz" and "lot." have no extension, while
       // "a.b.gz" gives "gz".
       if ((dotIndex > 0) && (dotIndex < (filename.length() - 1))) {
           return filename.substring(dotIndex + 1);
       }
       return null;
    }


    /**
     * Get list of entries in ZIP file whose extension is .stdf, .std, .std000, etc.
     * @param zip {@link ZipFile} for a zip file.
     * @return the matching entries, or null if there are none.
     */
    public static List<ZipEntry> getZipStdfEntries(final ZipFile zip) {
        if (zip == null) {
            return null;
        }
        // Stays null until the first match, so an archive without STDF entries returns null, not
        // an empty list.
        List<ZipEntry> stdfEntries = null;

        for (Enumeration<? extends ZipEntry> entries = zip.entries(); entries.hasMoreElements();) {
            ZipEntry nextEntry = entries.nextElement();
            String entryExtension = Files.getFileExtension(nextEntry.getName());
            if (entryExtension.equalsIgnoreCase("gz") ||
                entryExtension.equalsIgnoreCase("stdgz")) {
                //  we have a potential STDF file inside of a gz file inside of a zip file.
                entryExtension = FileUtils.getOriginalExtension(nextEntry.getName(), null);
            }
            // Matches std, stdf, std000 and the like. Entries without a dot give "" and are
            // skipped.
            if (entryExtension != null && entryExtension.toLowerCase().startsWith("std")) {
                if (stdfEntries == null) {
                    stdfEntries = Lists.newArrayList();
                }
                stdfEntries.add(nextEntry);
            }
        }
        return stdfEntries;
    }

    public static String getOriginalExtension(final File f) {
        if (f == null) {
            return null;
        }
        return getOriginalExtension(f.getName(), f);
    }


    /**
     * Get the "original" extension from a file name. Since files can be arbitrarily wrapped by gzip, zip, etc., this will look through
     * all the wrappers and find the original file format extension.
     * @param filename the file name
     * @param file the file, used when no file exists at {@code filename}
     * @return the original extension within any wrapper files.
     */
    public static String getOriginalExtension(final String filename, final File file) {
        String extension = FileUtils.getExtension(filename);

        if (extension != null) {
            if (extension.equalsIgnoreCase("gz") ||
                extension.equalsIgnoreCase("stdgz")) {
                // strip the gz and get the previous extension.
                extension = FileUtils.getExtension(filename.substring(0, filename.length() - (extension.length() + 1)));
            } else if (extension.equalsIgnoreCase("zip")) {
                ZipFile zf = null;
                try {
                    final File sFile = new File(filename);
                    List<ZipEntry> stdfEntries = null;
                    // The name is tried as a path first and the file only as a fallback. If
                    // neither exists, the result stays "zip".
                    if (sFile.exists()) {
                        zf = new ZipFile(filename);
                        stdfEntries = getZipStdfEntries(zf);
                    } else if (file.exists()) {
                        zf = new ZipFile(file);
                        stdfEntries = getZipStdfEntries(zf);
                    }

                    // A zip without STDF entries keeps the extension "zip".
                    if (stdfEntries != null && stdfEntries.size() > 0) {
                        // this file is a zip file containing STDFs..
                        extension = "stdf";
                    }
                } catch (final IOException ioException) {
                    extension = "unknown";
                } catch (final Exception other) {
                    // The two failure kinds yield distinct markers, so callers can tell an
                    // unreadable zip from any other failure, such as a null file.
                    extension = "unknowne";
                } finally {
                    // Closing in finally releases the zip on every path. A close failure is
                    // ignored so it cannot replace the computed extension.
                    if (zf != null) {
                        try {
                            zf.close();
                        } catch (final IOException e) {
                            // ignore.
                        }
                    }
                }
            }
        }
        return extension;
    }


    /**
     * Inputs are concatenated in iteration order. Deletion starts only after every copy succeeded,
     * so a failed copy throws before anything is deleted. Delete results are not checked.
     */
    public static long mergeFiles(final OutputStream output, final Collection<File> inputFiles, final boolean deleteInputs) throws IOException {
        long totalBytes = 0;

        for (File source : inputFiles) {
            totalBytes += FileUtils.appendFile(output, source);
        }

        if (deleteInputs) {
            for (File input : inputFiles) {
                input.delete();
            }
        }

        return totalBytes;
    }

    /**
     * Only the input is closed; output stays open for the next file and the caller.
     */
    private static long appendFile (final OutputStream output, final File source) throws IOException {
        InputStream input = null;
        try {
            input = new BufferedInputStream(new FileInputStream(source));
            return copyStream(input, output);
        } finally {
            closeQuietly(input);
        }
    }

    /**
     * Neither stream is closed or flushed. The count is a long, so copies past 2 GB are counted
     * correctly.
     */
    public static long copyStream(final InputStream input, final OutputStream output)
        throws IOException {
        byte[] buffer = new byte[BUFFER_SIZE];

        long count = 0;
        int n = 0;
        while (-1 != (n = input.read(buffer))) {
            output.write(buffer, 0, n);
            count += n;
        }
        return count;
    }

    public static void closeQuietly(final Closeable output) {
        try {
            if (output != null) {
                output.close();
            }
        } catch (IOException ioe) {
            // The failure is printed and swallowed, never rethrown.
            ioe.printStackTrace();
        }
    }

    public static File getLastDirectory () {

        // The empty default means no directory was ever saved.
        String dirName = FileUtils.prefs.get("FileDirectory", "");

        File lastDirectory = null;

        if (! dirName.equals("")) {
            lastDirectory = new File(dirName);
            // A risky path returns null even when it exists and is not probed for existence.
            if (isRiskyWindowsChooserPath(lastDirectory)) {
                return null;
            }
            if (! lastDirectory.exists())
                lastDirectory = null;
        }

        return lastDirectory;
    }

    public static boolean isWindows() {
        String osName = System.getProperty("os.name", "");
        return osName.toLowerCase().startsWith("windows");
    }

    public static boolean isRiskyWindowsChooserPath(final File file) {
        if (! isWindows() || file == null) {
            return false;
        }
        final String path = file.getPath();
        if (path == null) {
            return false;
        }
        if (path.startsWith("\\\\")) {
            return true;
        }
        // Boolean.getBoolean reads a system property, so this check is off unless it is set to
        // "true".
        if (Boolean.getBoolean("quickedit.avoidNonSystemWindowsChooserDrives") && isNonSystemWindowsDrive(path)) {
            return true;
        }
        return false;
    }

    private static boolean isNonSystemWindowsDrive(final String path) {
        // Only drive-letter paths like "D:\data" qualify. UNC and relative paths return false.
        if (path == null || path.length() < 2 || path.charAt(1) != ':') {
            return false;
        }
        final String systemDrive = System.getenv("SystemDrive");
        if (systemDrive == null || systemDrive.length() < 2) {
            return false;
        }
        // Only the letters are compared, ignoring case: "d:\data" with SystemDrive "C:" is
        // non-system.
        return Character.toUpperCase(path.charAt(0)) != Character.toUpperCase(systemDrive.charAt(0));
    }

    public static void saveLastDirectory (final File lastDirectory) {
        if (lastDirectory == null) {
            return;
        }
        // Storing the absolute path keeps the saved location independent of the working directory.
        FileUtils.prefs.put("FileDirectory", lastDirectory.getAbsolutePath());
    }

    /**
     * Create directory on filesystem if it is not already present.
     * @param name the name of the directory
     * @return the File object for that directory, or null if it could not be created.
     */
    public static File createDirIfNotPresent(final String name) {
        File dir = new File(name);
        if (! dir.exists()) {
            // mkdir creates one level only, so a missing parent also returns null.
            if (! dir.mkdir()) {
                System.err.println ("Could not create directory " + dir.getAbsolutePath());
                return null;
            }
        }
        return dir;
    }

    public static ImageIcon getIcon (final String path) {
        ImageIcon icon = null;
        try {
            // The resource is looked up through the system class loader. Any failure, including a
            // missing resource, is printed and leaves null.
            icon = new ImageIcon(ClassLoader.getSystemResource(path));
        } catch (Throwable t) {
            t.printStackTrace();
        }
        return icon;
    }



}
