/*
 * Holds a Part Information Record, which carries only a head number and a site number, each an
 * unsigned byte. readRecord reads both, and writeRecord writes the type header 5, 10 followed by
 * them; the record has no optional fields. It also carries transient links to the tester head-site
 * and to the matching PRR, which are set from outside. The static initializer registers the type
 * on class load.
 */
package spry.reader.stdf;

import java.nio.ByteBuffer;
import java.util.LinkedHashSet;

import spry.input.DataFile;
import spry.input.DataRecord;
import spry.input.DataRecordType;
import spry.input.DataRecordTypeList;
import spry.input.SaveInfo;
import spry.model.equipment.TesterHeadSite;

/**
 * Part Information Record (5, 10): the start of a part on a head and site.
 */
public class PIR implements DataRecord {

	private static final long serialVersionUID = 1L;

	private final String recordType = "PIR";

	private short head_num;
	private short site_num;

	/**
	 * Transient links filled in by other code; they are not read or written with the record bytes.
	 */
	private transient TesterHeadSite headSite;
	private transient PRR matchedPrr;
	private transient int recordNumber;
	private transient DataFile sourceFile;

	public PIR() {
	}

	public short getHead_num() {
		return head_num;
	}

	public void setHead_num(short newValue) {
		head_num = newValue;
	}

	public short getSite_num() {
		return site_num;
	}

	public void setSite_num(short newValue) {
		site_num = newValue;
	}

	public TesterHeadSite getHeadSite() {
		return headSite;
	}

	public void setHeadSite(TesterHeadSite headSite) {
		this.headSite = headSite;
	}

	/** The PRR that ends this part, once it has been read. */
	public PRR getMatchedPrr() {
		return matchedPrr;
	}

	public void setMatchedPrr(PRR prr) {
		this.matchedPrr = prr;
	}

	public int getRecordNumber() {
		return recordNumber;
	}

	public void setRecordNumber(int recordNumber) {
		this.recordNumber = recordNumber;
	}

	public void readRecord(ByteBuffer bb) {
		// Both fields are always read, so no count of fields read is kept.
		head_num = FieldReader.readUnsignedByte(bb);
		site_num = FieldReader.readUnsignedByte(bb);
	}

	public void writeRecord(SaveInfo saveInfo, ByteBuffer bb) {
		bb.put((byte) 5);
		bb.put((byte) 10);
		FieldReader.writeUnsignedByte(bb, head_num);
		FieldReader.writeUnsignedByte(bb, site_num);
	}

	public String getDescription() {
		return "Part Information Record head " + head_num + " site " + site_num;
	}

	public String getRecordType() {
		return recordType;
	}

	public DataFile getSourceFile() {
		return sourceFile;
	}

	public void setSourceFile(DataFile newSource) {
		this.sourceFile = newSource;
	}

	@Override
	public String toString() {
		// Gives, for example, "head_num=1 site_num=2", with no record type prefix.
		return "head_num=" + head_num + " site_num=" + site_num;
	}

	static {
		addType();
	}

	public static void addType() {
		LinkedHashSet<String> atts = new LinkedHashSet<String>();
		atts.add("head_num");
		atts.add("site_num");
		// Registers only head_num and site_num as attributes; the transient links are not listed.
		DataRecordTypeList.getInstance().addType(
				new DataRecordType(PIR.class, "PIR", "Part Information Record",
						"spry.ui.stdf.CreatePIR", atts));
	}
}
