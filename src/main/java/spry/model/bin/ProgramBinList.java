package spry.model.bin;

import java.io.Serializable;
import java.util.Collection;
import java.util.Map;
import java.util.TreeMap;

/**
 * The hard and soft bins of a test program, by number.
 */
public class ProgramBinList implements Serializable {
	private static final long serialVersionUID = 1L;

	private final Map<Integer, HardBin> hardBins = new TreeMap<>();
	private final Map<Integer, SoftBin> softBins = new TreeMap<>();

	/**
	 * @return the hard bin with that number; when there is none, a new one if create is set, else null
	 */
	public synchronized HardBin getHardwareBin(int number, boolean create) {
		HardBin bin = hardBins.get(number);
		if (bin == null && create) {
			bin = new HardBin(number);
			hardBins.put(number, bin);
		}
		return bin;
	}

	/**
	 * @return the soft bin with that number; when there is none, a new one if create is set, else null
	 */
	public synchronized SoftBin getSoftwareBin(int number, boolean create) {
		SoftBin bin = softBins.get(number);
		if (bin == null && create) {
			bin = new SoftBin(number);
			softBins.put(number, bin);
		}
		return bin;
	}

	public synchronized Collection<HardBin> getHardwareBins() {
		return hardBins.values();
	}

	public synchronized Collection<SoftBin> getSoftwareBins() {
		return softBins.values();
	}

	public synchronized void clear() {
		hardBins.clear();
		softBins.clear();
	}
}
