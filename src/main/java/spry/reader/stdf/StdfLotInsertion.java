/*
 * Models one lot insertion built from STDF records, where setting MIR, MRR or RDR copies their
 * fields into the inherited lot, program, times, test step and retested bins. The constructor
 * registers with RecordPropertyChangeDistributor, so edits to the lot id or a wafer id are written
 * back into the MIR.
 */
package spry.reader.stdf;

import java.beans.PropertyChangeEvent;
import java.util.Date;
import java.util.logging.Logger;

import spry.model.ActualLotInsertion;
import spry.model.DataStore;
import spry.model.Lot;
import spry.model.Program;
import spry.model.Test;
import spry.model.TestStage;
import spry.model.TestStep;
import spry.model.TestType;
import spry.model.Wafer;
import spry.model.equipment.Equipment;
import spry.model.equipment.EquipmentType;
import spry.model.test.ParametricTest;
import spry.model.test.TestList;
import spry.util.RecordPropertyChangeDistributor;

public class StdfLotInsertion extends ActualLotInsertion {
	private static final long serialVersionUID = 1L;
	ATR atr;
	MIR mir;
	MRR mrr;
	WCR wcr;
	
	RDR rdr;
	
	private boolean waferIsFromDtr = false;
	
	public StdfLotInsertion() {
		this.atr = null;
		this.mir = null;
		this.mrr = null;
		RecordPropertyChangeDistributor.getInstance().addListener(this);
	}
	
	public ATR getAtr() {
		return atr;
	}
	public void setAtr(ATR atr) {
		this.atr = atr;
	}
	
	public RDR getRdr() {
		return rdr;
	}
	
	public void setRdr(RDR rdr) {
		this.rdr = rdr;
		// An RDR with no bins changes nothing; otherwise a missing or original-production test
		// step becomes R1, and the RDR's bins join the retested set.
		if (rdr != null && rdr.getNum_bins()>0) {
			TestStep ts = getTestStep();
			if (ts == null || ts.isOriginalProd()) {
				Logger.getLogger("spry.reader.stdf").info("Marking " + getSourceFile() + " as retest because of RDR record");
				setTestStep(TestStep.generate("R1"));
			}
			getRetestedBins().addAll(rdr.getAllRetestedBins());
		}
	}
	
	
	public MIR getMir() {
		return mir;
	}
	public void setMir(MIR mir) {
		this.mir = mir;
		Program currentProgram = getProgram();
		TestList currentTestList = null;
		if (currentProgram != null) {
			// A non-empty test list from the previous program is carried over to the replacement
			// program, so tests already collected are kept.
			if (currentProgram.getTestList() != null && !currentProgram.getTestList().getTests().isEmpty()) {
				currentTestList = currentProgram.getTestList();
			}
		}
		Program program = new Program(mir.getJob_nam(), mir.getJob_rev());
		setProgram(program);
		if (currentTestList != null) {
			program.setTestList(currentTestList);
		}
		if (getLot() == null) {
			Lot lot = new Lot();
			lot.setLotid(mir.getLot_id());
			setLot(lot);
		} else {
			getLot().setLotid(mir.getLot_id());
		}
		// Multiplying by 1000L turns the record's seconds into the milliseconds Date takes and
		// keeps the product in long arithmetic.
		Date setupTime = new Date(mir.getSetup_t()*1000L); 
		setSetupTime(setupTime);
		Date startDateTime = new Date(mir.getStart_t()*1000L);
		setStartTime(startDateTime);
		setTesterNode(Equipment.make(mir.getTstr_typ(), mir.getNode_nam(), EquipmentType.tester)); 
		String sublotId = mir.getSblot_id();
		setSubLotLabel(sublotId);
		setPartType(mir.getPart_typ()); 
		setOperator(mir.getOper_nam()); 
		setTemperature(mir.getTst_temp()); 
		setTestCode(mir.getTest_cod());
		setTestMode(mir.getMode_cod()); 
		setUserComment(mir.getUser_txt());
		setPackage(mir.getPkg_typ());
		setProcess(mir.getProc_id());
		setFoundry(mir.getFacil_id());
		setAuxFile(mir.getAux_file());
		// This always replaces the test step, so an R1 step set by an earlier setRdr call is
		// overwritten when the MIR is set afterwards.
		setTestStep(TestStep.generate(mir, getSourceFile()));
		setSetup(mir.getSetup_id());
	}
	public MRR getMrr() {
		return mrr;
	}
	public void setMrr(MRR mrr) {
		this.mrr = mrr;
		setFinishTime(new Date(mrr.getFinish_t()*1000L));
		// Reads the mir field, so the MIR is expected to be set first; the step and stage are
		// derived only when nothing earlier set them.
		if (getTestStep() == null) {
			setTestStep(TestStep.makeTestStepFromPref(mir, mrr));
		}
		if (getTestStage() == null) {
			setTestStage((String)StdfRecordTypes.getFieldValue(TestStage.getPreferredField(), mir, mrr));
		}
	}
	public WCR getWcr() {
		return wcr;
	}
	public void setWcr(WCR wcr) {
		this.wcr = wcr;
	}

	public boolean isWaferIsFromDtr() {
		return waferIsFromDtr;
	}

	public void setWaferIsFromDtr(boolean waferIsFromDtr) {
		this.waferIsFromDtr = waferIsFromDtr;
	}
	
	@Override
	public TestType getTestType() {
		if (testType == null) {
			// Fills in FT only when no type is set and the wafer came from a DTR; otherwise the
			// inherited value is returned unchanged.
			if (waferIsFromDtr) {
				setTestType(TestType.FT);
			} 
		}
		return super.getTestType();
	}
	
	@Override
	public int getTestCount() {
		int count = super.getTestCount();
		// When the inherited count is 0, tests are rebuilt from each record stored under type 23,
		// each read as a TSR. An existing test matching its number and name is reused, otherwise a
		// ParametricTest is created, and the count becomes the list size; with no test list the
		// count stays 0.
		if (count == 0) {
			DataStore ds = getDataStore();
			if (ds != null && ds instanceof StdfDataStore) {
				StdfDataStore stdf = (StdfDataStore)ds;
				int tsrs = stdf.getTypeCount((byte)23);
				TestList testList = getTestList();
				if (testList != null) {
					for (int i=0; i<tsrs; i++) {
						TSR tsr = (TSR)stdf.getRecordByType((byte)23, i);
						Test test = testList.getTest(tsr.getTest_num(), tsr.getTest_nam(), Test.class, null);
						if (test == null) {
							test = new ParametricTest(tsr.getTest_num(), tsr.getTest_nam());
						}
						testList.addTest(test);
					}
					if (testList.getTests() != null) {
						count = testList.getTests().size();
					}
				}
			}
		}
		return count;
	}
	
	@Override
	public void propertyChange(PropertyChangeEvent evt) {
		if (evt == null || evt.getSource() == null) return;
		if (evt.getSource() == getLot()) {
			if (evt.getPropertyName().equals("lotid")) { //$NON-NLS-1$
				if (mir != null) {
					mir.setLot_id((String) evt.getNewValue());
				}
			}
		} else if (evt.getSource() instanceof Wafer) {
			if (mir != null) {
				if (evt.getPropertyName().equals("id")) { //$NON-NLS-1$
					// The sublot id is rewritten only when it equals the wafer's old id, so
					// renaming an unrelated wafer leaves the MIR alone.
					if (mir.getSblot_id() != null && mir.getSblot_id().equals(evt.getOldValue())) {
						mir.setSblot_id((String)evt.getNewValue());
					}
				}
			}
		} else if (evt.getSource() instanceof MIR && evt.getSource() == mir) {
			setMir((MIR)evt.getSource());
		}
		super.propertyChange(evt);
	}
}
