package spry.ui.edit;

/** PRR fields the bulk editor can change. */
public enum EditField {
    PART_ID,
    PART_TXT
}
