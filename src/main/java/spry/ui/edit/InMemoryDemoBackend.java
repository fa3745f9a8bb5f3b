/*
 * Keeps PRR record lists in a map keyed by file path. The first load of a path seeds it with three
 * generated records. Lists are copied both on load and on save, so callers never share record
 * objects with the store.
 */
package spry.ui.edit;

import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class InMemoryDemoBackend implements StdfEditorBackend {

    private final Map<Path, List<PrrRecord>> store = new HashMap<>();

    @Override
    public List<PrrRecord> loadPrrRecords(Path path) throws IOException {
        List<PrrRecord> records = store.get(path);
        if (records == null) {
            records = createDemoRecords(path);
            store.put(path, records);
        }
        // Because a copy is returned, edits to loaded records reach the store only through
        // savePrrRecords.
        return deepCopy(records);
    }

    @Override
    public void savePrrRecords(Path path, List<PrrRecord> records) throws IOException {
        store.put(path, deepCopy(records));
    }

    private List<PrrRecord> createDemoRecords(Path path) {
        List<PrrRecord> records = new ArrayList<>();
        // A root path has no file name, so the IDs fall back to the FILE prefix; for example,
        // /data/lot.stdf yields lot.stdf_A1.
        String filePart = path.getFileName() == null ? "FILE" : path.getFileName().toString();
        records.add(new PrrRecord(1L, filePart + "_A1", "ORIG_TXT_A"));
        records.add(new PrrRecord(2L, filePart + "_A2", "ORIG_TXT_B"));
        records.add(new PrrRecord(3L, filePart + "_A3", "BIN1_FAIL"));
        return records;
    }

    private List<PrrRecord> deepCopy(List<PrrRecord> source) {
        List<PrrRecord> copy = new ArrayList<>();
        for (PrrRecord record : source) {
            copy.add(new PrrRecord(record.getRecordIndex(), record.getPartId(), record.getPartTxt()));
        }
        return copy;
    }
}
