package spry.ext.carsem;

/**
 * A test with a known value: option 1 (freshUnit = value of a fresh unit, knownGoodUnit = value of a
 * unit already tested) or, with pv set, an option 2 test whose back-to-back delta is checked.
 * From the tests of a "part" config line or a tbl_testprogram/tbl_parttype row.
 */
public class ConfiguredTest extends TestFilterRule {
	/**
	 * When true, this is an option 2 test.
	 */
	private boolean pv;
	/**
	 * Integer rather than int, so a value the config does not give stays null and is not read as
	 * zero.
	 */
	private Integer freshUnit;
	private Integer knownGoodUnit;

	public boolean isPv() {
		return pv;
	}

	public void setPv(boolean pv) {
		this.pv = pv;
	}

	public Integer getFreshUnit() {
		return freshUnit;
	}

	public void setFreshUnit(Integer freshUnit) {
		this.freshUnit = freshUnit;
	}

	public Integer getKnownGoodUnit() {
		return knownGoodUnit;
	}

	public void setKnownGoodUnit(Integer knownGoodUnit) {
		this.knownGoodUnit = knownGoodUnit;
	}
}
