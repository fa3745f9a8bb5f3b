package spry.ext.aehr;

import java.util.ArrayList;
import java.util.List;

import spry.reader.stdf.GDR;

/**
 * Collects typed GDR fields (STDF V*n codes: 6 = I*4, 7 = R*4, 8 = R*8, 10 = C*n) and builds the record.
 */
class GdrBuilder {
	private final List<Integer> types = new ArrayList<>();
	private final List<Object> values = new ArrayList<>();

	GdrBuilder(String label) {
		text(label);
	}

	GdrBuilder text(String value) {
		types.add(10);
		values.add(value == null ? "" : value);
		return this;
	}

	GdrBuilder integer(int value) {
		types.add(6);
		values.add(Integer.valueOf(value));
		return this;
	}

	/** A number written as I*4 or R*4 when it parses, else as text. */
	GdrBuilder number(String value) {
		try {
			return integer(Integer.parseInt(value.trim()));
		} catch (NumberFormatException | NullPointerException e) {
			// not a whole number
		}
		try {
			float f = Float.parseFloat(value.trim());
			types.add(7);
			values.add(Float.valueOf(f));
			return this;
		} catch (NumberFormatException | NullPointerException e) {
			return text(value);
		}
	}

	/** name (text) followed by its value, numeric when it parses; nothing when value is null. */
	GdrBuilder pair(String name, String value) {
		if (value != null) {
			text(name);
			number(value);
		}
		return this;
	}

	GDR build() {
		GDR gdr = new GDR();
		int[] t = new int[types.size()];
		for (int i = 0; i < t.length; i++) {
			t[i] = types.get(i);
		}
		gdr.setValueTypes(t);
		gdr.setValues(values.toArray());
		return gdr;
	}
}
