/*
 * Decides whether a pair of header records, a MIR and an SDR, meets the configured checks, and on
 * a match applies the configured changes to them. addCheck and addNumberCheck store checks keyed
 * by lowercased field name with the prefix removed. matched tests the MIR first, stores the result
 * in mirMatched and then tests the SDR. matchAndReplace calls matched, then routes each change by
 * its key prefix to propertyBasedChange.
 */
package spry.model.rules;

import java.beans.PropertyDescriptor;
import java.util.LinkedHashMap;
import java.util.Map;

import spry.input.DataRecord;
import spry.reader.stdf.MIR;
import spry.reader.stdf.SDR;

public class HeaderRule extends AbstractRule {

	Map<String, String> mirChecks = null;
	Map<String, String> sdrChecks = null;

	Map<String, Integer> numberChecks = null;

	private boolean silent = false;

	// the SDR is handled after the MIR, without it: whether the last MIR passed this rule's MIR checks
	private transient boolean mirMatched = true;

	/**
	 * Changes are applied only on a match. A change aimed at a null record is skipped, and an
	 * error in one change is logged before the loop moves on to the next.
	 */
	public boolean matchAndReplace(MIR mir, SDR sdr, String supplyType) {
		boolean matched = matched(mir, sdr, supplyType);

		if (matched) {
			if (changes == null) {
				logger.info("Changes was null");
				return true;
			}
			
			for (Map.Entry<String, String> entry : changes.entrySet()) {
				PropertyDescriptor prop = null;
				String field = null;
				String change = entry.getValue();
				try {
					Class<?> cl = null;

					DataRecord record = null;
					// Drops the four-character prefix, so "sdr.hand_id" becomes "hand_id".
					field = entry.getKey().substring(4);
					
					if (entry.getKey().startsWith("mir")) {
						cl = MIR.class;
						record = mir;
					} else if (entry.getKey().startsWith("sdr")) {
						cl = SDR.class;
						record = sdr;
					} else {
						logger.warning("Unknown field " + entry.getKey());
						continue;
					}

					if (record == null) {
						continue;					
					}
					
					propertyBasedChange(record, change, cl, field);
				} catch (Exception e) {
					e.printStackTrace();
					if (prop == null) {
						logger.info(entry.getValue() + " is not a legal value for " + field + ", which may not be a valid property");
					} else {
						logger.info(entry.getValue() + " is not a legal value for " + field + " of type " + prop.getPropertyType());
					}
				} catch (Throwable e) {
					e.printStackTrace();
				}
			}
		}

		return matched;
	}

	public void addCheck(String rawField, String regex) {
		if (rawField == null) {
			return;
		}

		String field = rawField.toLowerCase();

		if (field.startsWith("sdr")) {
			if (sdrChecks == null) {
				sdrChecks = new LinkedHashMap<String, String>();
			}

			// A second regex for the same field replaces the first, since the map key is the
			// stripped, lowercased name.
			sdrChecks.put(field.substring(4), regex);
		} else if (field.startsWith("mir")) {
			if (mirChecks == null) {
				mirChecks = new LinkedHashMap<String, String>();
			}

			mirChecks.put(field.substring(4), regex);
		} else {
			logger.warning("Unknown field " + rawField);
		}
		
	}

	public void addNumberCheck(String field, Integer value) {
		if (numberChecks == null) {
			numberChecks = new LinkedHashMap<String, Integer>();
		}

		// Only a "mir." prefix is removed, and every number check is looked up on the MIR.
		field = field.toLowerCase();

		if (field.startsWith("mir.")) {
			field = field.substring(4);
		}

		numberChecks.put(field, value);
	}

	public boolean matched(MIR mir, SDR sdr, String supplyType) {
		// Resetting to false first means an early return leaves mirMatched false. A later call
		// with only an SDR then fails at once.
		if (mir != null) {
			mirMatched = false;
		} else if (!mirMatched) {
			return false;
		}

		if (numberChecks != null && mir != null) {
			for (Map.Entry<String, Integer> entry : numberChecks.entrySet()) {
				Number n = (Number) mir.getField(entry.getKey());
				// Compared by intValue, so a check for 3 fails when the field is null or 4.
				if (n == null || n.intValue() != entry.getValue().intValue()) {
					return false;
				}
			}
		}
		
		if (mirChecks != null && mir != null) {
			for (Map.Entry<String, String> entry : mirChecks.entrySet()) {
				Object value = mir.getField(entry.getKey());

				if (value == null) {
					return false;
				}
				// matches needs the whole text to match, so "A1" fails against the regex "A".
				if (!value.toString().matches(entry.getValue())) {
					return false;
				}
			}
		}
		mirMatched = true;

		// When sdr is null, the SDR checks are skipped and the rule still matches.
		if (sdrChecks != null && sdr != null) {
			for (Map.Entry<String, String> entry : sdrChecks.entrySet()) {
				Object value = sdr.getField(entry.getKey());

				if (value == null) {
					return false;
				}
				if (!value.toString().matches(entry.getValue())) {
					return false;
				}
			}
		}

		return true;
	}

	public boolean isSilent() {
		return silent;
	}

	public void setSilent(boolean silent) {
		this.silent = silent;
	}
}
