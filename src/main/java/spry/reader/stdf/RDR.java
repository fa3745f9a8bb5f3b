/*
 * Holds one retest record, a bin count and the bin numbers being retested, read from and written
 * to a ByteBuffer as unsigned shorts. Loading the class registers its type and field list with the
 * shared DataRecordTypeList, along with the rule that rtst_bin is sized by num_bins.
 */
package spry.reader.stdf;

import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.TreeSet;

import spry.input.DataFile;
import spry.input.DataRecord;
import spry.input.DataRecordType;
import spry.input.DataRecordTypeList;
import spry.input.SaveInfo;

public class RDR implements DataRecord {
	private static final long serialVersionUID = 1L;
	private final String recordType = "RDR";  //$NON-NLS-1$
	private int num_bins;
	private int[] rtst_bin;
	
	private Set<Integer> allRetestedBins = null;
	private transient int recordNumber;

	public RDR() {
	}

	public int getNum_bins() {
		return num_bins;
	}
	public void setNum_bins(int newValue) {
		this.num_bins = newValue;
	}
	public int getRtst_bin(int index) {
		// Because && binds before ||, only a negative index or one past both num_bins and the
		// array length throws; with num_bins 3 and a two-element array, index 2 returns 0 and
		// index 3 throws.
		if (index < 0 || index >= num_bins && (rtst_bin == null || index >= rtst_bin.length)) {
			throw new ArrayIndexOutOfBoundsException(index);
		}
		return rtst_bin != null && index < rtst_bin.length ? rtst_bin[index] : 0;
	}
	public int[] getRtst_bin() {
		return rtst_bin;
	}
	public void setRtst_bin(int index, int newValue) {
		// Grows the array to index + 1 and keeps the existing values, so setting index 4 on a null
		// array gives five slots with the first four at 0; num_bins is left unchanged.
		if (rtst_bin == null || index >= rtst_bin.length) {
			rtst_bin = rtst_bin == null ? new int[index + 1] : java.util.Arrays.copyOf(rtst_bin, index + 1);
		}
		this.rtst_bin[index] = newValue;
	}
	public void setRtst_bin(int[] newValue) {
		this.rtst_bin = newValue;
	}
	
	public Set<Integer> getAllRetestedBins() {
		// The set persists across calls and is only ever added to, so it stays sorted and free of
		// duplicates: {5, 2, 5} yields {2, 5}. Bins later dropped from the array remain in it.
		if (allRetestedBins == null) {
			allRetestedBins = new TreeSet<Integer>();
		}
		for (int b : rtst_bin != null ? rtst_bin : new int[0]) {
			allRetestedBins.add(b);
		}
		return allRetestedBins;
	}

	@Override
	public int getRecordNumber() {
		return recordNumber;
	}
	@Override
	public void setRecordNumber(int recordNumber) {
		this.recordNumber = recordNumber;
	}
	@Override
	public void readRecord(ByteBuffer bb) {
		num_bins = FieldReader.readUnsignedShort(bb);
		rtst_bin = FieldReader.readUnsignedShortArray(bb, num_bins);
	}

	@Override
	public void writeRecord(SaveInfo saveInfo, ByteBuffer bb) {
		bb.put((byte)1);
		bb.put((byte)70);
		FieldReader.writeUnsignedShort(bb, num_bins);
		FieldReader.writeUnsignedShortArray(bb, num_bins, rtst_bin);
	}

	@Override
	public String getDescription() {		
		return "Retest Data Record";  //$NON-NLS-1$
	}

	@Override
	public String getRecordType() {
		return recordType;
	}
	
	public int compareTo(DataRecord o) {
		// Since toString always returns "RDR", any two RDRs compare as 0.
		if (o==null) return -1;
		return toString().compareTo(o.toString());
	}
	
	private transient DataFile sourceFile = null;

	@Override
	public DataFile getSourceFile() {
		return sourceFile;
	}

	@Override
	public void setSourceFile(DataFile newSource) {
		this.sourceFile = newSource;
	}
	
	@Override
	public String toString() {
		return "RDR"; //$NON-NLS-1$
	}

	public static void addType() {
		LinkedHashSet<String> atts= new LinkedHashSet<>();
		atts.add("num_bins"); //$NON-NLS-1$
		atts.add("rtst_bin"); //$NON-NLS-1$
		HashMap<String, String> arrayIndexFields = new HashMap<>(4);
		arrayIndexFields.put("rtst_bin", "num_bins"); //$NON-NLS-1$ //$NON-NLS-2$
		DataRecordTypeList.getInstance().addType(new DataRecordType(RDR.class,"RDR", "Retest Data Record", "spry.ui.stdf.CreateRDR", atts, arrayIndexFields)); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
	}

	static {
		RDR.addType();
	} 
}
