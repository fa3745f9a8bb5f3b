/*
 * Holds regular-expression checks keyed by PRR field names, plus the changes inherited from
 * AbstractRule.
 */
package spry.model.rules;

import java.util.LinkedHashMap;
import java.util.Map;

import spry.reader.stdf.PRR;

public class PartRule extends AbstractRule {

	Map<String, String> checks = null;

	public boolean match(PRR prr) {
		if (prr == null) {
			return false;
		}

		return false;
	}

	/**
	 * Example field syntax: "prr.part_flg"
	 */
	public void addCheck(String field, String regex) {
		if (field == null) {
			return;
		}

		field = field.toLowerCase();

		if (checks == null) {
			checks = new LinkedHashMap<String, String>();
		}

		checks.put(field.substring(4), regex);
	}
}
