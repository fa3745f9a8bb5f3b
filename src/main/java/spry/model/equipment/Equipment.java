package spry.model.equipment;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

/**
 * A piece of test equipment (tester node, handler, probe card, load board, ...): its model (type) and its
 * identifier. The tester node also keeps the heads and sites it tests on.
 */
public class Equipment implements Serializable {
	private static final long serialVersionUID = 1L;

	private String model;
	private String identifier;
	private EquipmentType type;
	private final Map<Long, TesterHeadSite> headSites = new LinkedHashMap<>();

	public Equipment() {
	}

	public Equipment(String identifier) {
		this.identifier = identifier;
	}

	/**
	 * @param model      the equipment type or model, e.g. SDR.HAND_TYP
	 * @param identifier the equipment id, e.g. SDR.HAND_ID
	 * @param type       the kind of equipment
	 */
	public static Equipment make(String model, String identifier, EquipmentType type) {
		Equipment e = new Equipment(identifier);
		e.setModel(model);
		e.setType(type);
		return e;
	}

	public String getModel() {
		return model;
	}

	public void setModel(String model) {
		this.model = model;
	}

	public String getIdentifier() {
		return identifier;
	}

	public void setType(EquipmentType type) {
		this.type = type;
	}

	private static long key(int head, int site) {
		return ((long) head << 32) | (site & 0xFFFFFFFFL);
	}

	/**
	 * @return the head/site of this tester, created and remembered when missing and createIfNotExists is set,
	 *         else null when missing
	 */
	public synchronized TesterHeadSite getHeadSite(int head, int site, boolean createIfNotExists) {
		long key = key(head, site);
		TesterHeadSite ths = headSites.get(key);
		if (ths == null && createIfNotExists) {
			ths = new TesterHeadSite(head, site);
			headSites.put(key, ths);
		}
		return ths;
	}

	/**
	 * @return the known head/sites, sorted by head and site
	 */
	public synchronized List<TesterHeadSite> getHeadSites() {
		List<TesterHeadSite> list = new ArrayList<>(headSites.values());
		Collections.sort(list);
		return list;
	}

	/**
	 * @return the head numbers in use, sorted
	 */
	public synchronized Collection<Integer> getHeadValues() {
		TreeSet<Integer> heads = new TreeSet<>();
		for (TesterHeadSite ths : headSites.values()) {
			heads.add(ths.getHeadNumber());
		}
		return heads;
	}

	/**
	 * @return the site numbers in use (over all heads), sorted
	 */
	public synchronized Collection<Integer> getSiteValues() {
		TreeSet<Integer> sites = new TreeSet<>();
		for (TesterHeadSite ths : headSites.values()) {
			sites.add(ths.getSiteNumber());
		}
		return sites;
	}

	@Override
	public String toString() {
		return identifier == null ? "" : identifier;
	}
}
