/*
 * Creates JFileChooser instances and sets their starting folder, applying Windows-only settings
 * when safe mode is on. Safe mode is on for Windows unless the quickedit.safeFileChooser system
 * property is set to something other than "true".
 */
package spry.ui.util;

import java.io.File;

import javax.swing.JFileChooser;
import javax.swing.UIManager;

import spry.util.FileUtils;

/**
 * Shared JFileChooser factory that, on Windows, disables shell folder
 * integration and skips directories reported as risky.
 */
public class SafeFileChooser {

    public static JFileChooser create() {
        // Global UI defaults are set before construction so the new chooser picks them up.
        configureUiDefaults();

        JFileChooser chooser = new JFileChooser();

        if (useSafeWindowsChooser()) {
            // Disable the Windows shell-folder file chooser.
            chooser.putClientProperty("FileChooser.useShellFolder", Boolean.FALSE);
            // Hidden files are shown in safe mode.
            chooser.setFileHidingEnabled(false);
        }

        return chooser;
    }

    public static void setCurrentDirectory(JFileChooser chooser, File directory) {
        // A null chooser or directory is ignored; a risky path in safe mode leaves the chooser at
        // its default folder.
        if (chooser == null || directory == null) {
            return;
        }

        if (useSafeWindowsChooser() && FileUtils.isRiskyWindowsChooserPath(directory)) {
            return;
        }

        chooser.setCurrentDirectory(directory);
    }

    private static void configureUiDefaults() {
        if (!useSafeWindowsChooser()) {
            return;
        }

        UIManager.put("FileChooser.useShellFolder", Boolean.FALSE);
        // Hide the places bar.
        UIManager.put("FileChooser.noPlacesBar", Boolean.TRUE);
    }

    private static boolean useSafeWindowsChooser() {
        if (!FileUtils.isWindows()) {
            return false;
        }

        String value = System.getProperty("quickedit.safeFileChooser");
        // Unset means true; "TRUE" is true, while "false" or "yes" is false.
        return value == null || Boolean.parseBoolean(value);
    }
}
