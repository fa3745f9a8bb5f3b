package spry.model.equipment;

import com.google.common.collect.ImmutableList;

import java.io.Serializable;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;

import spry.model.DataHolder;

/**
 * One head and site of a tester. Used as the summary group of site summaries, so it is a map key and
 * sorts by head, then site.
 */
public class TesterHeadSite implements Comparable<TesterHeadSite>, DataHolder, Serializable {
	private static final long serialVersionUID = 1L;

	/** Head 255 / site 255: all heads and sites together, as in STDF summary records. */
	public static final TesterHeadSite defaultHeadSite = new TesterHeadSite(255, 255);

	private static final List<String> keyNames = ImmutableList.of("Head", "Site");
	private static final List<String> valueNames = ImmutableList.of("Site Group");

	private final Integer headNumber;
	private final Integer siteNumber;
	private transient TestSiteGroup siteGroup;

	public TesterHeadSite(int head, int site) {
		headNumber = head;
		siteNumber = site;
	}

	public Integer getHeadNumber() {
		return headNumber;
	}

	public Integer getSiteNumber() {
		return siteNumber;
	}

	/**
	 * @return the SDR site group (and its equipment) this site belongs to, or null
	 */
	public TestSiteGroup getSiteGroup() {
		return siteGroup;
	}

	public void setSiteGroup(TestSiteGroup siteGroup) {
		this.siteGroup = siteGroup;
	}

	@Override
	public int compareTo(TesterHeadSite o) {
		if (o == null) {
			return -1;
		}
		int cmp = compare(headNumber, o.headNumber);
		return cmp != 0 ? cmp : compare(siteNumber, o.siteNumber);
	}

	private static int compare(Integer a, Integer b) {
		if (a == null) {
			return b == null ? 0 : 1;
		}
		return b == null ? -1 : a.compareTo(b);
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (!(obj instanceof TesterHeadSite)) {
			return false;
		}
		TesterHeadSite o = (TesterHeadSite) obj;
		return Objects.equals(headNumber, o.headNumber) && Objects.equals(siteNumber, o.siteNumber);
	}

	@Override
	public int hashCode() {
		return Objects.hash(headNumber, siteNumber);
	}

	@Override
	public String toString() {
		return "Head " + headNumber + " Site " + siteNumber;
	}

	// DataHolder: keys head and site, value the site group
	@Override
	public Object getKey(String name) {
		if ("Head".equals(name)) {
			return headNumber;
		}
		if ("Site".equals(name)) {
			return siteNumber;
		}
		return null;
	}

	@Override
	public void setKey(String name, String value) {
		// head and site identify the object and stay fixed
	}

	@Override
	public Iterator<String> getKeyNames() {
		return keyNames.iterator();
	}

	@Override
	public Object getValue(String valueName) {
		return "Site Group".equals(valueName) ? siteGroup : null;
	}

	@Override
	public void setValue(String valueName, String value) {
		// the site group comes from the SDR record
	}

	@Override
	public Iterator<String> getValueNames() {
		return valueNames.iterator();
	}

	@Override
	public DataHolder getParent(String parentName) {
		return null;
	}

	@Override
	public void setParent(String parentName, DataHolder parent) {
		// a head/site has no parent
	}

	@Override
	public Iterator<String> getParentNames() {
		return Collections.emptyIterator();
	}

	@Override
	public Iterable<? extends DataHolder> getSubList(String listName) {
		return Collections.emptyList();
	}

	@Override
	public List<String> getSubListNames() {
		return Collections.emptyList();
	}
}
