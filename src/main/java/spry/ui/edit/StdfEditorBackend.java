/*
 * Loads and saves a file's PRR records as one list; either call may fail with IOException.
 */
package spry.ui.edit;

import java.io.IOException;
import java.nio.file.Path;
import java.util.List;

public interface StdfEditorBackend {
    List<PrrRecord> loadPrrRecords(Path path) throws IOException;

    void savePrrRecords(Path path, List<PrrRecord> records) throws IOException;
}
