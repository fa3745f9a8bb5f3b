/*
 * Lists the non-null parts of a part result holder as rows and maps each column index to a part
 * field. makeColumnLists copies the column arrays and rebuilds the part list, preferring an
 * explicitly given holder over the data store's. getRowUnit guards row indexes, and getValue turns
 * a part into cell values, giving null or an empty string for missing data.
 */
package spry.model.tables;

import java.util.ArrayList;
import java.util.List;

import spry.model.Lot;
import spry.model.LotInsertion;
import spry.model.NullDataStoreException;
import spry.model.RecordBasedDataStore;
import spry.model.part.PartInsertion;
import spry.model.part.PartResultHolder;
import spry.util.StringUtils;

/**
 * One row per part of a data store (or of a PartResultHolder): identity, location, site and bins.
 */
public class PartTableModel extends AbstractDataStoreBasedTableModel<PartInsertion> {

	private static final long serialVersionUID = 1L;

	static final String[] partColNames = {"Lot id", "SubLotid", "Partid", "Test_Head", "Test_Site",
			"X_Location", "Y_Location", "Hardware_Bin", "Software_Bin", "Part Passed", "Retest", "Waferid"};
	static final Class<?>[] partColTypes = {String.class, String.class, String.class, Short.class, Short.class,
			Short.class, Short.class, Integer.class, Integer.class, String.class, String.class, String.class};

	/** Set when the parts come from a holder instead of the data store */
	private PartResultHolder partResultHolder;

	protected List<PartInsertion> parts;

	/** An empty model; setDataStore() fills it. */
	public PartTableModel() {
		makeColumns();
	}

	public PartTableModel(RecordBasedDataStore ds) throws NullDataStoreException {
		// The check needs a holder up front, so a data store without parts is rejected here
		// instead of giving an empty table.
		if (ds == null || ds.getPartResultHolder() == null)
			throw new NullDataStoreException("No parts in data store");
		setDataStore(ds);
	}

	public PartTableModel(PartResultHolder prh) throws NullDataStoreException {
		if (prh == null)
			throw new NullDataStoreException("No part result holder");
		// makeColumnLists reads this field before it falls back to the data store's holder.
		partResultHolder = prh;
		recreateTable();
	}

	/** Set columnNames and columnTypes. */
	protected void makeColumns() {
		// Cloning means writes to columnNames or columnTypes never reach the shared static arrays.
		columnNames = partColNames.clone();
		columnTypes = partColTypes.clone();
	}

	@Override
	protected void makeColumnLists() {
		makeColumns();
		PartResultHolder prh = partResultHolder;
		if (prh == null && dataStore != null)
			prh = dataStore.getPartResultHolder();
		List<PartInsertion> newParts = new ArrayList<>();
		if (prh != null && prh.getParts() != null) {
			for (PartInsertion part : prh.getParts()) {
				// Null parts are skipped, so each row index maps to a real part.
				if (part != null)
					newParts.add(part);
			}
		}
		// The list is replaced as a whole rather than edited in place.
		parts = newParts;
	}

	/** The columns that identify a part */
	@Override
	public int getKeyColumnCount() {
		// The first seven columns, lot id through Y location, identify a part.
		return 7;
	}

	@Override
	public int getRowCount() {
		return parts == null ? 0 : parts.size();
	}

	@Override
	public PartInsertion getRowUnit(int row) {
		if (parts == null || row < 0 || row >= parts.size())
			return null;
		return parts.get(row);
	}

	@Override
	protected Object getValue(int row, int col) {
		PartInsertion part = getRowUnit(row);
		if (part == null)
			return null;
		switch (col) {
		case 0: {
			LotInsertion li = part.getInsertion();
			Lot lot = li == null ? null : li.getLot();
			// A part with no insertion or no lot shows an empty lot id rather than null.
			return lot == null ? "" : lot.getLotid();
		}
		case 1: return part.getInsertion() == null ? "" : part.getInsertion().getSubLotLabel();
		case 2: return part.getId();
		case 3: return part.getHead_num();
		case 4: return part.getSite_num();
		// Coordinates are shown only when hasValidXY is true; otherwise the cell is blank.
		case 5: return part.hasValidXY() ? part.getXLocation() : null;
		case 6: return part.hasValidXY() ? part.getYLocation() : null;
		case 7: return part.getHardwareBin() == null ? null : part.getHardwareBin().getNumber();
		case 8: return part.getSoftwareBin() == null ? null : part.getSoftwareBin().getNumber();
		// There are three states: null when the pass/fail flag is invalid, "F" for a failed part,
		// and "T" otherwise.
		case 9: return part.isFailedInvalid() ? null : (part.isPartFailed() ? "F" : "T");
		case 10:
			// Superseded is checked first, so a superseded part gets that label even if it is also
			// a retested part.
			if (part.isSuperseded())
				return "Superseded";
			return part.isRetestedPart() ? "Retest" : "Original";
		case 11: return StringUtils.getWaferStr(part);
		}
		return null;
	}

	/** The part list is not edited (isCellEditable is false). */
	@Override
	protected void setValue(Object newValue, int row, int col) {
	}
}
