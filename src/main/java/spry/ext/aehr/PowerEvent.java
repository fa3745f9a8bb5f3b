package spry.ext.aehr;

/**
 * A power supply event of a test step (&lt;PowerEvents&gt; with its &lt;PowerEventValues&gt;).
 */
public class PowerEvent {
	private PowerEventType type;
	private String time;
	private String label;
	private int index = -1;

	public PowerEvent() {
	}

	public void setType(PowerEventType type) {
		this.type = type;
	}

	public void setTime(String time) {
		this.time = time;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	/**
	 * @return the index given by the event values, -1 until they were read
	 */
	public int getIndex() {
		return index;
	}

	public void setIndex(int index) {
		this.index = index;
	}

	/** type[:supply label][@time], e.g. OVER_CURRENT:VDD@2024-01-01T10:00:00.0Z */
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder(String.valueOf(type));
		if (label != null) {
			sb.append(':').append(label);
		}
		if (time != null) {
			sb.append('@').append(time);
		}
		return sb.toString();
	}
}
