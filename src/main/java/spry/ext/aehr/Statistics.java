package spry.ext.aehr;

/**
 * Times and yield of a test step or the whole run (&lt;StepStatistics&gt;, &lt;RunStatistics&gt;), as read.
 */
public class Statistics {
	private String startTime;
	private String finishTime;
	private String tmRunTime;
	private String yield;
	private String totalRunTime;

	public Statistics() {
	}

	public String getStartTime() {
		return startTime;
	}

	public void setStartTime(String startTime) {
		this.startTime = startTime;
	}

	public String getFinishTime() {
		return finishTime;
	}

	public void setFinishTime(String finishTime) {
		this.finishTime = finishTime;
	}

	public String getTmRunTime() {
		return tmRunTime;
	}

	public void setTmRunTime(String tmRunTime) {
		this.tmRunTime = tmRunTime;
	}

	/**
	 * @return the yield, NaN when none or not a number was read
	 */
	public float getYield() {
		if (yield == null) {
			return Float.NaN;
		}
		try {
			return Float.parseFloat(yield.trim());
		} catch (NumberFormatException nfe) {
			return Float.NaN;
		}
	}

	public void setYield(String yield) {
		this.yield = yield;
	}

	public String getTotalRunTime() {
		return totalRunTime;
	}

	public void setTotalRunTime(String totalRunTime) {
		this.totalRunTime = totalRunTime;
	}
}
