package spry.model.test;

import com.google.common.base.Joiner;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.Maps;
import com.google.common.collect.Multimap;
import com.google.common.collect.Ordering;
import com.google.common.collect.TreeMultimap;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import spry.model.Program;
import spry.model.Test;
import spry.model.util.TestSorter;
import spry.util.ApplicationSettings;
import spry.util.NewOptionsManager;

/**
 * Keeps one set of tests indexed three ways: by number, by name, and by insertion order in
 * indexedTests, where each test's testOrder equals its list index. Only indexedTests and the
 * option flags are serialized; the transient maps are not.
 */
public class TestList {
	static transient Logger logger = Logger.getLogger("spry.model");
    private transient TreeMultimap<Long, Test> tests
            = TreeMultimap.create(Ordering.natural(), ApplicationSettings.getInstance().getCurrentTestSort());
    private transient Multimap<String, Test> testsByName
            = HashMultimap.create();
    private transient List<Test> sortedTestList;
    private ArrayList<Test> indexedTests;
    private boolean allowNumberReuse;
    private boolean allowNameReuse;
    private boolean mergePrograms;

    public TestList() {
        indexedTests = new ArrayList<Test>();
        updateOptions();
        // Keeps the reuse and merge flags in step with later option changes.
        NewOptionsManager.getInstance().addListener((e, v) -> updateOptions());
    }

    private void updateOptions() {
        mergePrograms = NewOptionsManager.getInstance().optionIsTrue(
                "Merge Programs When Loading Multiple Files");
        allowNumberReuse = NewOptionsManager.getInstance().optionIsTrue(
                "Allow Multiple Tests Per Number");
        // Either of the two options allows several tests per number.
        if (!allowNumberReuse) {
            allowNumberReuse = NewOptionsManager.getInstance().optionIsTrue(
                    "Allow Multiple Tests Per Number But Share Limits");
        }
        allowNameReuse = NewOptionsManager.getInstance().optionIsTrue(
                "Allow Multiple Tests Per Name");
    }

    public boolean isHasReusedTestNumbers() {
        // More tests than distinct numbers means at least one number holds several tests.
        return indexedTests.size() > tests.keySet().size();
    }

    public void removeTest(Test test) {
        if (test == null) return;
        // Remove the test from the number map, the name map and the indexed list.
        tests.remove(test.getNumber(), test);
        if (test.getName() != null) {
            testsByName.remove(test.getName(), test);
        }
        // Renumbering keeps testOrder equal to each test's index after the gap closes.
        if (indexedTests.remove(test)) {
            for (int i = 0; i < indexedTests.size(); i++) {
                indexedTests.get(i).setTestOrder(i);
            }
            sortedTestList = null;
        }
    }

    private Multimap<Long, String> flaggedInsertErrors = null;

    public void addTest(Test test) {
        // Only a test of exactly the same class blocks the add; a different subclass with the same
        // number or name is still accepted.
        if (!allowNumberReuse) {
            if(tests.get(test.getNumber()).stream().anyMatch(
                    tf -> tf.getClass() == test.getClass())) return;
        }
        if (!allowNameReuse) {
            if(test.getName() != null && testsByName.get(test.getName()).stream().anyMatch(
                    tf -> tf.getClass() == test.getClass())) return;
        }
        // False when the number already holds a test equal under the sort comparator; that clash
        // is logged once per number and name pair.
        boolean newTest = tests.put(test.getNumber(), test);
        if (newTest) {
        	// Set before adding, so the order equals the new index.
        	test.setTestOrder(indexedTests.size());
        	sortedTestList = null;
        	indexedTests.add(test);
        } else {
            if (flaggedInsertErrors == null) {
                flaggedInsertErrors = HashMultimap.create();
            }
            if (!flaggedInsertErrors.containsEntry(test.getNumber(), test.getName())) {
            	logger.info("+++Could not add " + test.getNumber() + " " + test.getName());
            	flaggedInsertErrors.put(test.getNumber(), test.getName());
            }
        }
        if (test.getName() != null) {
            testsByName.put(test.getName(), test);
        }
    }

    public Test getTestForIndex(int index) {
    	try {
    		return indexedTests.get(index);
    	} catch (ArrayIndexOutOfBoundsException e) {
    		throw e;
    	}
    }

    /**
     * Add a list of new tests to this TestList. Where the new list matches
     * existing tests, retain the existing tests and do not add a duplicate,
     * but make the correspondence clear between the new tests and the
     * existing tests (or the identical test in the new list).
     *
     * @param newList the tests to add
     * @return a Map, mapping the matching tests in this list (keys) to the
     *         tests in the new list (values); added tests map to themselves.
     */
    public Map<Test, Test> addTestList(TestList newList) {
        Map<Test, Test> testToDsTest = Maps.newHashMap();
        if (newList != null && newList.getTests() != null) {
        	List<Test> newTests = newList.getTests();
        	// getTests returns the other list's cached sorted list, so this sorts it in place; new
        	// tests are added, and ordered, in sorter order.
        	newTests.sort(new TestSorter(2));
            for (Test newTest : newTests) {
                Test existing = getTest(newTest.getNumber(), newTest.getName(), newTest.getClass(), newTest.getProgram());
                if (existing == null) {
                    addTest(newTest);
                    testToDsTest.put(newTest, newTest);
                } else if (newTest != existing) {
                    testToDsTest.put(existing, newTest);
                }
            }
        }
        return testToDsTest;
    }

    public Collection<Test> getTestsByName(String name) {
        return testsByName.get(name);
    }

    public Test getUniqueTestByName(String name) {
        Collection<Test> tests = getTestsByName(name);
        // Returns null both when the name is unknown and when several tests share it.
        if (tests.size() == 1) {
            return tests.iterator().next();
        }
        return null;
    }

    /**
     * Get an existing matching test, if there is one, to match a request for a new test based on
     * test number, name, and class. In many cases, names are assumed to be authoritative; we do
     * not compare whether the formula, for instance, for a parametric test--two tests have the same
     * number, name and class, they match.
     * @param number test number
     * @param name test name
     * @param expectedClass required test class, or null for any
     * @param newTestProg program of the new test
     * @return the matching existing test, or null
     */
    public Test getTest(long number, String name, Class<?> expectedClass, Program newTestProg) {
        Collection<Test> foundTests = null;
        // With unique names the name decides; the number is used only when no test has the name
        // and numbers are unique too.
        if (!allowNameReuse && testsByName != null && name != null && !name.isEmpty()) {
            foundTests = testsByName.get(name);
            if (foundTests.isEmpty() && !allowNumberReuse) {
                // Fall back to the tests with this number
                foundTests = tests.get(Long.valueOf(number));
            }
        } else {
            foundTests = tests.get(Long.valueOf(number));
            if (foundTests.size() > 1 && testsByName != null && name != null && !name.isEmpty()) {
                // Several tests share this number; narrow them down by name
                Collection<Test> byName = testsByName.get(name);
                if (byName.isEmpty()) {
                    // Several tests share the number but none has this name, so there is no match.
                    return null;
                }
                Collection<Test> foundByName;
                // Filters whichever collection is smaller. For example, 2 named tests against 10
                // numbered ones filters the 2 by number.
                if (byName.size() < foundTests.size()) {
                    foundByName = byName.stream().filter(t -> t.getNumber() == number).collect(Collectors.toSet());
                } else {
                    foundByName = foundTests.stream().filter(t -> name.equals(t.getName())).collect(Collectors.toSet());
                }
                // If the name narrows to nothing, all tests with the number stay candidates.
                if (!foundByName.isEmpty()) {
                    foundTests = foundByName;
                }
            }
        }
        if (foundTests.isEmpty()) {
            return null;
        }
        // There are matches; be sure they are of the same class
        for (Test test : foundTests) {
            // Subclasses of the expected class also match.
            if (expectedClass != null && !expectedClass.isAssignableFrom(test.getClass())) {
                continue;
            }
            // With unique numbers, a number match is enough.
            if (test.getNumber() == number && !allowNumberReuse) {
                return test;
            } else {
                if (test.getName() == null || name == null || test.getName().isEmpty() || name.isEmpty()
                        || !allowNameReuse) {
                    // Names cannot distinguish the tests, so accept this one
                    return test;
                }
                if (test.getName().equals(name)) {
                    // Same-named tests from different programs stay separate unless programs are
                    // merged or either program is unknown.
                    if (mergePrograms || newTestProg == null || test.getProgram() == null || test.getProgram().equals(newTestProg)) {
                        return test;
                    }
                }
            }
        }
        return null;  // Did not find a match
    }

    public List<Test> getTests() {
        // Built lazily and cleared on add or remove. The cached list itself is returned, so
        // changes callers make to it persist until then.
        if (sortedTestList == null) {
            sortedTestList = new ArrayList<Test>(indexedTests);
            Collections.sort(sortedTestList, new TestSorter(2));
        }
        return sortedTestList;
    }

    @Override
    public String toString() {
        StringBuffer str = new StringBuffer();
        str.append(Joiner.on(" ").skipNulls().join(getTests()));
        return str.toString();
    }



    public void clear() {
    }
    /**
     * Write this TestList to a text file.
     * @param f the file to write
     * @throws IOException
     */
    public void writeToFile(File f) throws IOException {
		try (BufferedWriter writer = new BufferedWriter(new FileWriter(f));) {
			for (Test test : getTests()) {
				// A null name is written as "null", and a name containing ";;" cannot be read back
				// by readFromFile.
				writer.write(String.format("%d;;%s", test.getNumber(), test.getName()));
				writer.newLine();
			}
		}
    }

    /**
     * Read a test list from a file. Each line holds a test number and test name separated by ";;".
     * @param f the file to read
     * @return the test list read from the file
     * @throws IOException
     */
    public static TestList readFromFile(File f) throws IOException {
    	// A new list reads the current options, so the number and name reuse rules apply while
    	// loading.
    	TestList list = new TestList();
    	try (Stream<String> lines = Files.lines(f.toPath())) {
    		lines.forEach((line) -> {
    			line = line.trim();
    			if (line.isEmpty()) return;
    			// Exactly two parts are required; "5;;" splits to one part because trailing empty
    			// strings are dropped, so the line is rejected.
    			String[] parts = line.split(";;");
    			if (parts.length == 2) {
    				try {
    					long num = Long.parseLong(parts[0]);
    					// Every loaded test becomes a ParametricTest, whatever it was when
    					// written.
    					Test test = new spry.model.test.ParametricTest(num, parts[1]);
    					list.addTest(test);
    				} catch (NumberFormatException nfe) {
    					logger.warning(String.format("Error parsing test number from value \"%s\" in file %s line \"%s\"",
    							parts[0], f.getAbsolutePath(), line));
    				}
    			} else {
    				logger.info(String.format("Line \"%s\" is not correctly formatted--it should contain test number and test name, separated by \";;\"", line));
    			}
    		});
    	}
    	return list;
    }
}
