package spry.model.bin;

import java.io.Serializable;
import java.util.Objects;

/**
 * A hard or soft bin of a test program: number, name, pass/fail.
 *
 * @param <B> the bin class itself
 */
public abstract class Bin<B extends Bin<B>> implements Comparable<B>, Serializable {
	private static final long serialVersionUID = 1L;

	private final Integer number;
	private String name;
	private Boolean passing;
	private boolean retested = false;

	protected Bin(Integer number) {
		this.number = number;
	}

	public Integer getNumber() {
		return number;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	/**
	 * @return true for a passing bin, false for a failing one, null when not known
	 */
	public Boolean isPassing() {
		return passing;
	}

	public void setPassing(Boolean passing) {
		this.passing = passing;
	}

	/**
	 * @return true if parts of this bin were retested (RDR)
	 */
	public boolean isRetested() {
		return retested;
	}

	public void setRetested(boolean retested) {
		this.retested = retested;
	}

	/**
	 * Takes name and pass/fail from a bin summary record (HBR/SBR). An empty name or a pass/fail other than
	 * "P" or "F" leaves the current value.
	 */
	public void populate(String binName, String passFail) {
		if (binName != null && !binName.isEmpty()) {
			setName(binName);
		}
		if (passFail != null) {
			String pf = passFail.trim();
			if (pf.equalsIgnoreCase("P")) {
				setPassing(true);
			} else if (pf.equalsIgnoreCase("F")) {
				setPassing(false);
			}
		}
	}

	/** Sorts by number, bins without number last. */
	@Override
	public int compareTo(B other) {
		if (other == null || other.getNumber() == null) {
			return number == null ? 0 : -1;
		}
		return number == null ? 1 : number.compareTo(other.getNumber());
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		return obj != null && obj.getClass() == getClass() && Objects.equals(number, ((Bin<?>) obj).number);
	}

	@Override
	public int hashCode() {
		return Objects.hash(getClass().getSimpleName(), number);
	}

	@Override
	public String toString() {
		return number == null ? "" : number.toString();
	}
}
