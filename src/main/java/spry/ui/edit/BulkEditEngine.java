/*
 * Computes and applies text edits on one field of PRR records. The same transformation serves a
 * read-only preview and an in-place apply. Both entry points create a fresh sequential generator
 * when the request asks for sequential assignment. They then run every record through transform,
 * reading and writing the chosen field through getFieldValue and setFieldValue. The class keeps no
 * state between calls.
 */
package spry.ui.edit;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

public class BulkEditEngine {

    public List<PreviewRow> preview(StdfFileEntry file, List<PrrRecord> records, BulkEditRequest request) {
        Objects.requireNonNull(file, "file");
        Objects.requireNonNull(records, "records");
        Objects.requireNonNull(request, "request");

        List<PreviewRow> rows = new ArrayList<>();
        // Created per call, so numbering restarts at the start value for each file: with start 1
        // and two files of three records each, both files begin from the same first ID.
        SequentialIdGenerator generator = null;

        if (request.getOperationType() == EditOperationType.SEQUENTIAL_ASSIGN) {
            generator = new SequentialIdGenerator(
                    request.getSequentialPrefix(),
                    request.getSequentialStart(),
                    request.getSequentialPadding()
            );
        }

        for (PrrRecord record : records) {
            String before = getFieldValue(record, request.getField());
            String after = transform(before, request, generator);
            // A null field compared with a non-null result counts as changed. For example, REPLACE
            // with a find value that does not match turns null into an empty string.
            boolean changed = !safeEquals(before, after);

            rows.add(new PreviewRow(file.getDisplayName(), record.getRecordIndex(), before, after, changed));
        }

        return rows;
    }

    /**
     * Overwrites the field on every record in list order, including records whose value ends up
     * the same. Records are mutated in place, and the caller is responsible for saving them.
     */
    public void apply(List<PrrRecord> records, BulkEditRequest request) {
        Objects.requireNonNull(records, "records");
        Objects.requireNonNull(request, "request");

        SequentialIdGenerator generator = null;

        if (request.getOperationType() == EditOperationType.SEQUENTIAL_ASSIGN) {
            generator = new SequentialIdGenerator(
                    request.getSequentialPrefix(),
                    request.getSequentialStart(),
                    request.getSequentialPadding()
            );
        }

        for (PrrRecord record : records) {
            String before = getFieldValue(record, request.getField());
            String after = transform(before, request, generator);
            setFieldValue(record, request.getField(), after);
        }
    }

    /**
     * Null input is handled as an empty string. REPLACE swaps every literal occurrence: find "A"
     * and replace "B" turn "A1-A2" into "B1-B2".
     */
    private String transform(String input, BulkEditRequest request, SequentialIdGenerator generator) {
        String value = input == null ? "" : input;

        switch (request.getOperationType()) {
            case REPLACE:
                // Without a find value the whole field is replaced
                if (request.getFindValue() == null || request.getFindValue().isEmpty()) {
                    return request.getReplaceValue();
                }
                return value.replace(request.getFindValue(), nullToEmpty(request.getReplaceValue()));

            // The pattern is compiled again for every record. The replacement follows
            // Matcher.replaceAll rules, so $1 refers to a group. An empty pattern matches between
            // every character, so "ab" with replace "-" becomes "-a-b-".
            case REGEX_REPLACE:
                try {
                    Pattern pattern = Pattern.compile(nullToEmpty(request.getFindValue()));
                    return pattern.matcher(value).replaceAll(nullToEmpty(request.getReplaceValue()));
                } catch (PatternSyntaxException ex) {
                    throw new IllegalArgumentException("Invalid regex: " + ex.getMessage(), ex);
                }

            case SEQUENTIAL_ASSIGN:
                // Checked here as well as in the dialog, so a request built elsewhere that targets
                // PART_TXT is rejected.
                if (request.getField() != EditField.PART_ID) {
                    throw new IllegalArgumentException("Sequential assignment is currently only supported for part_id");
                }
                // generator is non-null here because both callers create it whenever the operation
                // is SEQUENTIAL_ASSIGN; each record takes the next value in turn.
                return generator.next();

            default:
                throw new IllegalStateException("Unhandled operation type: " + request.getOperationType());
        }
    }

    private String getFieldValue(PrrRecord record, EditField field) {
        switch (field) {
            case PART_ID:
                return record.getPartId();
            case PART_TXT:
                return record.getPartTxt();
            default:
                throw new IllegalStateException("Unhandled field: " + field);
        }
    }

    private void setFieldValue(PrrRecord record, EditField field, String value) {
        switch (field) {
            case PART_ID:
                record.setPartId(value);
                break;
            case PART_TXT:
                record.setPartTxt(value);
                break;
            default:
                throw new IllegalStateException("Unhandled field: " + field);
        }
    }

    private boolean safeEquals(String a, String b) {
        return Objects.equals(a, b);
    }

    private String nullToEmpty(String value) {
        return value == null ? "" : value;
    }
}
