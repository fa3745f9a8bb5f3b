/*
 * Presents a list of child data stores as one record-based store. Lookups by index (data files,
 * records, records by type, part results) walk the children in list order and subtract each
 * child's count until the index falls inside one child. Tests, parts, results and summaries come
 * from a lazily built Combined object that matches the children's tests. Changes to the children
 * or to the list drop that object, so the next call rebuilds it. A listener registered on each
 * record-based child forwards its change notices to this store's own listeners.
 */
package spry.model;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeSet;
import java.util.logging.Logger;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.math3.stat.descriptive.SummaryStatistics;

import com.google.common.collect.Iterators;
import com.google.common.collect.Lists;

import spry.input.DataFile;
import spry.input.DataRecord;
import spry.input.DataRecordType;
import spry.model.bin.BinSummaryHolder;
import spry.model.bin.BinSummaryList;
import spry.model.bin.HardBin;
import spry.model.bin.SoftBin;
import spry.model.equipment.TesterHeadSite;
import spry.model.part.PartInsertion;
import spry.model.part.PartResultHolder;
import spry.model.test.ResultsForTest;
import spry.model.test.TestBinMapping;
import spry.model.test.TestHolder;
import spry.model.test.TestList;
import spry.model.test.TestResult;
import spry.model.test.TestResultHolder;
import spry.stdf.StdfDataStoreMerger;
import spry.util.ErrorStore;

/**
 * Several data stores (one per data file) shown as one. Records are numbered through all stores in
 * turn; tests of the stores that match (number, name, kind) are shown as one test.
 */
public class MultiFileDataStore implements RecordBasedDataStore {
	private static final Logger logger = Logger.getLogger("spry.model");

	private final List<DataStore> dataStores = new ArrayList<>();
	private final Set<DataStoreListener> listeners = new LinkedHashSet<>();
	/**
	 * Identity-based, so each child object gets the forwarding listener once, even when it equals
	 * another store or is observed again.
	 */
	private final Set<DataStore> observedStores = Collections.newSetFromMap(new IdentityHashMap<>());
	/**
	 * Turns any child's change notice into a change of this store, which clears the cache and
	 * notifies this store's listeners.
	 */
	private final DataStoreListener subStoreListener = ds -> dataChanged();

	/**
	 * Null means stale; getCombined rebuilds it on the next access.
	 */
	private transient Combined combined = null;

	public MultiFileDataStore() {
	}

	/**
	 * Add a data store; the stores of another MultiFileDataStore are added one by one.
	 */
	public void addDataStore(DataStore ds) {
		// Skipping this store keeps the list from containing itself, which would make every walk
		// over the children recurse without end.
		if (ds == null || ds == this) {
			return;
		}
		// Nested multi-file stores are flattened, so stores added through this method are never
		// MultiFileDataStore instances.
		if (ds instanceof MultiFileDataStore) {
			for (DataStore sub : ((MultiFileDataStore) ds).getDataStores()) {
				addDataStore(sub);
			}
			return;
		}
		dataStores.add(ds);
		observe(ds);
		// Only the cache is dropped here; unlike dataChanged, no listener is notified.
		combined = null;
	}

	public List<DataStore> getDataStores() {
		return new ArrayList<>(dataStores);
	}

	/**
	 * Merge the stores that hold the same wafer into one store each.
	 */
	public void mergeWafers() {
		// Stores that are not record-based take no part in the merge and are placed after the
		// merged stores.
		List<RecordBasedDataStore> recordStores = new ArrayList<>();
		List<DataStore> others = new ArrayList<>();
		for (DataStore ds : dataStores) {
			if (ds instanceof RecordBasedDataStore) {
				recordStores.add((RecordBasedDataStore) ds);
			} else {
				others.add(ds);
			}
		}
		// With fewer than two record stores there is nothing to merge, and the list and its order
		// stay as they were.
		if (recordStores.size() < 2) {
			return;
		}
		List<DataStore> merged = StdfDataStoreMerger.mergeByWafer(recordStores);
		dataStores.clear();
		dataStores.addAll(merged);
		dataStores.addAll(others);
		// observe skips stores already marked, so only newly made merged stores get the forwarding
		// listener; stores dropped from the list stay marked and keep theirs.
		dataStores.forEach(this::observe);
		dataChanged();
	}

	private void observe(DataStore ds) {
		// Set.add returns false for a store that is already marked, which prevents a second
		// listener registration.
		if (ds instanceof RecordBasedDataStore && observedStores.add(ds)) {
			((RecordBasedDataStore) ds).addListener(subStoreListener);
		}
	}

	private void dataChanged() {
		combined = null;
		// Iterates a copy, so a listener that adds listeners while being notified does not break
		// the loop.
		for (DataStoreListener l : new ArrayList<>(listeners)) {
			l.dataStoreChanged(this);
		}
	}

	private Combined getCombined() {
		if (combined == null) {
			combined = new Combined();
		}
		return combined;
	}

	/**
	 * Built fresh on each call from the current list; every record-based operation below skips
	 * children that are not record-based.
	 */
	private List<RecordBasedDataStore> getRecordStores() {
		return dataStores.stream().filter(ds -> ds instanceof RecordBasedDataStore)
			.map(ds -> (RecordBasedDataStore) ds).collect(Collectors.toList());
	}

	/**
	 * @return the store a record came from (by its source file), or null
	 */
	private RecordBasedDataStore getStoreForRecord(DataRecord record) {
		// Matches the record's source file against every data file of each record store; a record
		// with no source file finds no store.
		DataFile df = record.getSourceFile();
		for (RecordBasedDataStore ds : getRecordStores()) {
			for (int i = 0; i < ds.getDataFileCount(); i++) {
				if (df != null && df.equals(ds.getDataFile(i))) {
					return ds;
				}
			}
		}
		return null;
	}

	/* DataStore */

	@Override
	public Set<String> getAllConditionNames() {
		// The TreeSet sorts the names and removes duplicates found across stores.
		Set<String> names = new TreeSet<>();
		dataStores.forEach(ds -> names.addAll(ds.getAllConditionNames()));
		return names;
	}

	@Override
	public int getDataFileCount() {
		return dataStores.stream().mapToInt(DataStore::getDataFileCount).sum();
	}

	@Override
	public DataFile getDataFile(int index) {
		// Example: with stores holding 2 and 3 files, index 3 passes the first store (3 - 2 = 1)
		// and returns file 1 of the second; index 5 or more returns null.
		int i = index;
		for (DataStore ds : dataStores) {
			if (i < ds.getDataFileCount()) {
				return ds.getDataFile(i);
			}
			i -= ds.getDataFileCount();
		}
		return null;
	}

	@Override
	public List<LotInsertion> getLotInsertions() {
		List<LotInsertion> lots = new ArrayList<>();
		dataStores.forEach(ds -> lots.addAll(ds.getLotInsertions()));
		return lots;
	}

	@Override
	public PartResultHolder getPartResultHolder() {
		return getCombined().partResultHolder;
	}

	@Override
	public TestHolder getTestHolder() {
		return getCombined().testHolder;
	}

	@Override
	public TestResultHolder getTestResultHolder() {
		return getCombined().testResultHolder;
	}

	@Override
	public BinSummaryHolder getBinSummaryHolder() {
		return getCombined().getBinSummaryHolder();
	}

	@Override
	public TestBinMapping getTestBinMapping() {
		return getCombined().getTestBinMapping();
	}

	@Override
	public WaferMapConfiguration getWaferMapConfiguration() {
		// The first store that has a configuration wins; when none has one, a new default
		// configuration is made on each call.
		for (DataStore ds : dataStores) {
			WaferMapConfiguration config = ds.getWaferMapConfiguration();
			if (config != null) {
				return config;
			}
		}
		return new WaferMapConfiguration();
	}

	@Override
	public ErrorStore getErrors() {
		// A new ErrorStore is built on each call from the errors and load errors of all stores, in
		// list order.
		ErrorStore errors = new ErrorStore(logger);
		for (DataStore ds : dataStores) {
			ErrorStore es = ds.getErrors();
			if (es != null) {
				es.getErrors().forEach(errors::addError);
				es.getLoadErrors().forEach(errors::addLoadError);
			}
		}
		return errors;
	}

	@Override
	public boolean isSaveAllowed(StringBuffer errorString) {
		boolean allowed = true;
		for (DataStore ds : dataStores) {
			// &= rather than && so every store is asked and can append its reason to errorString,
			// even after one store has refused.
			allowed &= ds.isSaveAllowed(errorString);
		}
		return allowed;
	}

	/**
	 * Save the store holding the data file; with no data file every store is written in turn.
	 */
	@Override
	public void save(OutputStream output, DataFile df) {
		for (DataStore ds : dataStores) {
			// With no data file, every store writes to the same stream in list order.
			if (df == null) {
				ds.save(output, null);
				continue;
			}
			for (int i = 0; i < ds.getDataFileCount(); i++) {
				if (df.equals(ds.getDataFile(i))) {
					ds.save(output, df);
					// Stops at the first store that holds the file, so the file is written once.
					return;
				}
			}
		}
	}

	/**
	 * Merge another store into the last store of this one.
	 * @return this data store
	 */
	@Override
	public DataStore mergeDataStore(DataStore ds, boolean deleteSuperseded) {
		if (ds == null) {
			return this;
		}
		// An empty multi-file store simply takes the other store as its first child.
		if (dataStores.isEmpty()) {
			addDataStore(ds);
		} else {
			int last = dataStores.size() - 1;
			DataStore merged = dataStores.get(last).mergeDataStore(ds, deleteSuperseded);
			// A child may return itself or a new store; only a new store replaces it, and only
			// that one needs the forwarding listener.
			if (merged != null && merged != dataStores.get(last)) {
				dataStores.set(last, merged);
				observe(merged);
			}
		}
		dataChanged();
		return this;
	}

	@Override
	public void deleteTests(Collection<Test> tests) {
		if (tests == null || tests.isEmpty()) {
			return;
		}
		// Fetched once before the loop, so the test mapping stays fixed even if a store's change
		// notice clears combined during the deletions.
		Combined c = getCombined();
		for (DataStore ds : getDataStores()) {
			List<Test> storeTests = new ArrayList<>();
			for (Test t : tests) {
				// The given tests may be combined tests or store tests; getStoreTest maps either
				// kind to this store's own test, so each store deletes only tests it holds.
				Test st = c.getStoreTest(ds, t);
				if (st != null) {
					storeTests.add(st);
				}
			}
			if (!storeTests.isEmpty()) {
				ds.deleteTests(storeTests);
			}
		}
		dataChanged();
	}

	@Override
	public void recreateSummaries(boolean createSiteSummaries) {
		for (DataStore ds : getDataStores()) {
			ds.recreateSummaries(createSiteSummaries);
		}
		dataChanged();
	}

	@Override
	public boolean isSummariesRecreated() {
		// An empty store reports false, because allMatch on no stores would return true.
		return !dataStores.isEmpty() && dataStores.stream().allMatch(DataStore::isSummariesRecreated);
	}

	/* RecordBasedDataStore */

	@Override
	public void addListener(DataStoreListener listener) {
		listeners.add(listener);
	}

	@Override
	public void clear() {
		// Clears the record-based children, then forgets all children, observation marks and
		// listeners, so a later addDataStore starts from nothing.
		for (RecordBasedDataStore ds : getRecordStores()) {
			ds.clear();
		}
		dataStores.clear();
		observedStores.clear();
		listeners.clear();
		combined = null;
	}

	@Override
	public int getRecordCount() {
		return getRecordStores().stream().mapToInt(RecordBasedDataStore::getRecordCount).sum();
	}

	@Override
	public DataRecord getRecord(int index) {
		// Same walk as getDataFile: with record counts 10 and 5, index 12 becomes record 2 of the
		// second store; an index past the total returns null.
		int i = index;
		for (RecordBasedDataStore ds : getRecordStores()) {
			int count = ds.getRecordCount();
			if (i < count) {
				return ds.getRecord(i);
			}
			i -= count;
		}
		return null;
	}

	@Override
	public Iterator<DataRecord> getRecords() {
		List<Iterator<DataRecord>> iterators = new ArrayList<>();
		getRecordStores().forEach(ds -> iterators.add(ds.getRecords()));
		// Iterators.concat walks each store's records in list order without copying them; the
		// per-store iterators are taken when this method runs.
		return Iterators.concat(iterators.iterator());
	}

	@Override
	public int getTypeCount(byte type) {
		return getRecordStores().stream().mapToInt(ds -> ds.getTypeCount(type)).sum();
	}

	@Override
	public DataRecord getRecordByType(byte type, int row) {
		// Rows count only records of the given type: with 3 and 6 such records in two stores, row
		// 4 becomes row 1 of the second store.
		int r = row;
		for (RecordBasedDataStore ds : getRecordStores()) {
			int count = ds.getTypeCount(type);
			if (r < count) {
				return ds.getRecordByType(type, r);
			}
			r -= count;
		}
		return null;
	}

	/**
	 * Insert a record at a position counted through all stores; at the very end it goes to the last store.
	 */
	@Override
	public void insertRecord(DataRecord dataRecord, int insertAtIndex) {
		List<RecordBasedDataStore> stores = getRecordStores();
		if (stores.isEmpty() || dataRecord == null) {
			return;
		}
		// An index equal to a store's count goes to the start of the next store rather than the
		// end of this one; only an index at or past the total is appended to the last store.
		int i = insertAtIndex;
		for (RecordBasedDataStore ds : stores) {
			int count = ds.getRecordCount();
			if (i < count) {
				ds.insertRecord(dataRecord, i);
				// Only the cache is dropped; listeners hear of the insert only if the child store
				// notifies its own listeners.
				combined = null;
				return;
			}
			i -= count;
		}
		RecordBasedDataStore last = stores.get(stores.size() - 1);
		last.insertRecord(dataRecord, last.getRecordCount());
		combined = null;
	}

	@Override
	public void updateRecord(DataRecord record) {
		RecordBasedDataStore ds = getStoreForRecord(record);
		// A record whose source file belongs to no store is handed to the first record store.
		if (ds == null && !getRecordStores().isEmpty()) {
			ds = getRecordStores().get(0);
		}
		if (ds != null) {
			ds.updateRecord(record);
		}
	}

	@Override
	public int deleteRecords(Collection<DataRecord> primaryDeleteRecords, boolean removeDependents) {
		// Records are grouped per store in first-seen order, so each store gets one deleteRecords
		// call; records without a store are logged, skipped and not counted in the total.
		Map<RecordBasedDataStore, List<DataRecord>> byStore = new LinkedHashMap<>();
		for (DataRecord dr : primaryDeleteRecords) {
			RecordBasedDataStore ds = getStoreForRecord(dr);
			if (ds != null) {
				byStore.computeIfAbsent(ds, k -> new ArrayList<>()).add(dr);
			} else {
				logger.info("No data store found for record " + dr);
			}
		}
		int removed = 0;
		for (Map.Entry<RecordBasedDataStore, List<DataRecord>> e : byStore.entrySet()) {
			removed += e.getKey().deleteRecords(e.getValue(), removeDependents);
		}
		combined = null;
		return removed;
	}

	@Override
	public Collection<String> getAvailableValues(String fieldName, DataRecordType recordType) {
		// Stays null when no store reports values, so a caller can tell "no values known" from an
		// empty set; otherwise the union is returned sorted.
		Collection<String> values = null;
		for (RecordBasedDataStore ds : getRecordStores()) {
			Collection<String> v = ds.getAvailableValues(fieldName, recordType);
			if (v != null) {
				if (values == null) {
					values = new TreeSet<>();
				}
				values.addAll(v);
			}
		}
		return values;
	}

	/* DataHolder */

	@Override
	public Object getKey(String name) {
		// Every key name yields the store's text form, the comma-joined names of its children;
		// setKey, setValue and setParent below ignore their input.
		return toString();
	}

	@Override
	public void setKey(String name, String value) {
	}

	@Override
	public Iterator<String> getKeyNames() {
		return Iterators.singletonIterator("Files");
	}

	@Override
	public Object getValue(String valueName) {
		return null;
	}

	@Override
	public void setValue(String valueName, String value) {
	}

	@Override
	public Iterator<String> getValueNames() {
		return Collections.emptyIterator();
	}

	@Override
	public DataHolder getParent(String parentName) {
		return null;
	}

	@Override
	public void setParent(String parentName, DataHolder parent) {
	}

	@Override
	public Iterator<String> getParentNames() {
		return Collections.emptyIterator();
	}

	@Override
	public Iterable<? extends DataHolder> getSubList(String listName) {
		// A switch on a String throws NullPointerException for a null listName; "Parts" is served
		// here although getSubListNames does not list it.
		switch (listName) {
		case "Data Stores":
			return getDataStores();
		case "Lots":
			return getLotInsertions();
		case "Tests":
			return getTestHolder().getTestList().getTests();
		case "Parts":
			return getPartResultHolder().getParts();
		default:
			return null;
		}
	}

	@Override
	public List<String> getSubListNames() {
		return Lists.newArrayList("Data Stores", "Lots", "Tests");
	}

	@Override
	public int compareTo(DataStore o) {
		if (o == null) {
			return -1;
		}
		if (o == this) {
			return 0;
		}
		// Stores are ordered by their text; equal text falls back to identity hash codes, so
		// distinct stores with the same text usually get a non-zero order.
		int cmp = toString().compareTo(o.toString());
		return cmp != 0 ? cmp : Integer.compare(System.identityHashCode(this), System.identityHashCode(o));
	}

	@Override
	public String toString() {
		// An empty store gives an empty string.
		return dataStores.stream().map(Object::toString).collect(Collectors.joining(", "));
	}

	/**
	 * The views over all stores: tests matched between the stores, parts, results and summaries.
	 */
	private class Combined {
		/**
		 * Combined test list into which each store's tests are merged in store order.
		 */
		final TestList testList = new TestList();
		/** combined test -> the matching test of each store */
		final Map<Test, Map<DataStore, Test>> storeTests = new IdentityHashMap<>();
		/** test of a store -> combined test */
		final Map<Test, Test> combinedTests = new IdentityHashMap<>();
		/**
		 * TestHolder is used here as a functional interface that returns the combined list.
		 */
		final TestHolder testHolder = () -> testList;
		final PartResultHolder partResultHolder = new CombinedPartResultHolder();
		final TestResultHolder testResultHolder = new CombinedTestResultHolder();
		private BinSummaryHolder binSummaryHolder;
		private TestBinMapping testBinMapping;
		private BasicSummaryList<TesterHeadSite> basicSummaryList;

		Combined() {
			for (DataStore ds : dataStores) {
				TestHolder th = ds.getTestHolder();
				// A store without tests adds nothing and gets no mapping, so getStoreTest returns
				// null for it.
				if (th == null || th.getTestList() == null) {
					continue;
				}
				// addTestList returns a map from each combined test to the store's matching test;
				// both directions are recorded, so a test from either side can be resolved.
				Map<Test, Test> matches = testList.addTestList(th.getTestList());
				for (Map.Entry<Test, Test> e : matches.entrySet()) {
					combinedTests.put(e.getValue(), e.getKey());
					storeTests.computeIfAbsent(e.getKey(), k -> new HashMap<>()).put(ds, e.getValue());
				}
			}
		}

		Test getStoreTest(DataStore ds, Test test) {
			// A store test is first mapped to its combined test; a test missing from combinedTests
			// is taken as a combined test already and is then looked up for the store.
			Map<DataStore, Test> byStore = storeTests.get(combinedTests.getOrDefault(test, test));
			return byStore == null ? null : byStore.get(ds);
		}

		Test getCombinedTest(Test storeTest) {
			// A test unknown to the mapping is returned unchanged.
			return combinedTests.getOrDefault(storeTest, storeTest);
		}

		DataStore getStoreOfPart(PartInsertion part) {
			LotInsertion li = part.getInsertion();
			// The part's own lot insertion names its store when that store is one of the children;
			// otherwise the children are searched for the lot insertion, and null means no child
			// holds it.
			if (li != null && li.getDataStore() != null && dataStores.contains(li.getDataStore())) {
				return li.getDataStore();
			}
			for (DataStore ds : dataStores) {
				if (ds.getLotInsertions().contains(li)) {
					return ds;
				}
			}
			return null;
		}

		synchronized BasicSummaryList<TesterHeadSite> getBasicSummaryList() {
			if (basicSummaryList == null) {
				basicSummaryList = new BasicSummaryList<>();
				for (DataStore ds : dataStores) {
					PartResultHolder prh = ds.getPartResultHolder();
					BasicSummaryList<TesterHeadSite> bsl = prh == null ? null : prh.getBasicSummaryList();
					if (bsl == null) {
						continue;
					}
					// Each store's complete summary per test is added with a null group, and each
					// specific summary is added under its group, both keyed by the combined test,
					// so matched tests of different stores add into one summary.
					for (Test storeTest : bsl.getTests()) {
						Test test = getCombinedTest(storeTest);
						addCounts(test, null, bsl.getCompleteSummary(storeTest));
					}
					for (BasicSummary<TesterHeadSite> bs : bsl.getAllSpecificSummaries()) {
						if (bs.getSummaryGroup() != null && bs.getSummaryKey() != null) {
							addCounts(getCombinedTest(bs.getSummaryKey()), bs.getSummaryGroup(), bs);
						}
					}
				}
			}
			return basicSummaryList;
		}

		private void addCounts(Test test, TesterHeadSite group, BasicSummary<TesterHeadSite> bs) {
			if (bs == null) {
				return;
			}
			BasicSummary<TesterHeadSite> sum = basicSummaryList.get(test, group);
			if (sum == null) {
				// The first store that reports a test and group creates an empty summary; later
				// stores add their counts into it.
				sum = new BasicSummary<>(test, group, new SummaryStatistics());
				basicSummaryList.addValue(test, group, sum);
			}
			sum.add(bs);
		}

		synchronized BinSummaryHolder getBinSummaryHolder() {
			if (binSummaryHolder == null) {
				BinSummaryList<TesterHeadSite, HardBin> hard = new BinSummaryList<>();
				BinSummaryList<TesterHeadSite, SoftBin> soft = new BinSummaryList<>();
				Map<Integer, HardBin> hardBins = new HashMap<>();
				Map<Integer, SoftBin> softBins = new HashMap<>();
				for (PartInsertion part : partResultHolder.getParts()) {
					HardBin hb = part.getHardwareBin();
					SoftBin sb = part.getSoftwareBin();
					// Bins are merged by number: the first part seen with a number supplies the
					// bin object, and later parts with that number count into it. A bin without a
					// number is counted as the part's own object.
					if (hb != null && hb.getNumber() != null) {
						hb = hardBins.computeIfAbsent(hb.getNumber(), n -> part.getHardwareBin());
					}
					if (sb != null && sb.getNumber() != null) {
						sb = softBins.computeIfAbsent(sb.getNumber(), n -> part.getSoftwareBin());
					}
					hard.incrementBin(part.getHeadSite(), hb);
					soft.incrementBin(part.getHeadSite(), sb);
					// Superseded parts are counted as normal parts and also as superseded ones.
					if (part.isSuperseded()) {
						hard.incrementSuperseded(part.getHeadSite(), hb);
						soft.incrementSuperseded(part.getHeadSite(), sb);
					}
				}
				binSummaryHolder = new BinSummaryHolder() {
					@Override
					public BinSummaryList<TesterHeadSite, HardBin> getHardBinSummaries() {
						return hard;
					}

					@Override
					public BinSummaryList<TesterHeadSite, SoftBin> getSoftBinSummaries() {
						return soft;
					}
				};
			}
			return binSummaryHolder;
		}

		synchronized TestBinMapping getTestBinMapping() {
			if (testBinMapping == null) {
				testBinMapping = new TestBinMapping();
				for (DataStore ds : dataStores) {
					TestBinMapping tbm = ds.getTestBinMapping();
					TestHolder th = ds.getTestHolder();
					if (tbm == null || th == null || th.getTestList() == null) {
						continue;
					}
					// Each store's candidate bins are re-keyed to the combined test, so a matched
					// test gathers the bins of all stores.
					for (Test storeTest : th.getTestList().getTests()) {
						Set<SoftBin> bins = tbm.getBinCandidates(storeTest);
						if (bins != null) {
							for (SoftBin bin : bins) {
								testBinMapping.addBinToFailedTest(bin, getCombinedTest(storeTest), 254);
							}
						}
					}
				}
				// Runs once, after every store's candidates have been added.
				testBinMapping.mergeBinCandidates();
			}
			return testBinMapping;
		}

		private class CombinedPartResultHolder implements PartResultHolder {

			/**
			 * Builds a fresh stream on each call and skips stores that have no part result holder.
			 */
			private Stream<PartResultHolder> holders() {
				return dataStores.stream().map(DataStore::getPartResultHolder).filter(Objects::nonNull);
			}

			@Override
			public BasicSummaryList<TesterHeadSite> getBasicSummaryList() {
				return Combined.this.getBasicSummaryList();
			}

			@Override
			public int getPartResultCount() {
				return holders().mapToInt(PartResultHolder::getPartResultCount).sum();
			}

			@Override
			public Collection<PartInsertion> getParts() {
				List<PartInsertion> parts = new ArrayList<>();
				holders().forEach(h -> parts.addAll(h.getParts()));
				return parts;
			}

			@Override
			public Stream<PartInsertion> getPartsForWafer(Wafer wafer) {
				return holders().flatMap(h -> h.getPartsForWafer(wafer));
			}

			@Override
			public PartInsertion getResult(int index) {
				// Same walk over holders by part count: with 4 and 6 parts, index 5 is part 1 of
				// the second holder.
				int i = index;
				for (PartResultHolder h : holders().collect(Collectors.toList())) {
					int count = h.getParts().size();
					if (i < count) {
						return h.getResult(i);
					}
					i -= count;
				}
				return null;
			}

			@Override
			public void addResult(TestResult result, TesterHeadSite hs) {
				List<PartResultHolder> list = holders().collect(Collectors.toList());
				if (!list.isEmpty()) {
					// New results and parts go to the last store that has a part result holder.
					list.get(list.size() - 1).addResult(result, hs);
				}
			}

			@Override
			public void addPartInsertion(PartInsertion pi) {
				List<PartResultHolder> list = holders().collect(Collectors.toList());
				if (!list.isEmpty()) {
					list.get(list.size() - 1).addPartInsertion(pi);
				}
			}
		}

		private class CombinedTestResultHolder implements TestResultHolder {

			@Override
			public ResultsForTest<Test, PartInsertion> getAllResultsForTest(Test test) {
				// The test is mapped to its combined test first, so a store test from any child
				// yields the results of all stores.
				Test key = getCombinedTest(test);
				ResultsForTest<Test, PartInsertion> results = new ResultsForTest<>(key);
				for (DataStore ds : dataStores) {
					Test st = getStoreTest(ds, key);
					TestResultHolder trh = ds.getTestResultHolder();
					if (st == null || trh == null) {
						continue;
					}
					ResultsForTest<Test, PartInsertion> storeResults = trh.getAllResultsForTest(st);
					if (storeResults != null) {
						for (TestResult tr : storeResults.getResults()) {
							// Results are filed under the part that each result names.
							results.addResult(tr.getPart(), tr);
						}
					}
				}
				return results;
			}

			@Override
			public TestResult getResultForPart(Test test, PartInsertion part) {
				// Only the store holding the part is asked, using that store's own matching test.
				DataStore ds = getStoreOfPart(part);
				if (ds == null || ds.getTestResultHolder() == null) {
					return null;
				}
				Test st = getStoreTest(ds, test);
				return st == null ? null : ds.getTestResultHolder().getResultForPart(st, part);
			}

			@Override
			public void forgetResultsForTest(Test test) {
				// Each store forgets the results of its own matched test.
				Test key = getCombinedTest(test);
				for (DataStore ds : dataStores) {
					Test st = getStoreTest(ds, key);
					if (st != null && ds.getTestResultHolder() != null) {
						ds.getTestResultHolder().forgetResultsForTest(st);
					}
				}
			}
		}
	}
}
