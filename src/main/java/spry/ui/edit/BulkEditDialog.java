/*
 * Collects one bulk edit of a PRR field across several files through a modal Swing form, shows a
 * before/after table and writes the result. buildRequest reads the form into a BulkEditRequest
 * each time Preview or Apply is pressed. Both actions reload each file's records through the
 * backend and hand them to the shared engine. updateModeState keeps the chosen operation and the
 * enabled inputs consistent with the chosen field. After a successful apply the preview is rerun
 * from freshly loaded records.
 */
package spry.ui.edit;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SpinnerNumberModel;

public class BulkEditDialog extends JDialog {

    /**
     * Kept as passed in; its order pairs each file with its edited record list in doApply.
     */
    private final List<StdfFileEntry> selectedFiles;
    private final StdfEditorBackend backend;
    /**
     * The engine has no fields, so one instance serves every preview and apply.
     */
    private final BulkEditEngine engine = new BulkEditEngine();

    private final JComboBox<EditField> fieldBox = new JComboBox<>(EditField.values());
    private final JComboBox<EditOperationType> operationBox = new JComboBox<>(EditOperationType.values());

    private final JTextField findField = new JTextField(20);
    private final JTextField replaceField = new JTextField(20);
    private final JTextField prefixField = new JTextField(12);
    /**
     * A double-valued model; buildRequest truncates it with longValue, so 1.0 becomes a start of
     * 1.
     */
    private final JSpinner startSpinner = new JSpinner(new SpinnerNumberModel(1.0, 0.0, Long.MAX_VALUE, 1.0));
    /**
     * Zero-padding width handed to the sequential generator, limited to 0 through 20.
     */
    private final JSpinner paddingSpinner = new JSpinner(new SpinnerNumberModel(0, 0, 20, 1));

    private final PreviewTableModel previewModel = new PreviewTableModel();

    /**
     * Modal dialog. updateModeState runs after buildUi so the inputs start enabled or disabled to
     * match the initial combo selections.
     */
    public BulkEditDialog(JFrame owner, List<StdfFileEntry> selectedFiles, StdfEditorBackend backend) {
        super(owner, "Bulk Edit PRR Fields", true);
        this.selectedFiles = selectedFiles;
        this.backend = backend;

        buildUi();
        updateModeState();
        setSize(900, 600);
        setLocationRelativeTo(owner);
    }

    private void buildUi() {
        setLayout(new BorderLayout(8, 8));

        JPanel form = new JPanel(new GridBagLayout());
        form.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));

        GridBagConstraints gbc = new GridBagConstraints();
        gbc.insets = new Insets(4, 4, 4, 4);
        gbc.anchor = GridBagConstraints.WEST;
        gbc.fill = GridBagConstraints.HORIZONTAL;

        int row = 0;
        gbc.gridx = 0; gbc.gridy = row; form.add(new JLabel("Field:"), gbc);
        gbc.gridx = 1; form.add(fieldBox, gbc);

        row++;
        gbc.gridx = 0; gbc.gridy = row; form.add(new JLabel("Operation:"), gbc);
        gbc.gridx = 1; form.add(operationBox, gbc);

        row++;
        gbc.gridx = 0; gbc.gridy = row; form.add(new JLabel("Find:"), gbc);
        gbc.gridx = 1; form.add(findField, gbc);

        row++;
        gbc.gridx = 0; gbc.gridy = row; form.add(new JLabel("Replace:"), gbc);
        gbc.gridx = 1; form.add(replaceField, gbc);

        row++;
        gbc.gridx = 0; gbc.gridy = row; form.add(new JLabel("Sequential Prefix:"), gbc);
        gbc.gridx = 1; form.add(prefixField, gbc);

        row++;
        gbc.gridx = 0; gbc.gridy = row; form.add(new JLabel("Sequential Start:"), gbc);
        gbc.gridx = 1; form.add(startSpinner, gbc);

        row++;
        gbc.gridx = 0; gbc.gridy = row; form.add(new JLabel("Zero Padding:"), gbc);
        gbc.gridx = 1; form.add(paddingSpinner, gbc);

        add(form, BorderLayout.NORTH);

        JTable previewTable = new JTable(previewModel);
        add(new JScrollPane(previewTable), BorderLayout.CENTER);

        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        JButton previewButton = new JButton("Preview");
        JButton applyButton = new JButton("Apply");
        JButton closeButton = new JButton("Close");

        buttons.add(previewButton);
        buttons.add(applyButton);
        buttons.add(closeButton);
        add(buttons, BorderLayout.SOUTH);

        // A change in either combo can make sequential mode valid or invalid, so both rerun the
        // check.
        operationBox.addActionListener(e -> updateModeState());
        fieldBox.addActionListener(e -> updateModeState());
        previewButton.addActionListener(e -> doPreview());
        applyButton.addActionListener(e -> doApply());
        closeButton.addActionListener(e -> dispose());
    }

    /**
     * Enables find and replace for the text operations, and prefix, start and padding for
     * sequential assignment. Sequential assignment is kept only when the field is PART_ID;
     * otherwise the operation falls back to REPLACE. setSelectedItem fires the operation combo's
     * listener, so this method runs once more, nested, and both passes end with the same enabled
     * state.
     */
    private void updateModeState() {
        EditOperationType type = (EditOperationType) operationBox.getSelectedItem();
        EditField field = (EditField) fieldBox.getSelectedItem();

        boolean sequential = type == EditOperationType.SEQUENTIAL_ASSIGN;
        boolean sequentialAllowed = field == EditField.PART_ID;

        if (sequential && !sequentialAllowed) {
            operationBox.setSelectedItem(EditOperationType.REPLACE);
            sequential = false;
        }

        findField.setEnabled(!sequential);
        replaceField.setEnabled(!sequential);
        prefixField.setEnabled(sequential);
        startSpinner.setEnabled(sequential);
        paddingSpinner.setEnabled(sequential);
    }

    /**
     * Snapshots the current widget values, including disabled ones; the engine ignores the values
     * the chosen operation does not use.
     */
    private BulkEditRequest buildRequest() {
        return new BulkEditRequest(
                (EditField) fieldBox.getSelectedItem(),
                (EditOperationType) operationBox.getSelectedItem(),
                findField.getText(),
                replaceField.getText(),
                prefixField.getText(),
                ((Number) startSpinner.getValue()).longValue(),
                ((Number) paddingSpinner.getValue()).intValue()
        );
    }

    /**
     * Loads each selected file's records and concatenates the engine's preview rows in selection
     * order; nothing is written. Any exception, including an invalid regex that the engine raises
     * as IllegalArgumentException, stops the whole preview and leaves the table as it was.
     */
    private void doPreview() {
        try {
            BulkEditRequest request = buildRequest();
            List<PreviewRow> rows = new ArrayList<>();

            for (StdfFileEntry file : selectedFiles) {
                List<PrrRecord> records = backend.loadPrrRecords(file.getPath());
                rows.addAll(engine.preview(file, records, request));
            }

            previewModel.setRows(rows);
        } catch (Exception ex) {
            JOptionPane.showMessageDialog(this, ex.getMessage(), "Preview Error", JOptionPane.ERROR_MESSAGE);
        }
    }

    private void doApply() {
        try {
            BulkEditRequest request = buildRequest();
            // Every file is loaded and edited before the first save, so a failure while loading or
            // transforming happens before savePrrRecords is called for any file.
            List<List<PrrRecord>> edited = new ArrayList<>();

            for (StdfFileEntry file : selectedFiles) {
                List<PrrRecord> records = backend.loadPrrRecords(file.getPath());
                engine.apply(records, request);
                edited.add(records);
            }

            // edited.get(i) lines up with selectedFiles.get(i) because both lists were filled in
            // the same order.
            for (int i = 0; i < selectedFiles.size(); i++) {
                backend.savePrrRecords(selectedFiles.get(i).getPath(), edited.get(i));
            }

            JOptionPane.showMessageDialog(this,
                    "Bulk edit applied to " + selectedFiles.size() + " file(s).");
            // Rebuilds the table by loading each file again and running the same request over it.
            doPreview();
        } catch (IOException | IllegalArgumentException | IndexOutOfBoundsException ex) {
            JOptionPane.showMessageDialog(this, ex.getMessage(), "Apply Error", JOptionPane.ERROR_MESSAGE);
        }
    }
}
