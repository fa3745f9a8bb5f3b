package spry.reader.stdf;

import java.nio.ByteBuffer;
import java.util.LinkedHashSet;

import spry.input.DataFile;
import spry.input.DataRecord;
import spry.input.DataRecordType;
import spry.input.DataRecordTypeList;
import spry.input.SaveInfo;

public class ATR implements DataRecord {

	private final String recordType = "ATR";

	private static final long serialVersionUID = 1L;

	private long mod_tim;
	private String cmd_line;
	private transient int recordNumber;

	public long getMod_tim() {
		return mod_tim;
	}

	/**
	 * @param newValue
	 *            The mod_tim value to set.
	 */
	public void setMod_tim(long newValue) {
		this.mod_tim = newValue;
	}

	public String getCmd_line() {
		return cmd_line;
	}

	/**
	 * @param newValue
	 *            The cmd_line value to set.
	 */
	public void setCmd_line(String newValue) {
		this.cmd_line = newValue;
	}
	
	public int getExtendedSites() {
		// Only the text after the 14-character prefix "EXTENDEDSITES " is parsed, so
		// "EXTENDEDSITES 4" gives 4. The result is -1 when the line is null, too short or not a
		// number.
		if (getCmd_line() != null && getCmd_line().contains("EXTENDEDSITES") && getCmd_line().length() > "EXTENDEDSITES ".length()) {
			String countStr = getCmd_line().substring("EXTENDEDSITES ".length());
			try {
				int atrSites = Integer.parseInt(countStr);
				return atrSites;
			} catch (NumberFormatException e) {
				// Not a number: treated as no extended sites
			}
		}
		return -1;
	}
	
	public void setExtendedSites(int value) {
		// This replaces the whole command line, so any earlier text in cmd_line is lost.
		setCmd_line("EXTENDEDSITES " + value);
	}

	public int getRecordNumber() {
		return this.recordNumber;
	}

	public void setRecordNumber(int recordNumber) {
		this.recordNumber = recordNumber;
	}

	/**
	 * Takes the current buffer (which is assumed to be after a header) and
	 * reads out the values into this object.
	 * 
	 * @param buffer
	 *            ByteBuffer
	 * @see spry.input.DataRecord#readRecord(java.nio.ByteBuffer)
	 */
	public void readRecord(ByteBuffer buffer) {
		// Fields are read in the same order writeRecord writes them, mod_tim first and then
		// cmd_line. The two must change together.
		mod_tim = FieldReader.readUnsignedInt(buffer);

		cmd_line = FieldReader.readVariableLengthString(buffer);
	}

	/**
	 * @param saveInfo
	 * @param byteStream
	 */
	@Override
	public void writeRecord(SaveInfo saveInfo, ByteBuffer byteStream) {
		// Record type 0, subtype 20
		byteStream.put((byte) 0);
		byteStream.put((byte) 20);

		FieldReader.writeUnsignedInt(byteStream, mod_tim);
		FieldReader.writeVariableLengthString(byteStream, cmd_line);
	}

	public String getDescription() {
		StringBuffer sb = new StringBuffer("Audit Trail Record");

		if (cmd_line != null && cmd_line.length() > 0) {
			String usePart = cmd_line;
			if (usePart.length() > 40) {
				// The description keeps at most the first 40 characters of the command line.
				usePart = usePart.substring(0, 40);
			}
			sb.append(" ").append(usePart);
		}

		return sb.toString();
	}

	public String getRecordType() {
		return recordType;
	}

	public int compareTo(DataRecord o) {
		if (o == null) {
			return -1;
		}

		// Only cmd_line appears in toString, so records that differ only in mod_tim compare as
		// equal.
		return toString().compareTo(o.toString());
	}

	private transient DataFile sourceFile = null;

	/**
	 * @see spry.input.DataRecord#getSourceFile()
	 */
	public DataFile getSourceFile() {
		return sourceFile;
	}

	/**
	 * @param newSource
	 *            The sourceFile to set.
	 */
	public void setSourceFile(DataFile newSource) {
		this.sourceFile = newSource;
	}

	@Override
	public String toString() {
		StringBuffer value = new StringBuffer();
		value.append(" cmd_line=").append(cmd_line);
		return value.toString();
	}

	// Define static values for the record..
	static {
		// Loading the class registers the ATR type, before any instance exists.
		addType();
	}

	public static void addType() {
		// Some extra attributes on the type.
		LinkedHashSet<String> atts = new LinkedHashSet<String>();
		atts.add("mod_tim");
		atts.add("cmd_line");
		DataRecordTypeList.getInstance().addType(
				new DataRecordType(ATR.class, "ATR", "Audit Trail Record",
						"spry.ui.stdf.CreateATR", atts));
	}
}
