package spry.ui.edit;

/** What a bulk edit does to the chosen field. */
public enum EditOperationType {
    /**
     * Callers see these as name() and valueOf() strings, so renaming a constant changes what those
     * give.
     */
    REPLACE,
    REGEX_REPLACE,
    SEQUENTIAL_ASSIGN
}
