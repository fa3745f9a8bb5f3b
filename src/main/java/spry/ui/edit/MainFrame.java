/*
 * Builds the editor window: a single-selection table over a FileTableModel and a row of buttons.
 * The buttons add files through a chooser, tick or untick every listed file, and open a
 * BulkEditDialog for the ticked files. Each dialog gets this window's one StdfFileBackend, so
 * every edit goes through that backend.
 */
package spry.ui.edit;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.io.File;
import java.math.BigInteger;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;

import spry.reader.stdf.StdfReader;
import spry.ui.util.SafeFileChooser;

public class MainFrame extends JFrame {

    private final FileTableModel fileTableModel = new FileTableModel();
    private final StdfEditorBackend backend = new StdfFileBackend();

    public static void main(String[] args) {
        StdfReader.setApiKey(new BigInteger("000000000000000"));
        // invokeLater builds and shows the frame on the Swing event dispatch thread.
        SwingUtilities.invokeLater(() -> new MainFrame().setVisible(true));
    }

    public MainFrame() {
        super("STDF Bulk Editor");
        buildUi();
        setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        setSize(900, 500);
        // Passing null centres the window on the screen; this runs after setSize, so the centring
        // uses the final size.
        setLocationRelativeTo(null);
    }

    private void buildUi() {
        setLayout(new BorderLayout(8, 8));

        JTable table = new JTable(fileTableModel);
        // The buttons change each entry's selected flag, not this row selection.
        table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        add(new JScrollPane(table), BorderLayout.CENTER);

        JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
        JButton addFilesButton = new JButton("Add Files");
        JButton selectAllButton = new JButton("Select All");
        JButton clearSelectionButton = new JButton("Clear Selection");
        JButton bulkEditButton = new JButton("Bulk Edit...");

        buttonPanel.add(addFilesButton);
        buttonPanel.add(selectAllButton);
        buttonPanel.add(clearSelectionButton);
        buttonPanel.add(bulkEditButton);
        add(buttonPanel, BorderLayout.NORTH);

        addFilesButton.addActionListener(e -> addFiles());
        selectAllButton.addActionListener(e -> setAllSelected(true));
        clearSelectionButton.addActionListener(e -> setAllSelected(false));
        bulkEditButton.addActionListener(e -> openBulkEditDialog());
    }

    private void addFiles() {
        JFileChooser chooser = SafeFileChooser.create();
        chooser.setMultiSelectionEnabled(true);
        int result = chooser.showOpenDialog(this);
        if (result == JFileChooser.APPROVE_OPTION) {
            File[] files = chooser.getSelectedFiles();
            // Each chosen file becomes a new entry; if the dialog is cancelled, nothing is added.
            for (File file : files) {
                fileTableModel.addFile(new StdfFileEntry(file.toPath()));
            }
        }
    }

    private void setAllSelected(boolean selected) {
        List<StdfFileEntry> files = fileTableModel.getFiles();
        for (StdfFileEntry entry : files) {
            entry.setSelected(selected);
        }
        // The entries are changed directly rather than through the model, so this event is what
        // makes the table repaint the new flags.
        fileTableModel.fireTableDataChanged();
    }

    private void openBulkEditDialog() {
        List<StdfFileEntry> selectedFiles = fileTableModel.getSelectedFiles();
        // With no selected files it stops here, so the dialog is never opened with an empty list.
        if (selectedFiles.isEmpty()) {
            JOptionPane.showMessageDialog(this, "Select at least one STDF file first.");
            return;
        }
        BulkEditDialog dialog = new BulkEditDialog(this, selectedFiles, backend);
        dialog.setVisible(true);
    }
}
