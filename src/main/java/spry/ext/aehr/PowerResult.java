/*
 * Collects the readings of one power supply as two growing parallel arrays, reading type names and
 * float values, filled by addReadingType and addReading in the order read. Entry i of one array
 * goes with entry i of the other, and only the first getReadingTypesSeen() entries hold data.
 */
package spry.ext.aehr;

import java.util.Arrays;

/**
 * Readings of one power supply (&lt;PowerResults&gt; / &lt;PowerValues&gt; / &lt;PowerReading&gt;):
 * each reading type (e.g. avolt, acur) with its value, in the order read.
 */
public class PowerResult {
	private String patternLabel;
	private String readingType;
	private String pollTime;
	private String psLabel;
	private int index = -1;
	private String channelNo;
	/**
	 * Both arrays start at two slots and double when full, so their lengths can exceed the number
	 * of entries actually added.
	 */
	private String[] readingTypes = new String[2];
	private float[] readings = new float[2];
	private int readingTypesSeen;
	private int readingsSeen;

	public PowerResult() {
	}

	public String getPatternLabel() {
		return patternLabel;
	}

	public void setPatternLabel(String patternLabel) {
		this.patternLabel = patternLabel;
	}

	public void setReadingType(String readingType) {
		this.readingType = readingType;
	}

	public void setPollTime(String pollTime) {
		this.pollTime = pollTime;
	}

	public String getPsLabel() {
		return psLabel;
	}

	public void setPsLabel(String psLabel) {
		this.psLabel = psLabel;
	}

	public int getIndex() {
		return index;
	}

	public void setIndex(int index) {
		this.index = index;
	}

	public String getChannelNo() {
		return channelNo;
	}

	public void setChannelNo(String channelNo) {
		this.channelNo = channelNo;
	}

	public void addReadingType(String type) {
		if (readingTypesSeen == readingTypes.length) {
			// The new size doubles the size reached, e.g. 2 then 4 then 8; the start length of 2
			// keeps it above zero.
			readingTypes = Arrays.copyOf(readingTypes, readingTypesSeen * 2);
		}
		readingTypes[readingTypesSeen++] = type;
	}

	public void addReading(float value) {
		if (readingsSeen == readings.length) {
			readings = Arrays.copyOf(readings, readingsSeen * 2);
		}
		readings[readingsSeen++] = value;
	}

	/**
	 * @return the number of reading types added; getReadingTypes()[i] goes with getReadings()[i]
	 */
	public int getReadingTypesSeen() {
		// Taking the smaller count leaves out a type added without its value, or the reverse. For
		// example, three types and two readings give 2.
		return Math.min(readingTypesSeen, readingsSeen);
	}

	public String[] getReadingTypes() {
		return readingTypes;
	}

	public float[] getReadings() {
		return readings;
	}
}
