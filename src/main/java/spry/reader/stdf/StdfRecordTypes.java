package spry.reader.stdf;

import java.beans.PropertyDescriptor;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import spry.input.DataRecord;
import spry.stdf.FTRResult;
import spry.stdf.MPRResult;
import spry.stdf.PTRResult;

/**
 * The STDF V4 record types: the internal one-byte id of each record class (in
 * the order of the STDF V4-2007 specification, FAR last), and the record class
 * of each REC_TYP/REC_SUB pair. Id 0 stands for any record that is not an STDF
 * record. The compact result classes share the ids of PTR, MPR and FTR.
 */
public class StdfRecordTypes {
	private static final Logger logger = Logger.getLogger("spry.reader.stdf");

	/** Number of ids, 0 included. */
	public static final int TYPE_COUNT = 33;

	private static final Class<?>[] classes = new Class<?>[TYPE_COUNT];
	private static final Map<Class<?>, Byte> ids = new HashMap<>();
	private static final Map<Integer, Byte> idsByTypeAndSub = new HashMap<>();

	static {
		register(1, ATR.class, 0, 20);
		register(2, VUR.class, 0, 30);
		register(3, MIR.class, 1, 10);
		register(4, MRR.class, 1, 20);
		register(5, PCR.class, 1, 30);
		register(6, HBR.class, 1, 40);
		register(7, SBR.class, 1, 50);
		register(8, PMR.class, 1, 60);
		register(9, PGR.class, 1, 62);
		register(10, PLR.class, 1, 63);
		register(11, RDR.class, 1, 70);
		register(12, SDR.class, 1, 80);
		register(13, PSR.class, 1, 90);
		// 14 NMR, 15 CNR, 16 SSR, 17 CDR: V4-2007 records without a class
		register(18, WIR.class, 2, 10);
		register(19, WRR.class, 2, 20);
		register(20, WCR.class, 2, 30);
		register(21, PIR.class, 5, 10);
		register(22, PRR.class, 5, 20);
		register(23, TSR.class, 10, 30);
		register(24, PTR.class, 15, 10);
		register(25, MPR.class, 15, 15);
		register(26, FTR.class, 15, 20);
		register(27, STR.class, 15, 30);
		register(28, BPS.class, 20, 10);
		register(29, EPS.class, 20, 20);
		register(30, GDR.class, 50, 10);
		register(31, DTR.class, 50, 30);
		register(32, FAR.class, 0, 10);
		ids.put(PTRResult.class, (byte) 24);
		ids.put(MPRResult.class, (byte) 25);
		ids.put(FTRResult.class, (byte) 26);
	}

	private static void register(int id, Class<?> c, int recTyp, int recSub) {
		classes[id] = c;
		ids.put(c, (byte) id);
		idsByTypeAndSub.put(key(recTyp, recSub), (byte) id);
	}

	private static int key(int recTyp, int recSub) {
		return (recTyp & 0xFF) << 8 | (recSub & 0xFF);
	}

	private StdfRecordTypes() {
	}

	/** The id of the record class (also of a subclass of a record class); 0 if it is none. */
	public static byte getIdForClass(Class<?> c) {
		for (Class<?> k = c; k != null; k = k.getSuperclass()) {
			Byte id = ids.get(k);
			if (id != null) {
				return id;
			}
		}
		return 0;
	}

	/** The record class of the id, or null. */
	public static Class<?> getTypeClass(byte id) {
		if (id <= 0 || id >= TYPE_COUNT) {
			return null;
		}
		return classes[id];
	}

	/** The record class of REC_TYP/REC_SUB, or null for an unknown record. */
	public static Class<?> getTypeClass(short recTyp, short recSub) {
		return getTypeClass(getId(recTyp, recSub));
	}

	/** The id of REC_TYP/REC_SUB, or 0 for an unknown record. */
	public static byte getId(short recTyp, short recSub) {
		Byte id = idsByTypeAndSub.get(key(recTyp, recSub));
		return id == null ? 0 : id;
	}

	/**
	 * The value of a field of the MIR or the MRR. The field is named
	 * "MIR.SBLOT_ID" or "MRR.disp_cod"; without a record name the MIR is
	 * tried first, then the MRR. Null if the field or the record is missing.
	 */
	public static Object getFieldValue(String field, MIR mir, MRR mrr) {
		if (field == null) {
			return null;
		}
		String name = field.trim();
		int dot = name.indexOf('.');
		if (dot >= 0) {
			String rec = name.substring(0, dot).toUpperCase();
			name = name.substring(dot + 1);
			if (rec.equals("MIR")) {
				return getField(mir, name);
			} else if (rec.equals("MRR")) {
				return getField(mrr, name);
			}
			return null;
		}
		Object value = getField(mir, name);
		return value != null ? value : getField(mrr, name);
	}

	/** The value of the bean property of the record named after an STDF field (any case), or null. */
	public static Object getField(DataRecord record, String name) {
		if (record == null || name == null || name.isEmpty()) {
			return null;
		}
		try {
			PropertyDescriptor p = new PropertyDescriptor(name.toLowerCase(), record.getClass(),
					"get" + Character.toUpperCase(name.charAt(0)) + name.substring(1).toLowerCase(), null);
			return p.getReadMethod().invoke(record);
		} catch (Exception e) {
			logger.log(Level.FINE, "No field " + name + " in " + record.getRecordType(), e);
			return null;
		}
	}
}
