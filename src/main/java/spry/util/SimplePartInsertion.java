package spry.util;

import java.util.LinkedHashMap;
import java.util.Map;

import spry.model.Test;
import spry.model.part.AbstractPartInsertion;
import spry.model.test.TestResult;

/**
 * A part built in memory by the STDF creators (generator, CSV import): it holds its own
 * id, X/Y, pass/fail flags and its results by test until they are written out.
 */
public class SimplePartInsertion extends AbstractPartInsertion {
	private static final long serialVersionUID = 1L;

	private String id = null;
	private short xLocation = INVALID_COORDINATE;
	private short yLocation = INVALID_COORDINATE;
	private boolean partFailed = false;
	private boolean partTestingAborted = false;
	private transient Map<Test, TestResult> results = new LinkedHashMap<Test, TestResult>();

	public SimplePartInsertion() {
	}

	@Override
	public String getId() {
		return id;
	}

	@Override
	public void setId(String id) {
		this.id = id;
		hashCode = -1;
	}

	@Override
	public short getXLocation() {
		return xLocation;
	}

	@Override
	public void setXLocation(short xLocation) {
		this.xLocation = xLocation;
		hashCode = -1;
		determineValidXY();
	}

	@Override
	public short getYLocation() {
		return yLocation;
	}

	@Override
	public void setYLocation(short yLocation) {
		this.yLocation = yLocation;
		hashCode = -1;
		determineValidXY();
	}

	@Override
	public boolean isPartFailed() {
		return partFailed;
	}

	@Override
	public void setPartFailed(boolean flag) {
		partFailed = flag;
	}

	@Override
	public boolean isPartTestingAborted() {
		return partTestingAborted;
	}

	@Override
	public void setPartTestingAborted(boolean flag) {
		partTestingAborted = flag;
	}

	/** Head number; null means head 1. */
	public void setHead_num(Short head) {
		setHead_num(head == null ? (short) 1 : head.shortValue());
	}

	/** Site number; null means site 1. */
	public void setSite_num(Short site) {
		setSite_num(site == null ? (short) 1 : site.shortValue());
	}

	/**
	 * The results held for this part by test (cleared once written).
	 */
	public Map<Test, TestResult> getResults() {
		if (results == null)
			results = new LinkedHashMap<Test, TestResult>();
		return results;
	}

	public void setResultForTest(Test test, TestResult result) {
		if (result == null)
			getResults().remove(test);
		else
			getResults().put(test, result);
	}

	@Override
	public TestResult getResultForTest(Test test) {
		TestResult tr = getResults().get(test);
		return tr != null ? tr : super.getResultForTest(test);
	}

	@Override
	public int getResultCount() {
		return getResults().size();
	}
}
