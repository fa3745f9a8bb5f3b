/*
 * Identifies a test program by name and revision, with null turned into empty text, so equality,
 * hashing, ordering and printing all rest on those two strings; the test and bin lists are made on
 * first use.
 */
package spry.model;

import java.io.Serializable;
import java.util.Objects;

import spry.model.bin.ProgramBinList;
import spry.model.test.TestHolder;
import spry.model.test.TestList;

/**
 * A test program (STDF MIR JOB_NAM / JOB_REV) with its tests and bin definitions.
 */
public class Program implements TestHolder, Comparable<Program>, Serializable {
	private static final long serialVersionUID = 1L;

	private final String name;
	private final String revision;
	/**
	 * Being transient, it is null after deserialization, so getTestList then gives a fresh empty
	 * list.
	 */
	private transient TestList testList;
	private ProgramBinList binList;

	public Program(String name, String revision) {
		this.name = name == null ? "" : name;
		this.revision = revision == null ? "" : revision;
	}

	/**
	 * @return a new program with the given name and revision
	 */
	public static Program getProgram(String name, String revision) {
		// Each call makes a new object, but two calls with the same name and revision give equal
		// programs.
		return new Program(name, revision);
	}

	public String getName() {
		return name;
	}

	public String getRevision() {
		return revision;
	}

	@Override
	public TestList getTestList() {
		if (testList == null) {
			testList = new TestList();
		}
		return testList;
	}

	public void setTestList(TestList testList) {
		this.testList = testList;
	}

	public ProgramBinList getBinList() {
		if (binList == null) {
			binList = new ProgramBinList();
		}
		return binList;
	}

	@Override
	public int compareTo(Program o) {
		// Name decides first, then revision: "A"/"2" sorts before "B"/"1", and "A"/"1" before
		// "A"/"2".
		int cmp = name.compareTo(o.name);
		return cmp != 0 ? cmp : revision.compareTo(o.revision);
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof Program)) {
			return false;
		}
		Program other = (Program) obj;
		return name.equals(other.name) && revision.equals(other.revision);
	}

	@Override
	public int hashCode() {
		return Objects.hash(name, revision);
	}

	@Override
	public String toString() {
		return revision.isEmpty() ? name : name + " " + revision;
	}
}
