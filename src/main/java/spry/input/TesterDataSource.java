package spry.input;

import java.beans.PropertyChangeListener;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import spry.model.LotInsertion;
import spry.model.Test;
import spry.model.part.PartInsertion;
import spry.model.test.TestFilter;
import spry.model.test.TestResult;
import spry.reader.stdf.PIR;
import spry.util.Pair;

/**
 * Source of tester data events (lots, parts, tests, results and records) for a data store.
 */
public interface TesterDataSource {

	void registerTestFilter(TestFilter filter);

	void registerNewLotListener(Consumer<LotInsertion> listener);

	void registerProgressListener(PropertyChangeListener listener);

	void registerFinishDeviceListener(Consumer<PartInsertion> listener);

	/** (parts tested, parts failed) from the all-sites PCR */
	void registerNewTotalTestedListener(Consumer<Pair<Long, Long>> listener);

	/** (condition name, value); ("CLEAR", null) clears the current conditions */
	void registerSetConditionListener(BiConsumer<String, String> listener);

	void registerStartNewDeviceListener(Consumer<PIR> listener);

	void registerNewTestResultListener(Consumer<TestResult> listener);

	void registerNewTestListener(Consumer<Test> listener);

	/** (record, part index or -1) */
	void registerRecordListener(BiConsumer<DataRecord, Integer> listener);
}
