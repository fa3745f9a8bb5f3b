/*
 * Stores the callbacks that a consumer of tester data registers through TesterDataSource, so that
 * subclasses can call them while reading lots, parts, tests, results and records. Each register
 * method keeps only the latest listener in its field, replacing any earlier one. Progress
 * listeners differ: they accumulate in a PropertyChangeSupport.
 */
package spry.input;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import spry.model.LotInsertion;
import spry.model.Test;
import spry.model.bin.BinSummary;
import spry.model.part.PartInsertion;
import spry.model.test.TestFilter;
import spry.model.test.TestResult;
import spry.reader.stdf.PIR;
import spry.util.Pair;

/**
 * Keeps the listeners of a TesterDataSource; subclasses fire them while reading.
 */
public abstract class AbstractDataSource implements TesterDataSource {

	/**
	 * The data source itself is the source object of every progress event fired through this
	 * support.
	 */
	protected PropertyChangeSupport progressSupport = new PropertyChangeSupport(this);
	/**
	 * Like the listener fields below, this stays null until its register method is called, so code
	 * that fires these has to allow for null.
	 */
	protected TestFilter keepTestFilter;
	protected Consumer<LotInsertion> lotInsertionListener;
	protected Consumer<PartInsertion> partFinishListener;
	protected Consumer<PIR> partStartListener;
	protected Consumer<Pair<Long, Long>> totalTestedListener;
	protected BiConsumer<String, String> setConditionListener;
	protected Consumer<TestResult> testResultListener;
	protected Consumer<Test> testListener;
	protected BiConsumer<DataRecord, Integer> dataRecordListener;
	protected Consumer<BinSummary<?, ?>> binSummaryListener;
	protected Consumer<String> textDataListener;

	@Override
	public void registerTestFilter(TestFilter filter) {
		keepTestFilter = filter;
	}

	@Override
	public void registerNewLotListener(Consumer<LotInsertion> listener) {
		lotInsertionListener = listener;
	}

	@Override
	public void registerProgressListener(PropertyChangeListener listener) {
		// Added rather than assigned: several progress listeners can be registered, and each fired
		// event reaches all of them.
		progressSupport.addPropertyChangeListener(listener);
	}

	@Override
	public void registerFinishDeviceListener(Consumer<PartInsertion> listener) {
		partFinishListener = listener;
	}

	@Override
	public void registerNewTotalTestedListener(Consumer<Pair<Long, Long>> listener) {
		totalTestedListener = listener;
	}

	@Override
	public void registerSetConditionListener(BiConsumer<String, String> listener) {
		setConditionListener = listener;
	}

	@Override
	public void registerStartNewDeviceListener(Consumer<PIR> listener) {
		partStartListener = listener;
	}

	@Override
	public void registerNewTestResultListener(Consumer<TestResult> listener) {
		testResultListener = listener;
	}

	@Override
	public void registerNewTestListener(Consumer<Test> listener) {
		testListener = listener;
	}

	@Override
	public void registerRecordListener(BiConsumer<DataRecord, Integer> listener) {
		dataRecordListener = listener;
	}
}
