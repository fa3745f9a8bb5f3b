/*
 * A part insertion that keeps its id, die coordinates and failed/aborted flags in its own fields
 * instead of reading them from a PRR record. The id and coordinate setters reset the inherited
 * hashCode field to -1 because those values change what the object hashes on. The coordinate
 * setters also call the inherited determineValidXY after storing the new value.
 */
package spry.model.part;

import spry.model.DataHolder;

/**
 * A part insertion without a PRR record behind it, e.g. a placeholder for a part whose PRR is missing.
 */
public class DefaultPartInsertion extends AbstractPartInsertion {
	private static final long serialVersionUID = 1L;

	private String id;
	/**
	 * Both coordinates start as INVALID_COORDINATE until a setter is called.
	 */
	private short xLocation = INVALID_COORDINATE;
	private short yLocation = INVALID_COORDINATE;
	private boolean partFailed = false;
	private boolean partTestingAborted = false;

	public DefaultPartInsertion() {
	}

	@Override
	public String getId() {
		return id;
	}

	@Override
	public void setId(String id) {
		hashCode = -1;
		this.id = id;
	}

	@Override
	public short getXLocation() {
		return xLocation;
	}

	@Override
	public void setXLocation(short xLocation) {
		hashCode = -1;
		this.xLocation = xLocation;
		// determineValidXY runs after the assignment, so it sees the new x paired with the current
		// y.
		determineValidXY();
	}

	@Override
	public short getYLocation() {
		return yLocation;
	}

	@Override
	public void setYLocation(short yLocation) {
		hashCode = -1;
		this.yLocation = yLocation;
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

	/**
	 * @return the number of test results recorded for the part
	 */
	@Override
	public int getResultCount() {
		int count = 0;
		// Null entries of the "Test Results" sub-list are skipped: three entries, one of them
		// null, give a count of 2.
		for (DataHolder result : getSubList("Test Results")) {
			if (result != null) {
				count++;
			}
		}
		return count;
	}
}
