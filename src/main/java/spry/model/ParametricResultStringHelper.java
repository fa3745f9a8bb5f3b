package spry.model;

import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import spry.model.test.ParametricTest;
import spry.model.util.BitArray;
import spry.stdf.PTRResult;
import spry.util.NewOptionsManager;

/**
 * Puts a result edited as text (as shown in the tables) back into a parametric result record: the value
 * is unscaled if results are displayed scaled, and the pass/fail flags are set again from the limits.
 */
public class ParametricResultStringHelper {
	private static final Logger logger = Logger.getLogger("spry.model");

	private static final Pattern number = Pattern.compile(
		"[-+]?(\\d+\\.?\\d*|\\.\\d+)([eE][-+]?\\d+)?|[-+]?Infinity|NaN");

	private static final ParametricResultStringHelper instance = new ParametricResultStringHelper();

	private ParametricResultStringHelper() {
	}

	public static ParametricResultStringHelper getInstance() {
		return instance;
	}

	/**
	 * @param resultString the edited result; empty means the test was not executed
	 * @param result the record to change
	 */
	public void setResultString(String resultString, PTRResult result) {
		if (resultString == null || resultString.trim().isEmpty()) {
			result.setTestNotExecuted(true);
			return;
		}
		Matcher m = number.matcher(resultString.trim());
		if (!m.lookingAt()) {
			logger.info("Not a valid result: " + resultString);
			return;
		}
		float value = Float.parseFloat(m.group());
		Test test = result.getTest();
		if (test instanceof ParametricTest && isDisplayScaled()) {
			value = value / ((ParametricTest) test).scaleValue(1f);
		}
		result.setResult(value);
		result.setTestNotExecuted(false);
		result.setResultNotValid(Float.isNaN(value));
		if (test == null || test.isIgnoreLimits()) {
			return;
		}
		Float low = result.getLowLimit();
		Float high = result.getHighLimit();
		boolean failedLow = low != null && (test.isPassOnLowEqual() ? value < low : value <= low);
		boolean failedHigh = high != null && (test.isPassOnHighEqual() ? value > high : value >= high);
		short parmFlag = result.getParm_flg();
		parmFlag = BitArray.setFlag(parmFlag, 3, failedHigh);
		parmFlag = BitArray.setFlag(parmFlag, 4, failedLow);
		result.setParm_flg(parmFlag);
		result.setPassFailNotValid(Float.isNaN(value));
		result.setTestFailed(failedLow || failedHigh || Float.isNaN(value));
	}

	private static boolean isDisplayScaled() {
		NewOptionsManager om = NewOptionsManager.getInstance();
		return om.optionIsTrue("Display Scaled Test Results Using Format String")
			|| om.optionIsTrue("Display Scaled Test Results");
	}
}
