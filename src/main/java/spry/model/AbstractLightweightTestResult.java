package spry.model;

import java.io.Serializable;

import spry.input.DataFile;
import spry.model.part.PartInsertion;
import spry.model.test.ParametricTest;
import spry.model.test.TestResult;

/**
 * Base of the compact test results (PTRResult, MPRResult, FTRResult) that are rebuilt
 * from the result tables: they keep their part, their record number and their source file;
 * everything else comes from the test or the tables.
 */
public abstract class AbstractLightweightTestResult implements TestResult, Serializable {

	private static final long serialVersionUID = 1L;

	protected transient PartInsertion partInsertion;

	protected transient int recordNumber;

	private transient DataFile sourceFile;

	public PartInsertion getPart() {
		return partInsertion;
	}

	public void setPart(PartInsertion part) {
		this.partInsertion = part;
	}

	public int getRecordNumber() {
		return recordNumber;
	}

	public void setRecordNumber(int recordNumber) {
		this.recordNumber = recordNumber;
	}

	/** The source file given, else the one of the part's lot insertion. */
	public DataFile getSourceFile() {
		if (sourceFile == null && getPart() != null && getPart().getInsertion() != null) {
			return getPart().getInsertion().getSourceFile();
		}
		return sourceFile;
	}

	/** Attributes "partId", "XLoc", "YLoc" of the result record types: those of the part. */
	public String getPartId() {
		return getPart() == null ? null : getPart().getId();
	}

	public Short getXLoc() {
		return getPart() == null || !getPart().hasValidXY() ? null : getPart().getXLocation();
	}

	public Short getYLoc() {
		return getPart() == null || !getPart().hasValidXY() ? null : getPart().getYLocation();
	}

	public void setSourceFile(DataFile sourceFile) {
		this.sourceFile = sourceFile;
	}

	/** The test text is the name of the test. */
	public String getTest_txt() {
		return getTest() == null ? null : getTest().getName();
	}

	public void setTest_txt(String name) {
		if (getTest() != null) {
			getTest().setName(name);
		}
	}

	/** The low limit of the test, null if it has none. */
	public Float getLowLimit() {
		return getTest() instanceof ParametricTest ? ((ParametricTest) getTest()).getLowLimit() : null;
	}

	/** The high limit of the test, null if it has none. */
	public Float getHighLimit() {
		return getTest() instanceof ParametricTest ? ((ParametricTest) getTest()).getHighLimit() : null;
	}
}
