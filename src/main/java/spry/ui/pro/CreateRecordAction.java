package spry.ui.pro;

import com.google.common.collect.ImmutableSet;

import java.awt.event.ActionEvent;
import java.util.Set;
import java.util.logging.Logger;

import javax.swing.AbstractAction;
import javax.swing.JOptionPane;

import spry.input.DataRecord;
import spry.input.DataRecordType;
import spry.model.RecordBasedDataStore;
import spry.model.util.ExceptionHandlerManager;
import spry.reader.stdf.PRR;
import spry.reader.stdf.StdfRecordTypes;
import spry.ui.DataFileView;
import spry.ui.DataRecordCreationListener;
import spry.ui.DataRecordCreator;
import spry.ui.DataRecordCreatorWindow;
import spry.ui.QuickEditApp;

/**
 * Edit ▸ Create Record item for one record type: shows the record form
 * ({@link DataRecordCreatorWindow}); when the user clicks Create, the record is
 * inserted into the data of the window and the window is redrawn. The window
 * is told of the new record too, so that Save As audits it.
 */
public class CreateRecordAction extends AbstractAction {
	private static final long serialVersionUID = 1L;
	private static Logger logger = Logger.getLogger("spry.ui");

	/** Records that follow the FAR directly. */
	private static final Set<String> AFTER_FAR = ImmutableSet.of("ATR", "VUR");
	/** Records of the file header, before the first part or test record. */
	private static final Set<String> HEADER = ImmutableSet.of("FAR", "ATR", "VUR", "MIR", "RDR", "SDR");

	private static final Set<String> RESULTS = ImmutableSet.of("PTR", "MPR", "FTR", "STR");

	private final DataRecordType recordType;
	private final DataFileView view;

	public CreateRecordAction(DataRecordType recordType, DataFileView view) {
		super(recordType.getTypeName() + (recordType.getDescription() == null ? "" : " (" + recordType.getDescription() + ")"));
		this.recordType = recordType;
		this.view = view;
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		final DataFileView target = view != null ? view : QuickEditApp.getInstance().getCurrentView();
		if (target == null || target.getDataStore() == null) {
			JOptionPane.showMessageDialog(QuickEditApp.getInstance().getFrame(),
					"Open a data file before creating a record", "Create Record", JOptionPane.INFORMATION_MESSAGE);
			return;
		}
		try {
			DataRecordCreator creator = new DataRecordCreatorWindow(recordType.getRecordClass());
			creator.setDataStore(target.getDataStore());
			creator.createNewRecord();
			creator.addCreationListener(new DataRecordCreationListener() {
				@Override
				public void creationFinished(boolean wasCreated, DataRecord newRecord) {
					if (wasCreated && newRecord != null) {
						insert(target, newRecord);
					}
				}
			});
			creator.addCreationListener(target);
			creator.run();
		} catch (Exception ex) {
			ExceptionHandlerManager.getInstance().handleException(ex);
		}
	}

	/** Inserts the record where its type belongs and redraws the window. */
	private void insert(DataFileView target, DataRecord record) {
		RecordBasedDataStore ds = target.getDataStore();
		if (ds == null) {
			return;
		}
		int index = getInsertIndex(ds, record);
		logger.info("Inserting new " + record.getRecordType() + " at record " + index);
		ds.insertRecord(record, index);
		target.redrawViews();
	}

	/**
	 * ATR and VUR go after the FAR and the ATRs/VURs already there, other header records
	 * after the whole header, a test result before the PRR of the last part of its head and site,
	 * all other records at the end, before the MRR.
	 */
	static int getInsertIndex(RecordBasedDataStore ds, DataRecord record) {
		String type = record.getRecordType();
		int count = ds.getRecordCount();
		Object head = StdfRecordTypes.getField(record, "head_num");
		Object site = StdfRecordTypes.getField(record, "site_num");
		if (RESULTS.contains(type) && head instanceof Number && site instanceof Number) {
			for (int index = count - 1; index >= 0; index--) {
				DataRecord r = ds.getRecord(index);
				if (r instanceof PRR && ((PRR) r).getHead_num() == ((Number) head).shortValue()
						&& ((PRR) r).getSite_num() == ((Number) site).shortValue()) {
					return index;
				}
			}
		}
		if (AFTER_FAR.contains(type) || HEADER.contains(type)) {
			Set<String> leading = AFTER_FAR.contains(type) ? ImmutableSet.of("FAR", "ATR", "VUR") : HEADER;
			int index = 0;
			while (index < count) {
				DataRecord r = ds.getRecord(index);
				if (r == null || !leading.contains(r.getRecordType())) {
					break;
				}
				index++;
			}
			return index;
		}
		if (count > 0) {
			DataRecord last = ds.getRecord(count - 1);
			if (last != null && "MRR".equals(last.getRecordType()) && !"MRR".equals(type)) {
				return count - 1;
			}
		}
		return count;
	}
}
