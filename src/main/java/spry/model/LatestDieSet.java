package spry.model;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import spry.model.part.PartInsertion;
import spry.util.Pair;

/**
 * The latest part seen for each die (wafer, x, y) across several data stores, used to find parts that
 * were tested again.
 */
public class LatestDieSet {

	private static final class Die {
		final Wafer wafer;
		final short x;
		final short y;

		Die(Wafer wafer, short x, short y) {
			this.wafer = wafer;
			this.x = x;
			this.y = y;
		}

		@Override
		public boolean equals(Object obj) {
			if (!(obj instanceof Die)) {
				return false;
			}
			Die other = (Die) obj;
			return x == other.x && y == other.y && Objects.equals(wafer, other.wafer);
		}

		@Override
		public int hashCode() {
			return Objects.hash(wafer, x, y);
		}
	}

	private final Map<Die, Pair<PartInsertion, RecordBasedDataStore>> latest = new HashMap<>();

	public LatestDieSet() {
	}

	/**
	 * Record a part as the latest one on its die.
	 * @param part the part
	 * @param ds the data store holding the part
	 */
	public void add(PartInsertion part, RecordBasedDataStore ds) {
		latest.put(new Die(part.getWafer(), part.getXLocation(), part.getYLocation()), new Pair<>(part, ds));
	}

	/**
	 * Remove and return the part recorded on a die.
	 * @return the part and its data store, or null if no part was recorded on the die
	 */
	public Pair<PartInsertion, RecordBasedDataStore> removeExisting(Wafer wafer, short x, short y) {
		return latest.remove(new Die(wafer, x, y));
	}

	public int size() {
		return latest.size();
	}

	public void clear() {
		latest.clear();
	}
}
