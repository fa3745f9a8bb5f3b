package spry.ext.aehr;

import java.util.ArrayList;
import java.util.List;

/**
 * Global data of one test step (&lt;AbtsGlobalTestplanInfo&gt;): oven set point, power events
 * (indexed by the parts' pPowerEvent) and power results (slot = PowerResult index, the parts' pPowerResult).
 */
public class TestStepResults {
	private TestStep testStep;
	private String ovenTempSetPoint;
	private final List<PowerEvent> powerEvents = new ArrayList<>();
	private final List<List<PowerResult>> powerResults = new ArrayList<>();

	public TestStepResults() {
	}

	public TestStep getTestStep() {
		return testStep;
	}

	public void setTestStep(TestStep testStep) {
		this.testStep = testStep;
	}

	public String getOvenTempSetPoint() {
		return ovenTempSetPoint;
	}

	public void setOvenTempSetPoint(String ovenTempSetPoint) {
		this.ovenTempSetPoint = ovenTempSetPoint;
	}

	public void addPowerEvent(PowerEvent event) {
		powerEvents.add(event);
	}

	public List<PowerEvent> getPowerEvents() {
		return powerEvents;
	}

	/** Adds the result to the slot of its index, making empty slots up to it. */
	public void addPowerResult(PowerResult result) {
		int slot = result.getIndex();
		while (powerResults.size() <= slot) {
			powerResults.add(new ArrayList<>());
		}
		List<PowerResult> list = powerResults.get(slot);
		if (!list.contains(result)) {
			list.add(result);
		}
	}

	public List<List<PowerResult>> getPowerResults() {
		return powerResults;
	}
}
