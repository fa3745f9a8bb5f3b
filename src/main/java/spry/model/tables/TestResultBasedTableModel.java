package spry.model.tables;

import spry.model.Test;

/**
 * A table model whose cells hold results of tests, so that a cell can be mapped to its test
 * (e.g. to chart the test of the selected column).
 */
public interface TestResultBasedTableModel {

	/** @return the test of the cell, or null when the cell holds no test result */
	Test getTest(int row, int col);
}
