package spry.ui.edit;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.BiConsumer;

import com.google.common.collect.Maps;
import com.google.common.io.Files;

import spry.input.DataFile;
import spry.input.DataRecord;
import spry.input.RecordSaver;
import spry.input.RecordUser;
import spry.reader.stdf.InvalidKeyException;
import spry.reader.stdf.PRR;
import spry.reader.stdf.StdfReader;

/**
 * PRRs of STDF files on disk: read with StdfReader; saved as StdfFixer saves, every record through
 * a RecordSaver into a file beside the original, which is then moved over it.
 * The record index is the 1-based position of the PRR among the records of the file.
 */
public class StdfFileBackend implements StdfEditorBackend {

    @Override
    public List<PrrRecord> loadPrrRecords(Path path) throws IOException {
        List<PrrRecord> records = new ArrayList<>();
        read(path.toFile(), (index, prr) -> records.add(new PrrRecord(index, prr.getPart_id(), prr.getPart_txt())), null);
        return records;
    }

    @Override
    public void savePrrRecords(Path path, List<PrrRecord> records) throws IOException {
        Map<Long, PrrRecord> byIndex = Maps.newHashMap();
        for (PrrRecord record : records) {
            byIndex.put(record.getRecordIndex(), record);
        }
        File inputFile = path.toFile();
        File outputFile = File.createTempFile("mod_", ".stdf", inputFile.getAbsoluteFile().getParentFile());
        try (OutputStream output = new BufferedOutputStream(new FileOutputStream(outputFile))) {
            RecordSaver recordSaver = new RecordSaver(output);
            recordSaver.setSaveAllInfo(true);
            read(inputFile, (index, prr) -> {
                PrrRecord record = byIndex.get(index);
                // a field set to its own value would become present in a PRR that left it off
                if (record != null && !Objects.equals(record.getPartId(), prr.getPart_id())) {
                    prr.setPart_id(record.getPartId());
                }
                if (record != null && !Objects.equals(record.getPartTxt(), prr.getPart_txt())) {
                    prr.setPart_txt(record.getPartTxt());
                }
            }, recordSaver);
        }
        Files.move(outputFile, inputFile);
    }

    private void read(File file, BiConsumer<Long, PRR> prrUser, RecordUser saver) throws IOException {
        StdfReader reader = new StdfReader();
        reader.addRecordUser(new RecordUser() {
            private long index = 0;

            @Override
            public void processRecord(DataRecord record, long offset) {
                index++;
                if (record instanceof PRR) {
                    prrUser.accept(index, (PRR) record);
                }
            }

            @Override
            public void finish() {
            }
        });
        reader.addRecordUser(saver);
        try (InputStream is = new BufferedInputStream(new FileInputStream(file))) {
            reader.readFile(is, new DataFile(file));
        } catch (InvalidKeyException e) {
            throw new IOException(e.getMessage(), e);
        }
    }
}
