package spry.model.tables;

import spry.model.part.PartInsertion;

/**
 * A table model whose cells belong to parts, so that part filters
 * (e.g. exclude selected parts) can map a cell to its part.
 */
public interface FilterableTableModel {

	/** @return the part shown in the cell, or null */
	PartInsertion getPartInsertion(int row, int col);
}
