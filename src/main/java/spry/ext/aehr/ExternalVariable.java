package spry.ext.aehr;

import java.util.LinkedHashMap;
import java.util.Map;

import spry.reader.stdf.GDR;

/**
 * An external variable of a test step (&lt;GlobalExternalVariables&gt;): its label and the values
 * nValue, nMin, nMax, nDefault, dValue, dMin, dMax, dDefault, unPrecision as read.
 */
public class ExternalVariable {
	private final TestStep testStep;
	private String label;
	private final Map<String, String> values = new LinkedHashMap<>();

	public ExternalVariable(TestStep step) {
		this.testStep = step;
	}

	public TestStep getTestStep() {
		return testStep;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	public void addValue(String elementName, String value) {
		values.put(elementName, value);
	}

	/**
	 * @return GDR "ExternalVariable", step, label, then each element name with its value (R*4 when numeric)
	 */
	public GDR getAsGDR() {
		GdrBuilder b = new GdrBuilder("ExternalVariable");
		b.text(testStep == null ? null : testStep.getTestStepString()).text(label);
		values.forEach(b::pair);
		return b.build();
	}
}
