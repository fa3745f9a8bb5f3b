package spry.model.part;

import java.util.Collection;
import java.util.stream.Stream;

import spry.model.BasicSummaryList;
import spry.model.Wafer;
import spry.model.equipment.TesterHeadSite;
import spry.model.test.TestResult;

/**
 * The parts of a lot insertion (or data store) with the test statistics made from their results.
 */
public interface PartResultHolder {

	BasicSummaryList<TesterHeadSite> getBasicSummaryList();

	int getPartResultCount();

	Collection<PartInsertion> getParts();

	Stream<PartInsertion> getPartsForWafer(Wafer wafer);

	/**
	 * @return the part with that part index, or null
	 */
	PartInsertion getResult(int index);

	void addResult(TestResult result, TesterHeadSite hs);

	void addPartInsertion(PartInsertion pi);
}
