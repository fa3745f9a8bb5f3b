package spry.ui.edit;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static spry.TestSupport.button;
import static spry.TestSupport.find;

import java.awt.Window;
import java.io.File;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JSpinner;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

import spry.TestSupport;
import spry.input.DataRecord;
import spry.reader.stdf.PRR;
import spry.reader.stdf.StdfReader;

class BulkEditDialogTest {

    @Test
    void previewThenApplyOnTwoFiles() throws Exception {
        StdfReader.setApiKey(new BigInteger("000000000000000"));
        StdfFileBackend backend = new StdfFileBackend();
        File dir = new File("target/test-bulkedit");
        Path a = TestSupport.write(new File(dir, "a.stdf"), TestSupport.records(false)).toPath();
        Path b = TestSupport.write(new File(dir, "b.stdf"), TestSupport.records(true)).toPath();
        BulkEditDialog[] d = new BulkEditDialog[1];
        SwingUtilities.invokeAndWait(() -> {
            d[0] = new BulkEditDialog(null, List.of(new StdfFileEntry(a), new StdfFileEntry(b)), backend);
            // Controls are found by index in component order: combo 1 picks the operation, field 2
            // the prefix, spinner 0 the start and spinner 1 the width.
            find(d[0], JComboBox.class).get(1).setSelectedItem(EditOperationType.SEQUENTIAL_ASSIGN);
            find(d[0], JTextField.class).get(2).setText("P");
            find(d[0], JSpinner.class).get(0).setValue(7.0);
            find(d[0], JSpinner.class).get(1).setValue(3);
            button(d[0], "Preview").doClick();
        });
        JTable table = find(d[0], JTable.class).get(0);
        // Six rows: three part records in each file.
        assertEquals(6, table.getRowCount());
        assertEquals(8L, table.getValueAt(4, 1));
        assertEquals("2", table.getValueAt(4, 2));
        // Numbering restarts at 7 in each file, so the second record of b, row 4, previews 8
        // padded to P008.
        assertEquals("P008", table.getValueAt(4, 3));

        SwingUtilities.invokeLater(() -> button(d[0], "Apply").doClick());
        closeMessage("Bulk edit applied to 2 file(s).");
        // An empty invokeAndWait returns only after the event-thread work queued by Apply has run.
        SwingUtilities.invokeAndWait(() -> { });
        DataRecord[] expected = TestSupport.records(false);
        // records(false) puts its part records at 4, 7 and 10, numbered P007 to P009.
        for (int i = 0; i < 3; i++) {
            ((PRR) expected[4 + 3 * i]).setPart_id("P00" + (7 + i));
        }
        assertArrayEquals(Files.readAllBytes(TestSupport.write(new File(dir, "expected.stdf"), expected).toPath()),
                Files.readAllBytes(a), "only the part ids changed");
        // After Apply the table shows the saved value P007 for row 3.
        assertEquals("P007", table.getValueAt(3, 2));
        assertEquals(false, table.getValueAt(3, 4));
        // a group the pattern lacks: an error, no file saved
        SwingUtilities.invokeAndWait(() -> {
            find(d[0], JComboBox.class).get(1).setSelectedItem(EditOperationType.REGEX_REPLACE);
            find(d[0], JTextField.class).get(0).setText("P");
            // "P" has no group, so "$1" makes the replacement fail with Matcher's "No group 1".
            find(d[0], JTextField.class).get(1).setText("$1");
        });
        byte[] before = Files.readAllBytes(a);
        SwingUtilities.invokeLater(() -> button(d[0], "Apply").doClick());
        closeMessage("No group 1");
        assertArrayEquals(before, Files.readAllBytes(a));
        SwingUtilities.invokeAndWait(d[0]::dispose);
        Path text = Files.writeString(dir.toPath().resolve("notes.txt"), "not STDF\n");
        assertEquals("notes.txt is not a valid STDF file: it does not start with a FAR record",
                assertThrows(IOException.class, () -> backend.loadPrrRecords(text)).getMessage());
    }

    @Test
    void engineRules() {
        BulkEditEngine engine = new BulkEditEngine();
        List<PrrRecord> records = new ArrayList<>(List.of(new PrrRecord(1, "LOT_A12", "X")));
        assertThrows(IllegalArgumentException.class, () -> engine.apply(records,
                new BulkEditRequest(EditField.PART_TXT, EditOperationType.SEQUENTIAL_ASSIGN, null, null, "P", 1, 0)));
        assertThrows(IllegalArgumentException.class, () -> engine.apply(records,
                new BulkEditRequest(EditField.PART_ID, EditOperationType.REGEX_REPLACE, "(", "", null, 0, 0)));
        // "_A(\\d+)" matches "_A12" in "LOT_A12"; "-$1" turns it into "-12", giving LOT-12.
        engine.apply(records, new BulkEditRequest(EditField.PART_ID, EditOperationType.REGEX_REPLACE, "_A(\\d+)", "-$1", null, 0, 0));
        assertEquals("LOT-12", records.get(0).getPartId());
    }

    private static void closeMessage(String text) throws Exception {
        // 200 polls at 50 ms bound the wait at 10 s. The first showing option pane is checked,
        // then its dialog is disposed.
        for (int i = 0; i < 200; i++) {
            for (Window w : Window.getWindows()) {
                List<JOptionPane> panes = w instanceof JDialog && w.isShowing() ? find(w, JOptionPane.class) : List.of();
                if (!panes.isEmpty()) {
                    assertEquals(text, panes.get(0).getMessage());
                    SwingUtilities.invokeLater(w::dispose);
                    return;
                }
            }
            Thread.sleep(50);
        }
        throw new AssertionError("no message: " + text);
    }
}
