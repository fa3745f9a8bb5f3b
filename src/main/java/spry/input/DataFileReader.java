package spry.input;

import java.io.IOException;
import java.io.InputStream;

import spry.reader.stdf.FAR;
import spry.reader.stdf.InvalidKeyException;
import spry.util.TooManyErrorsException;

/**
 * Reads a data file and hands its records to the registered RecordUsers.
 */
public interface DataFileReader {

	void addRecordUser(RecordUser user);

	void readFile(InputStream is, DataFile file) throws IOException, InvalidKeyException, TooManyErrorsException;

	void abortReading();

	/** Sends the record that starts every STDF file, the FAR (PC byte order, STDF V4), to the user. */
	default void addStdfHeader(RecordUser user) {
		if (user == null) {
			return;
		}
		FAR far = new FAR();
		far.setCpu_type((short) 2);
		far.setStdf_ver((short) 4);
		user.processRecord(far, -1L);
	}
}
