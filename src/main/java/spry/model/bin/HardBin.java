package spry.model.bin;

/**
 * A hardware bin (STDF HBR / PRR.HARD_BIN).
 */
public class HardBin extends Bin<HardBin> {
	private static final long serialVersionUID = 1L;

	public HardBin(Integer number) {
		super(number);
	}
}
