package spry.model.bin;

import spry.model.equipment.TesterHeadSite;

/**
 * Holds the hard and soft bin counts of a lot insertion or data store.
 */
public interface BinSummaryHolder {

	BinSummaryList<TesterHeadSite, HardBin> getHardBinSummaries();

	BinSummaryList<TesterHeadSite, SoftBin> getSoftBinSummaries();
}
