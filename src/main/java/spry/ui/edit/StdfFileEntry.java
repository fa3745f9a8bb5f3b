package spry.ui.edit;

import java.nio.file.Path;

/** One file in the bulk editor's file table, with its check box state. */
public class StdfFileEntry {

    private final Path path;
    private boolean selected;

    public StdfFileEntry(Path path) {
        this.path = path;
    }

    public Path getPath() {
        return path;
    }

    public String getDisplayName() {
        return path.getFileName() == null ? path.toString() : path.getFileName().toString();
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }
}
