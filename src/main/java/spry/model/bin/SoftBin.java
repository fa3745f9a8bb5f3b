package spry.model.bin;

/**
 * A software bin (STDF SBR / PRR.SOFT_BIN), with the hard bin its parts went to.
 */
public class SoftBin extends Bin<SoftBin> {
	private static final long serialVersionUID = 1L;

	private HardBin relatedHardBin;

	public SoftBin(Integer number) {
		super(number);
	}

	public HardBin getRelatedHardBin() {
		return relatedHardBin;
	}

	public void setRelatedHardBin(HardBin relatedHardBin) {
		this.relatedHardBin = relatedHardBin;
	}
}
