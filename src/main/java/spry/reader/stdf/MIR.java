/*
 * Holds a master information record's 38 fields: two time stamps in seconds, a station number,
 * one-character codes, a burn-in time and a long run of variable-length strings. readRecord walks
 * the field indices through readField until the buffer is used up and keeps the count in
 * fieldsRead. writeRecord writes the type and subtype bytes, then gives that count and writeField
 * to FieldReader.writeFields. Date helpers turn the stored seconds into java.util.Date values, and
 * each getter falls back to the other time stamp when its own is unset. getField hands a field
 * name to StdfRecordTypes, and a static initializer registers the attribute names when the class
 * loads.
 */
package spry.reader.stdf;

import java.nio.ByteBuffer;
import java.util.Date;
import java.util.LinkedHashSet;

import spry.input.DataFile;
import spry.input.DataRecord;
import spry.input.DataRecordType;
import spry.input.DataRecordTypeList;
import spry.input.SaveInfo;

/**
 * Master Information Record (STDF REC_TYP 1, REC_SUB 10).
 */
public class MIR implements DataRecord {

	private static final long serialVersionUID = 1L;

	/**
	 * Constant tag that starts the toString text and is returned by getRecordType.
	 */
	private final String recordType = "MIR";

	/** Number of STDF fields of the record. */
	private static final int FIELDS = 38;

	/**
	 * Seconds, not milliseconds: the date helpers multiply by 1000 to read and divide by 1000 to
	 * store, and 0 is treated as unset.
	 */
	private long setup_t;
	/**
	 * Same seconds encoding as setup_t; 0 makes getStartDateWithoutDefault return null.
	 */
	private long start_t;
	/**
	 * Read as an unsigned byte into a short, so values 0 to 255 stay non-negative.
	 */
	private short stat_num;
	private String mode_cod;
	private String rtst_cod;
	private String prot_cod;
	/**
	 * Unsigned 16-bit value kept in an int so its upper half is not read as negative.
	 */
	private int burn_tim;
	private String cmod_cod;
	private String lot_id;
	private String part_typ;
	private String node_nam;
	private String tstr_typ;
	private String job_nam;
	private String job_rev;
	private String sblot_id;
	private String oper_nam;
	private String exec_typ;
	private String exec_ver;
	private String test_cod;
	private String tst_temp;
	private String user_txt;
	private String aux_file;
	private String pkg_typ;
	private String famly_id;
	private String date_cod;
	private String facil_id;
	private String floor_id;
	private String proc_id;
	private String oper_frq;
	private String spec_nam;
	private String spec_ver;
	private String flow_id;
	private String setup_id;
	private String dsgn_rev;
	private String eng_id;
	private String rom_cod;
	private String serl_num;
	private String supr_nam;

	/** Number of fields present when the record was read; trailing fields past it are left off when empty. */
	private int fieldsRead = FIELDS;
	/**
	 * Transient like sourceFile below, so neither is serialized and after deserialization they are
	 * 0 and null, while fieldsRead is kept.
	 */
	private transient int recordNumber;
	private transient DataFile sourceFile = null;

	/**
	 * A new record keeps fieldsRead at FIELDS, so one built through setters rather than read is
	 * passed to writeFields with the full count of 38.
	 */
	public MIR() {
	}

	public long getSetup_t() {
		return setup_t;
	}

	public void setSetup_t(long newValue) {
		this.setup_t = newValue;
	}

	public long getStart_t() {
		return start_t;
	}

	public void setStart_t(long newValue) {
		this.start_t = newValue;
	}

	public short getStat_num() {
		return stat_num;
	}

	public void setStat_num(short newValue) {
		this.stat_num = newValue;
	}

	public String getMode_cod() {
		return mode_cod;
	}

	public void setMode_cod(String newValue) {
		this.mode_cod = newValue;
	}

	public String getRtst_cod() {
		return rtst_cod;
	}

	public void setRtst_cod(String newValue) {
		this.rtst_cod = newValue;
	}

	public String getProt_cod() {
		return prot_cod;
	}

	public void setProt_cod(String newValue) {
		this.prot_cod = newValue;
	}

	public int getBurn_tim() {
		return burn_tim;
	}

	public void setBurn_tim(int newValue) {
		this.burn_tim = newValue;
	}

	public String getCmod_cod() {
		return cmod_cod;
	}

	public void setCmod_cod(String newValue) {
		this.cmod_cod = newValue;
	}

	public String getLot_id() {
		return lot_id;
	}

	public void setLot_id(String newValue) {
		this.lot_id = newValue;
	}

	public String getPart_typ() {
		return part_typ;
	}

	public void setPart_typ(String newValue) {
		this.part_typ = newValue;
	}

	public String getNode_nam() {
		return node_nam;
	}

	public void setNode_nam(String newValue) {
		this.node_nam = newValue;
	}

	public String getTstr_typ() {
		return tstr_typ;
	}

	public void setTstr_typ(String newValue) {
		this.tstr_typ = newValue;
	}

	public String getJob_nam() {
		return job_nam;
	}

	public void setJob_nam(String newValue) {
		this.job_nam = newValue;
	}

	public String getJob_rev() {
		return job_rev;
	}

	public void setJob_rev(String newValue) {
		this.job_rev = newValue;
	}

	public String getSblot_id() {
		return sblot_id;
	}

	public void setSblot_id(String newValue) {
		this.sblot_id = newValue;
	}

	public String getOper_nam() {
		return oper_nam;
	}

	public void setOper_nam(String newValue) {
		this.oper_nam = newValue;
	}

	public String getExec_typ() {
		return exec_typ;
	}

	public void setExec_typ(String newValue) {
		this.exec_typ = newValue;
	}

	public String getExec_ver() {
		return exec_ver;
	}

	public void setExec_ver(String newValue) {
		this.exec_ver = newValue;
	}

	public String getTest_cod() {
		return test_cod;
	}

	public void setTest_cod(String newValue) {
		this.test_cod = newValue;
	}

	public String getTst_temp() {
		return tst_temp;
	}

	public void setTst_temp(String newValue) {
		this.tst_temp = newValue;
	}

	public String getUser_txt() {
		return user_txt;
	}

	public void setUser_txt(String newValue) {
		this.user_txt = newValue;
	}

	public String getAux_file() {
		return aux_file;
	}

	public void setAux_file(String newValue) {
		this.aux_file = newValue;
	}

	public String getPkg_typ() {
		return pkg_typ;
	}

	public void setPkg_typ(String newValue) {
		this.pkg_typ = newValue;
	}

	public String getFamly_id() {
		return famly_id;
	}

	public void setFamly_id(String newValue) {
		this.famly_id = newValue;
	}

	public String getDate_cod() {
		return date_cod;
	}

	public void setDate_cod(String newValue) {
		this.date_cod = newValue;
	}

	public String getFacil_id() {
		return facil_id;
	}

	public void setFacil_id(String newValue) {
		this.facil_id = newValue;
	}

	public String getFloor_id() {
		return floor_id;
	}

	public void setFloor_id(String newValue) {
		this.floor_id = newValue;
	}

	public String getProc_id() {
		return proc_id;
	}

	public void setProc_id(String newValue) {
		this.proc_id = newValue;
	}

	public String getOper_frq() {
		return oper_frq;
	}

	public void setOper_frq(String newValue) {
		this.oper_frq = newValue;
	}

	public String getSpec_nam() {
		return spec_nam;
	}

	public void setSpec_nam(String newValue) {
		this.spec_nam = newValue;
	}

	public String getSpec_ver() {
		return spec_ver;
	}

	public void setSpec_ver(String newValue) {
		this.spec_ver = newValue;
	}

	public String getFlow_id() {
		return flow_id;
	}

	public void setFlow_id(String newValue) {
		this.flow_id = newValue;
	}

	public String getSetup_id() {
		return setup_id;
	}

	public void setSetup_id(String newValue) {
		this.setup_id = newValue;
	}

	public String getDsgn_rev() {
		return dsgn_rev;
	}

	public void setDsgn_rev(String newValue) {
		this.dsgn_rev = newValue;
	}

	public String getEng_id() {
		return eng_id;
	}

	public void setEng_id(String newValue) {
		this.eng_id = newValue;
	}

	public String getRom_cod() {
		return rom_cod;
	}

	public void setRom_cod(String newValue) {
		this.rom_cod = newValue;
	}

	public String getSerl_num() {
		return serl_num;
	}

	public void setSerl_num(String newValue) {
		this.serl_num = newValue;
	}

	public String getSupr_nam() {
		return supr_nam;
	}

	public void setSupr_nam(String newValue) {
		this.supr_nam = newValue;
	}

	/** The value of the field named in lower case (e.g. "job_nam"), or null if there is none. */
	public Object getField(String fieldName) {
		// The lookup is done by StdfRecordTypes from this object and the name; this class has no
		// switch over names of its own.
		return StdfRecordTypes.getField(this, fieldName);
	}

	/** START_T as a date; the setup date when it is not set, else the epoch. */
	public Date getStartDate() {
		// Falls back to the setup time when START_T is 0; e.g. start_t 0 and setup_t 500 give a
		// Date of 500000 ms.
		Date d = getStartDateWithoutDefault();
		if (d == null) {
			d = getSetupDateWithoutDefault();
		}
		// With both time stamps 0 the result is the epoch, never null, so callers need no null
		// check.
		return d == null ? new Date(0) : d;
	}

	/** START_T as a date, null when it is not set (0). */
	public Date getStartDateWithoutDefault() {
		// The multiply is done in long arithmetic, so a large unsigned 32-bit second count does
		// not overflow; start_t 1000 becomes 1000000 ms.
		return start_t == 0 ? null : new Date(start_t * 1000L);
	}

	public void setStartDate(Date date) {
		// Integer division drops the milliseconds: a Date at 1500999 ms stores 1500 and reads back
		// as 1500000 ms. Null stores 0, which the getters treat as unset.
		start_t = date == null ? 0 : date.getTime() / 1000L;
	}

	/** SETUP_T as a date; the start date when it is not set, else the epoch. */
	public Date getSetupDate() {
		// Mirror of getStartDate with the roles swapped: setup time first, then start time, then
		// the epoch.
		Date d = getSetupDateWithoutDefault();
		if (d == null) {
			d = getStartDateWithoutDefault();
		}
		return d == null ? new Date(0) : d;
	}

	/** SETUP_T as a date, null when it is not set (0). */
	public Date getSetupDateWithoutDefault() {
		// Returns a new Date on each call, so changing the returned object does not change
		// setup_t.
		return setup_t == 0 ? null : new Date(setup_t * 1000L);
	}

	public void setSetupDate(Date date) {
		// Same truncation to whole seconds as setStartDate; null stores 0.
		setup_t = date == null ? 0 : date.getTime() / 1000L;
	}

	@Override
	public int getRecordNumber() {
		return recordNumber;
	}

	@Override
	public void setRecordNumber(int recordNumber) {
		this.recordNumber = recordNumber;
	}

	/**
	 * Reads the fields present; a record may end before its optional trailing
	 * fields, which then read as 0 or null.
	 */
	@Override
	public void readRecord(ByteBuffer bb) {
		// Reset so the count covers only this buffer; fields past the last one read keep the
		// values they held before the call.
		fieldsRead = 0;
		// hasRemaining is checked before each field, so a record ending early stops cleanly at a
		// field boundary; e.g. a buffer holding only the two time stamps leaves fieldsRead = 2.
		while (fieldsRead < FIELDS && bb.hasRemaining()) {
			readField(fieldsRead, bb);
			fieldsRead++;
		}
	}

	private void readField(int index, ByteBuffer bb) {
		switch (index) {
		case 0:
			// Unsigned 32-bit value kept in a long so it stays non-negative; the date helpers
			// treat it as seconds.
			setup_t = FieldReader.readUnsignedInt(bb);
			break;
		case 1:
			start_t = FieldReader.readUnsignedInt(bb);
			break;
		case 2:
			stat_num = FieldReader.readUnsignedByte(bb);
			break;
		case 3:
			// Single-character codes (mode, retest, protection, command mode) are read as strings
			// of fixed length 1 rather than as chars.
			mode_cod = FieldReader.readFixedLengthString(bb, 1);
			break;
		case 4:
			rtst_cod = FieldReader.readFixedLengthString(bb, 1);
			break;
		case 5:
			prot_cod = FieldReader.readFixedLengthString(bb, 1);
			break;
		case 6:
			// Unsigned 16-bit value read into an int.
			burn_tim = FieldReader.readUnsignedShort(bb);
			break;
		case 7:
			cmod_cod = FieldReader.readFixedLengthString(bb, 1);
			break;
		case 8:
			// From index 8 to the last index, 37, every field is a variable-length string, so
			// adding a field means extending this switch, writeField, toString, addType and FIELDS
			// together.
			lot_id = FieldReader.readVariableLengthString(bb);
			break;
		case 9:
			part_typ = FieldReader.readVariableLengthString(bb);
			break;
		case 10:
			node_nam = FieldReader.readVariableLengthString(bb);
			break;
		case 11:
			tstr_typ = FieldReader.readVariableLengthString(bb);
			break;
		case 12:
			job_nam = FieldReader.readVariableLengthString(bb);
			break;
		case 13:
			job_rev = FieldReader.readVariableLengthString(bb);
			break;
		case 14:
			sblot_id = FieldReader.readVariableLengthString(bb);
			break;
		case 15:
			oper_nam = FieldReader.readVariableLengthString(bb);
			break;
		case 16:
			exec_typ = FieldReader.readVariableLengthString(bb);
			break;
		case 17:
			exec_ver = FieldReader.readVariableLengthString(bb);
			break;
		case 18:
			test_cod = FieldReader.readVariableLengthString(bb);
			break;
		case 19:
			tst_temp = FieldReader.readVariableLengthString(bb);
			break;
		case 20:
			user_txt = FieldReader.readVariableLengthString(bb);
			break;
		case 21:
			aux_file = FieldReader.readVariableLengthString(bb);
			break;
		case 22:
			pkg_typ = FieldReader.readVariableLengthString(bb);
			break;
		case 23:
			famly_id = FieldReader.readVariableLengthString(bb);
			break;
		case 24:
			date_cod = FieldReader.readVariableLengthString(bb);
			break;
		case 25:
			facil_id = FieldReader.readVariableLengthString(bb);
			break;
		case 26:
			floor_id = FieldReader.readVariableLengthString(bb);
			break;
		case 27:
			proc_id = FieldReader.readVariableLengthString(bb);
			break;
		case 28:
			oper_frq = FieldReader.readVariableLengthString(bb);
			break;
		case 29:
			spec_nam = FieldReader.readVariableLengthString(bb);
			break;
		case 30:
			spec_ver = FieldReader.readVariableLengthString(bb);
			break;
		case 31:
			flow_id = FieldReader.readVariableLengthString(bb);
			break;
		case 32:
			setup_id = FieldReader.readVariableLengthString(bb);
			break;
		case 33:
			dsgn_rev = FieldReader.readVariableLengthString(bb);
			break;
		case 34:
			eng_id = FieldReader.readVariableLengthString(bb);
			break;
		case 35:
			rom_cod = FieldReader.readVariableLengthString(bb);
			break;
		case 36:
			serl_num = FieldReader.readVariableLengthString(bb);
			break;
		case 37:
			supr_nam = FieldReader.readVariableLengthString(bb);
			break;
		// Indices at or past FIELDS are never passed in by readRecord, so this branch reads
		// nothing.
		default:
			break;
		}
	}

	@Override
	public void writeRecord(SaveInfo saveInfo, ByteBuffer bb) {
		// Record type 1, subtype 10
		bb.put((byte) 1);
		bb.put((byte) 10);
		// fieldsRead from the last readRecord decides how many fields writeFields is told were
		// present, keeping a short record short when written back.
		FieldReader.writeFields(bb, FIELDS, fieldsRead, this::writeField);
	}

	private void writeField(ByteBuffer bb, int index) {
		switch (index) {
		case 0:
			// Each write mirrors the matching read case in type and index; changing one side alone
			// would make a written record unreadable by readRecord.
			FieldReader.writeUnsignedInt(bb, setup_t);
			break;
		case 1:
			FieldReader.writeUnsignedInt(bb, start_t);
			break;
		case 2:
			FieldReader.writeUnsignedByte(bb, stat_num);
			break;
		case 3:
			// Written with fixed length 1, matching the read side for the same index.
			FieldReader.writeFixedLengthString(bb, mode_cod, 1);
			break;
		case 4:
			FieldReader.writeFixedLengthString(bb, rtst_cod, 1);
			break;
		case 5:
			FieldReader.writeFixedLengthString(bb, prot_cod, 1);
			break;
		case 6:
			// Written as unsigned 16 bits from the int field.
			FieldReader.writeUnsignedShort(bb, burn_tim);
			break;
		case 7:
			FieldReader.writeFixedLengthString(bb, cmod_cod, 1);
			break;
		case 8:
			// Variable-length strings from here on, in the same order as readField so the indices
			// line up.
			FieldReader.writeVariableLengthString(bb, lot_id);
			break;
		case 9:
			FieldReader.writeVariableLengthString(bb, part_typ);
			break;
		case 10:
			FieldReader.writeVariableLengthString(bb, node_nam);
			break;
		case 11:
			FieldReader.writeVariableLengthString(bb, tstr_typ);
			break;
		case 12:
			FieldReader.writeVariableLengthString(bb, job_nam);
			break;
		case 13:
			FieldReader.writeVariableLengthString(bb, job_rev);
			break;
		case 14:
			FieldReader.writeVariableLengthString(bb, sblot_id);
			break;
		case 15:
			FieldReader.writeVariableLengthString(bb, oper_nam);
			break;
		case 16:
			FieldReader.writeVariableLengthString(bb, exec_typ);
			break;
		case 17:
			FieldReader.writeVariableLengthString(bb, exec_ver);
			break;
		case 18:
			FieldReader.writeVariableLengthString(bb, test_cod);
			break;
		case 19:
			FieldReader.writeVariableLengthString(bb, tst_temp);
			break;
		case 20:
			FieldReader.writeVariableLengthString(bb, user_txt);
			break;
		case 21:
			FieldReader.writeVariableLengthString(bb, aux_file);
			break;
		case 22:
			FieldReader.writeVariableLengthString(bb, pkg_typ);
			break;
		case 23:
			FieldReader.writeVariableLengthString(bb, famly_id);
			break;
		case 24:
			FieldReader.writeVariableLengthString(bb, date_cod);
			break;
		case 25:
			FieldReader.writeVariableLengthString(bb, facil_id);
			break;
		case 26:
			FieldReader.writeVariableLengthString(bb, floor_id);
			break;
		case 27:
			FieldReader.writeVariableLengthString(bb, proc_id);
			break;
		case 28:
			FieldReader.writeVariableLengthString(bb, oper_frq);
			break;
		case 29:
			FieldReader.writeVariableLengthString(bb, spec_nam);
			break;
		case 30:
			FieldReader.writeVariableLengthString(bb, spec_ver);
			break;
		case 31:
			FieldReader.writeVariableLengthString(bb, flow_id);
			break;
		case 32:
			FieldReader.writeVariableLengthString(bb, setup_id);
			break;
		case 33:
			FieldReader.writeVariableLengthString(bb, dsgn_rev);
			break;
		case 34:
			FieldReader.writeVariableLengthString(bb, eng_id);
			break;
		case 35:
			FieldReader.writeVariableLengthString(bb, rom_cod);
			break;
		case 36:
			FieldReader.writeVariableLengthString(bb, serl_num);
			break;
		case 37:
			FieldReader.writeVariableLengthString(bb, supr_nam);
			break;
		default:
			break;
		}
	}

	@Override
	public String getDescription() {
		// With lot_id "L1" this gives "Master Information Record L1"; a null lot_id drops the
		// suffix.
		return "Master Information Record" + (lot_id == null ? "" : " " + lot_id);
	}

	@Override
	public String getRecordType() {
		return recordType;
	}

	/**
	 * Orders by toString text, so records of different types sort by their tags first and numbers
	 * compare as characters; a null argument gives -1, placing this record first.
	 */
	public int compareTo(DataRecord o) {
		if (o == null) {
			return -1;
		}
		return toString().compareTo(o.toString());
	}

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
		// Lists all 38 fields in read order, with null strings shown as "null"; compareTo depends
		// on this text, so changing it changes sort order.
		StringBuilder value = new StringBuilder(recordType);
		value.append(" setup_t=").append(setup_t);
		value.append(" start_t=").append(start_t);
		value.append(" stat_num=").append(stat_num);
		value.append(" mode_cod=").append(mode_cod);
		value.append(" rtst_cod=").append(rtst_cod);
		value.append(" prot_cod=").append(prot_cod);
		value.append(" burn_tim=").append(burn_tim);
		value.append(" cmod_cod=").append(cmod_cod);
		value.append(" lot_id=").append(lot_id);
		value.append(" part_typ=").append(part_typ);
		value.append(" node_nam=").append(node_nam);
		value.append(" tstr_typ=").append(tstr_typ);
		value.append(" job_nam=").append(job_nam);
		value.append(" job_rev=").append(job_rev);
		value.append(" sblot_id=").append(sblot_id);
		value.append(" oper_nam=").append(oper_nam);
		value.append(" exec_typ=").append(exec_typ);
		value.append(" exec_ver=").append(exec_ver);
		value.append(" test_cod=").append(test_cod);
		value.append(" tst_temp=").append(tst_temp);
		value.append(" user_txt=").append(user_txt);
		value.append(" aux_file=").append(aux_file);
		value.append(" pkg_typ=").append(pkg_typ);
		value.append(" famly_id=").append(famly_id);
		value.append(" date_cod=").append(date_cod);
		value.append(" facil_id=").append(facil_id);
		value.append(" floor_id=").append(floor_id);
		value.append(" proc_id=").append(proc_id);
		value.append(" oper_frq=").append(oper_frq);
		value.append(" spec_nam=").append(spec_nam);
		value.append(" spec_ver=").append(spec_ver);
		value.append(" flow_id=").append(flow_id);
		value.append(" setup_id=").append(setup_id);
		value.append(" dsgn_rev=").append(dsgn_rev);
		value.append(" eng_id=").append(eng_id);
		value.append(" rom_cod=").append(rom_cod);
		value.append(" serl_num=").append(serl_num);
		value.append(" supr_nam=").append(supr_nam);
		return value.toString();
	}

	/**
	 * The attribute names match the field names and are added in read order; LinkedHashSet keeps
	 * that order for whoever iterates the registered type.
	 */
	public static void addType() {
		LinkedHashSet<String> atts = new LinkedHashSet<>();
		atts.add("setup_t");
		atts.add("start_t");
		atts.add("stat_num");
		atts.add("mode_cod");
		atts.add("rtst_cod");
		atts.add("prot_cod");
		atts.add("burn_tim");
		atts.add("cmod_cod");
		atts.add("lot_id");
		atts.add("part_typ");
		atts.add("node_nam");
		atts.add("tstr_typ");
		atts.add("job_nam");
		atts.add("job_rev");
		atts.add("sblot_id");
		atts.add("oper_nam");
		atts.add("exec_typ");
		atts.add("exec_ver");
		atts.add("test_cod");
		atts.add("tst_temp");
		atts.add("user_txt");
		atts.add("aux_file");
		atts.add("pkg_typ");
		atts.add("famly_id");
		atts.add("date_cod");
		atts.add("facil_id");
		atts.add("floor_id");
		atts.add("proc_id");
		atts.add("oper_frq");
		atts.add("spec_nam");
		atts.add("spec_ver");
		atts.add("flow_id");
		atts.add("setup_id");
		atts.add("dsgn_rev");
		atts.add("eng_id");
		atts.add("rom_cod");
		atts.add("serl_num");
		atts.add("supr_nam");
		// Registers with the shared DataRecordTypeList the class, tag, display name, a UI class
		// name given as a string and the attribute set.
		DataRecordTypeList.getInstance().addType(new DataRecordType(MIR.class, "MIR", "Master Information Record", "spry.ui.stdf.CreateMIR", atts));
	}

	static {
		// addType runs when the class is loaded, so MIR appears in the type list only after the
		// class has been loaded.
		addType();
	}
}
