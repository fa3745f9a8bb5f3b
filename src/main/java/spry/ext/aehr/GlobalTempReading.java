package spry.ext.aehr;

import java.util.ArrayList;
import java.util.List;

import spry.reader.stdf.GDR;
import spry.util.Pair;

/**
 * Temperatures of one source during a test step (&lt;GlobalTempReadings strTempSource&gt;):
 * the readings with their times, minimum, maximum, average and standard deviation.
 */
public class GlobalTempReading {
	private String tempSource;
	private TestStep testStep;
	private final List<Pair<String, String>> readings = new ArrayList<>();
	private Pair<String, String> minReading;
	private Pair<String, String> maxReading;
	private String tempAvg;
	private String tempStdDev;

	public GlobalTempReading() {
	}

	public String getTempSource() {
		return tempSource;
	}

	public void setTempSource(String tempSource) {
		this.tempSource = tempSource;
	}

	public TestStep getTestStep() {
		return testStep;
	}

	public void setTestStep(TestStep testStep) {
		this.testStep = testStep;
	}

	public void addTempReading(String dateTime, String value) {
		readings.add(new Pair<>(dateTime, value));
	}

	public void setMinReading(String dateTime, String value) {
		minReading = new Pair<>(dateTime, value);
	}

	public void setMaxReading(String dateTime, String value) {
		maxReading = new Pair<>(dateTime, value);
	}

	public void setTempAvg(String tempAvg) {
		this.tempAvg = tempAvg;
	}

	public void setTempStdDev(String tempStdDev) {
		this.tempStdDev = tempStdDev;
	}

	/**
	 * @return GDR "GlobalTempReading", step, source, Avg, StdDev, Min (time, value), Max (time, value),
	 *         Readings count, then time/value of each reading
	 */
	public GDR getAsGDR() {
		GdrBuilder b = new GdrBuilder("GlobalTempReading");
		b.text(testStep == null ? null : testStep.getTestStepString()).text(tempSource);
		b.pair("Avg", tempAvg).pair("StdDev", tempStdDev);
		if (minReading != null) {
			b.text("Min").text(minReading.first).number(minReading.second);
		}
		if (maxReading != null) {
			b.text("Max").text(maxReading.first).number(maxReading.second);
		}
		b.text("Readings").integer(readings.size());
		for (Pair<String, String> r : readings) {
			b.text(r.first).number(r.second);
		}
		return b.build();
	}
}
