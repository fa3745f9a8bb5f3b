package spry.model.test;

import java.util.Collection;
import java.util.function.Function;

import spry.model.Test;
import spry.util.DoubleToDouble;
import spry.util.NewOptionsManager;

/**
 * Turns results into the values drawn on charts: scaled by the test's result scale when scaled
 * results are displayed, then passed through an optional function (log10, square). In summary
 * mode a group of results is drawn as one value, its count of usable results.
 */
public class TestResultScaler implements Function<NumericResult, Double> {

	public static final DoubleToDouble log10 = Math::log10;

	public static final DoubleToDouble square = value -> value * value;

	private DoubleToDouble otherFunction = null;

	private boolean summary = false;

	public TestResultScaler() {
	}

	/** @return the factor 10^scale that turns a value into its scaled unit */
	public static double makeFactor(short scale) {
		return scale == 0 ? 1.0 : Math.pow(10, scale);
	}

	private static boolean isScaledDisplay() {
		NewOptionsManager options = NewOptionsManager.getInstance();
		return options.optionIsTrue("Display Scaled Test Results")
			|| options.optionIsTrue("Display Scaled Test Results Using Format String");
	}

	private static short getScale(Test test) {
		if (test instanceof ScalableTest && isScaledDisplay()) {
			ScalableTest st = (ScalableTest) test;
			if (!"%".equals(st.getUnits())) {
				return st.getRes_scal();
			}
		}
		return 0;
	}

	/** @return the low and high limit in the units results are drawn in (nulls stay null) */
	public static Float[] makeScaledLimits(Float low, Float high, Test test) {
		double factor = makeFactor(getScale(test));
		return new Float[] { low == null ? null : (float) (low * factor),
			high == null ? null : (float) (high * factor) };
	}

	public static Float[] makeScaledLimits(Test test) {
		if (test == null) {
			return new Float[] { null, null };
		}
		return makeScaledLimits(test.getLowLimit(), test.getHighLimit(), test);
	}

	public DoubleToDouble getOtherFunction() {
		return otherFunction;
	}

	public void setOtherFunction(DoubleToDouble otherFunction) {
		this.otherFunction = otherFunction;
	}

	public boolean isSummary() {
		return summary;
	}

	/** @return the value scaled for the test and passed through the function */
	public double transform(Test test, double value) {
		double result = value * makeFactor(getScale(test));
		if (otherFunction != null) {
			result = otherFunction.apply(result);
		}
		return result;
	}

	/** @return the transformed first value of the result; NaN if it has no usable value */
	public double transform(NumericResult result) {
		if (result == null || result.getResultCount() < 1) {
			return Double.NaN;
		}
		Test test = null;
		if (result instanceof TestResult) {
			TestResult tr = (TestResult) result;
			if (tr.isCompleteResultNotValid()) {
				return Double.NaN;
			}
			test = tr.getTest();
		}
		return transform(test, result.getResultN(0));
	}

	@Override
	public Double apply(NumericResult result) {
		return transform(result);
	}

	/** @return the value of a group in summary mode: the number of results with a usable value */
	public double summarize(Collection<? extends NumericResult> results) {
		if (results == null) {
			return 0;
		}
		return results.stream().filter(r -> !Double.isNaN(transform(r))).count();
	}

	public String getLowLimitUnit(Test test) {
		return getUnit(test);
	}

	public String getHighLimitUnit(Test test) {
		return getUnit(test);
	}

	/** @return the unit of scaled values with a leading blank, or "" */
	private String getUnit(Test test) {
		if (test == null) {
			return "";
		}
		String unit = test.getUnit();
		short scale = getScale(test);
		if (scale != 0 && unit != null) {
			String prefix = ParametricTest.scalePrefixes.get(scale);
			unit = (prefix == null ? "" : prefix) + unit;
		}
		return unit == null || unit.isEmpty() ? "" : " " + unit;
	}
}
