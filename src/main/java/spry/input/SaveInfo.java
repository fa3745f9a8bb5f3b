package spry.input;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Set;

import spry.model.Test;

/**
 * State kept while records are saved: which tests have already been written
 * once, so that later results of a test can leave out the test description.
 */
public class SaveInfo {
	private boolean saveAllInfo = false;
	private final Set<Test> writtenTests = Collections.newSetFromMap(new IdentityHashMap<>());

	public SaveInfo() {
	}

	/** When true every test result is written with its full test information. */
	public void setSaveAllInfo(boolean saveAllInfo) {
		this.saveAllInfo = saveAllInfo;
	}

	/** True if the full information of the test must be written now. */
	public boolean isFirstWriteForTest(Test test) {
		return saveAllInfo || test == null || !writtenTests.contains(test);
	}

	public void setFirstWriteForTest(Test test) {
		if (test != null) {
			writtenTests.add(test);
		}
	}
}
