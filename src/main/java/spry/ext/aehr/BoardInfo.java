/*
 * Holds the position and identification of one burn-in board, set one value at a time, and
 * flattens them into a GDR record through GdrBuilder. The four position numbers are always
 * written, while each text value appears only once it has been set.
 */
package spry.ext.aehr;

import spry.reader.stdf.GDR;

/**
 * One burn-in board (&lt;SBdInfo&gt;): position attributes and the board/firmware identification.
 */
public class BoardInfo {
	private int cm;
	private int cmc;
	private int cmpg;
	private int slotNo;
	private String boardType;
	private String serialNumber;
	private String partNumber;
	private String revision;
	private String fwVersion;
	private String fwPartNumber;
	private String fwRev;

	public BoardInfo() {
	}

	public void setCm(int cm) {
		this.cm = cm;
	}

	public void setCmc(int cmc) {
		this.cmc = cmc;
	}

	public void setCmpg(int cmpg) {
		this.cmpg = cmpg;
	}

	public void setSlotNo(int slotNo) {
		this.slotNo = slotNo;
	}

	public void setBoardType(String boardType) {
		this.boardType = boardType;
	}

	public void setSerialNumber(String serialNumber) {
		this.serialNumber = serialNumber;
	}

	public void setPartNumber(String partNumber) {
		this.partNumber = partNumber;
	}

	public void setRevision(String revision) {
		this.revision = revision;
	}

	public void setFwVersion(String fwVersion) {
		this.fwVersion = fwVersion;
	}

	public void setFwPartNumber(String fwPartNumber) {
		this.fwPartNumber = fwPartNumber;
	}

	public void setFwRev(String fwRev) {
		this.fwRev = fwRev;
	}

	/**
	 * @return GDR "BoardInfo", then name/value pairs: CM, CMC, CMPG, SlotNo (I*4) and the texts that were set
	 */
	public GDR getAsGDR() {
		GdrBuilder b = new GdrBuilder("BoardInfo");
		// The four position numbers are written as name/value pairs even when never set, and an
		// unset one is then 0. With the label this gives 9 fields before any texts.
		b.text("CM").integer(cm).text("CMC").integer(cmc).text("CMPG").integer(cmpg).text("SlotNo").integer(slotNo);
		addText(b, "BdType", boardType);
		addText(b, "BdSerialNo", serialNumber);
		addText(b, "BdPartNo", partNumber);
		addText(b, "BdRevision", revision);
		addText(b, "FWVersion", fwVersion);
		addText(b, "FWPartNo", fwPartNumber);
		addText(b, "FWRev", fwRev);
		return b.build();
	}

	/**
	 * Writes the name and the value together or neither. So a board with all seven texts set gives
	 * 9 + 14 = 23 fields, and one with none gives 9.
	 */
	private static void addText(GdrBuilder b, String name, String value) {
		if (value != null) {
			b.text(name).text(value);
		}
	}
}
