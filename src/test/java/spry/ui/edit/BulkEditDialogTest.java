package spry.ui.edit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JSpinner;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

class BulkEditDialogTest {

    @Test
    void previewThenApplyOnTwoFiles() throws Exception {
        InMemoryDemoBackend backend = new InMemoryDemoBackend();
        Path a = Path.of("a.stdf"), b = Path.of("b.stdf");
        BulkEditDialog[] d = new BulkEditDialog[1];
        SwingUtilities.invokeAndWait(() -> {
            d[0] = new BulkEditDialog(null, List.of(new StdfFileEntry(a), new StdfFileEntry(b)), backend);
            find(d[0], JComboBox.class).get(1).setSelectedItem(EditOperationType.SEQUENTIAL_ASSIGN);
            find(d[0], JTextField.class).get(2).setText("P");
            find(d[0], JSpinner.class).get(0).setValue(7.0);
            find(d[0], JSpinner.class).get(1).setValue(3);
            button(d[0], "Preview").doClick();
        });
        JTable table = find(d[0], JTable.class).get(0);
        assertEquals(6, table.getRowCount());
        assertEquals("b.stdf_A2", table.getValueAt(4, 2));
        assertEquals("P008", table.getValueAt(4, 3));

        SwingUtilities.invokeLater(() -> button(d[0], "Apply").doClick());
        closeMessage("Bulk edit applied to 2 file(s).");
        SwingUtilities.invokeAndWait(() -> { });
        assertEquals("P009", backend.loadPrrRecords(a).get(2).getPartId());
        assertEquals("ORIG_TXT_A", backend.loadPrrRecords(b).get(0).getPartTxt());
        assertEquals("P007", table.getValueAt(3, 2));
        assertEquals(false, table.getValueAt(3, 4));
        SwingUtilities.invokeAndWait(d[0]::dispose);
    }

    @Test
    void engineRules() {
        BulkEditEngine engine = new BulkEditEngine();
        List<PrrRecord> records = new ArrayList<>(List.of(new PrrRecord(1, "LOT_A12", "X")));
        assertThrows(IllegalArgumentException.class, () -> engine.apply(records,
                new BulkEditRequest(EditField.PART_TXT, EditOperationType.SEQUENTIAL_ASSIGN, null, null, "P", 1, 0)));
        assertThrows(IllegalArgumentException.class, () -> engine.apply(records,
                new BulkEditRequest(EditField.PART_ID, EditOperationType.REGEX_REPLACE, "(", "", null, 0, 0)));
        engine.apply(records, new BulkEditRequest(EditField.PART_ID, EditOperationType.REGEX_REPLACE, "_A(\\d+)", "-$1", null, 0, 0));
        assertEquals("LOT-12", records.get(0).getPartId());
    }

    private static void closeMessage(String text) throws Exception {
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

    private static AbstractButton button(Container c, String text) {
        return find(c, AbstractButton.class).stream().filter(x -> text.equals(x.getText())).findFirst().get();
    }

    private static <T> List<T> find(Container c, Class<T> type) {
        List<T> found = new ArrayList<>();
        for (Component child : c.getComponents()) {
            if (type.isInstance(child)) {
                found.add(type.cast(child));
            }
            if (child instanceof Container) {
                found.addAll(find((Container) child, type));
            }
        }
        return found;
    }
}
