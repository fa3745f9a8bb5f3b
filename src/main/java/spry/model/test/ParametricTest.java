/*
 * Models a parametric test, built either from a PTR record or from a number and name. It keeps the
 * record's raw limits, power-of-ten scale exponents and C-style format strings beside the limits
 * held by the base Test class. Results and limits are scaled by those exponents and turned into
 * text according to display options, which are read from NewOptionsManager on every call, so a
 * change of option takes effect at once. compareLimits records limits that differ for each part in
 * IndexRange objects, and the getVariable*Limit methods read them back by part index. All instance
 * state is declared transient.
 */
package spry.model.test;

import com.google.common.collect.ImmutableMap;

import java.util.DuplicateFormatFlagsException;
import java.util.IllegalFormatConversionException;
import java.util.IllegalFormatException;
import java.util.MissingFormatWidthException;
import java.util.UnknownFormatConversionException;
import java.util.logging.Logger;

import spry.model.Test;
import spry.reader.stdf.PTR;
import spry.util.IndexRange;
import spry.util.NewOptionsManager;

/**
 * A model class for parametric tests.
 */
public class ParametricTest extends Test implements Cloneable, ScalableTest {
  /**
   * Shared logger; within this class it is written only by formatValue, since compareLimits takes
   * its own logger parameter that shadows this one.
   */
  private static Logger logger = Logger.getLogger("spry.model.test");

  /**
   * Result scale exponent: scaleValue multiplies results by ten to this power, and scaleUnit turns
   * it into a unit prefix through scalePrefixes.
   */
  private transient short res_scal;

  /**
   * Raw low limit taken from the record; setLowLimit keeps it in step with the base low limit
   * whenever that limit is non-null.
   */
  private transient float lo_limit;

  private transient short llm_scal;

  private transient short opt_flag;

  private transient String c_llmfmt;

  private transient short hlm_scal;

  private transient String c_hlmfmt;

  private transient String alarm_id;

  private transient float hi_spec;

  private transient float hi_limit;

  private transient float lo_spec;

  private transient String c_resfmt;

  private transient String units;

  /**
   * Special-meaning flags reported by getValue("Special Meanings"); of these, only isTimestampTest
   * is ever set automatically, by init.
   */
  private transient boolean isXTest = false;

  private transient boolean isYTest = false;

  private transient boolean isWaferIdTest = false;

  private transient boolean isSerialIdTest = false;

  private transient boolean isSiteTest = false;

  private transient boolean isLotTest = false;

  private transient boolean isTimestampTest = false;

  /**
   * Becomes true the first time compareLimits sees a limit that differs, and is never reset.
   */
  private transient boolean variableLimits = false;

  /**
   * Stays null until a differing high limit arrives; after that it is the only source
   * getVariableHighLimit reads.
   */
  private transient IndexRange<Float> variableHighLimits = null;

  private transient IndexRange<Float> variableLowLimits = null;

  public ParametricTest(long num, String name) {
    super(num, name);
    init();
  }

  /**
   * Copies every record field first, then routes the limits through setLowLimit and setHighLimit.
   * The base class thus gets null when the record marks a limit as absent, while lo_limit and
   * hi_limit still keep the record's numbers. init runs last because it needs the name set by
   * super.
   */
  public ParametricTest(PTR ptr) {
    super(ptr.getTest_num(), ptr.getTest_txt());
    res_scal = ptr.getRes_scal();
    lo_limit = ptr.getLo_limit();
    llm_scal = ptr.getLlm_scal();
    opt_flag = ptr.getOpt_flag();
    c_llmfmt = ptr.getC_llmfmt();
    hlm_scal = ptr.getHlm_scal();
    c_hlmfmt = ptr.getC_hlmfmt();
    alarm_id = ptr.getAlarm_id();
    hi_spec = ptr.getHi_spec();
    hi_limit = ptr.getHi_limit();
    lo_spec = ptr.getLo_spec();
    c_resfmt = ptr.getC_resfmt();
    units = ptr.getUnits();
    setLowLimit(ptr.isNoLowLimit() ? null : Float.valueOf(lo_limit));
    setHighLimit(ptr.isNoHighLimit() ? null : Float.valueOf(hi_limit));
    setUnit(units);
    setPassOnHighEqual(ptr.isResultEqualHighLimitPass());
    setPassOnLowEqual(ptr.isResultEqualLowLimitPass());
    init();
  }

  /**
   * Marks the test as a timestamp test when its name contains START_DATE or START_TIME; a null
   * name is skipped, and the flag is only ever set here, never cleared.
   */
  private void init() {
    if ((getName() != null)
        && ((getName().contains("START_DATE") || getName().contains(
            "START_TIME")))) {
      isTimestampTest = true;
    }
  }

  public boolean isParametric() {
    return true;
  }

  public String getAlarm_id() {
    return alarm_id;
  }

  public void setAlarm_id(String alarm_id) {
    this.alarm_id = alarm_id;
  }

  public String getC_hlmfmt() {
    return c_hlmfmt;
  }

  public void setC_hlmfmt(String c_hlmfmt) {
    this.c_hlmfmt = c_hlmfmt;
  }

  public String getC_llmfmt() {
    return c_llmfmt;
  }

  public void setC_llmfmt(String c_llmfmt) {
    this.c_llmfmt = c_llmfmt;
  }

  public String getC_resfmt() {
    return c_resfmt;
  }

  public void setC_resfmt(String c_resfmt) {
    this.c_resfmt = c_resfmt;
  }

  public float getHi_limit() {
    return hi_limit;
  }

  public void setHi_limit(float hi_limit) {
    this.hi_limit = hi_limit;
  }

  public float getHi_spec() {
    return hi_spec;
  }

  public void setHi_spec(float hi_spec) {
    this.hi_spec = hi_spec;
  }

  public short getHlm_scal() {
    return hlm_scal;
  }

  public void setHlm_scal(short hlm_scal) {
    this.hlm_scal = hlm_scal;
  }

  public short getLlm_scal() {
    return llm_scal;
  }

  public void setLlm_scal(short llm_scal) {
    this.llm_scal = llm_scal;
  }

  public float getLo_limit() {
    return lo_limit;
  }

  public void setLo_limit(float lo_limit) {
    this.lo_limit = lo_limit;
  }

  /**
   * A null high limit leaves hi_limit at its previous value; formatHighLimit checks for null
   * first, so that stale value is not shown.
   */
  public void setHighLimit(Float highLimit) {
    if (highLimit != null) {
      setHi_limit(highLimit.floatValue());
    }
    super.setHighLimit(highLimit);
  }

  public void setLowLimit(Float lowLimit) {
    if (lowLimit != null) {
      setLo_limit(lowLimit.floatValue());
    }
    super.setLowLimit(lowLimit);
  }

  public float getLo_spec() {
    return lo_spec;
  }

  public void setLo_spec(float lo_spec) {
    this.lo_spec = lo_spec;
  }

  public short getOpt_flag() {
    return opt_flag;
  }

  public void setOpt_flag(short opt_flag) {
    this.opt_flag = opt_flag;
  }

  public short getRes_scal() {
    return res_scal;
  }

  public void setRes_scal(short res_scal) {
    // Clears the cached power so that the next scaleValue call recomputes it from the new
    // exponent; without this, results would keep using the old scale.
    valuePower = null;
    this.res_scal = res_scal;
  }

  public long getTest_num() {
    return getNumber();
  }

  public void setTest_num(long test_num) {
    setNumber(test_num);
  }

  public String getTest_txt() {
    return getName();
  }

  public String getUnits() {
    return units;
  }

  public void setUnits(String units) {
    this.units = units;
  }

  public void setUnit(String unit) {
    setUnits(unit);
    super.setUnit(unit);
  }

  /**
   * Only the record fields are reassigned here; the special-meaning flags, the variable limit
   * ranges and the valuePower cache keep whatever super.clone produced.
   */
  public Object clone() throws CloneNotSupportedException {
    ParametricTest copy = (ParametricTest) super.clone();
    copy.res_scal = res_scal;
    copy.lo_limit = lo_limit;
    copy.llm_scal = llm_scal;
    copy.opt_flag = opt_flag;
    copy.c_llmfmt = c_llmfmt;
    copy.hlm_scal = hlm_scal;
    copy.c_hlmfmt = c_hlmfmt;
    copy.alarm_id = alarm_id;
    copy.hi_spec = hi_spec;
    copy.hi_limit = hi_limit;
    copy.lo_spec = lo_spec;
    copy.c_resfmt = c_resfmt;
    copy.units = units;
    return copy;
  }

  public Float getHighLimit() {
    return super.getHighLimit();
  }

  public Float getLowLimit() {
    return super.getLowLimit();
  }

  public String getTSRTypeCode() {
    return "P";
  }

  /**
   * Cached value of ten to the power res_scal; null means it has not yet been computed for the
   * current exponent.
   */
  private Float valuePower = null;

  /**
   * Computes the factor once and reuses it. Example: with res_scal 3 the factor is 1000, so 0.0025
   * becomes 2.5. A zero exponent takes the shortcut of 1.
   */
  public float scaleValue(final float value) {
    if (valuePower == null) {
      if (getRes_scal() == 0) {
        valuePower = Float.valueOf(1);
      } else {
        valuePower = (float) Math.pow(10, getRes_scal());
      }
    }
    return value * valuePower;
  }

  public float scaleResult(final float result) {
    return scaleValue(result);
  }

  public float scaleLowLimit() {
    // Not cached, unlike results, so any change to llm_scal applies at once. Example: lo_limit
    // 0.0015 with llm_scal 3 gives 1.5.
    return lo_limit * (float) Math.pow(10, getLlm_scal());
  }

  public float scaleHighLimit() {
    return hi_limit * (float) Math.pow(10, getHlm_scal());
  }

  /**
   * Any format failure, and a null format string, falls back to Float.toString of the value. Only
   * a DuplicateFormatFlagsException is logged; the other exceptions are dropped silently. The
   * specific catch clauses must come before IllegalFormatException, or the compiler rejects them
   * as unreachable.
   */
  private String formatValue(final String formatString, final float scaledValue) {
    if (formatString != null) {
      try {
        final String formattedValue = String.format(formatString, Float
            .valueOf(scaledValue));
        return formattedValue;
      } catch (IllegalFormatConversionException err) {
      } catch (MissingFormatWidthException err) {
      } catch (UnknownFormatConversionException err) {
      } catch (DuplicateFormatFlagsException df) {
        logger.info(df.toString() + " for format " + formatString
            + " for test " + this);
      } catch (IllegalFormatException err) {
      }
    }
    return Float.toString(scaledValue);
  }

  public String formatResult(final float result) {
    // The options are checked in this fixed order and the first true one wins; when none is set,
    // the raw result is printed.
    if (NewOptionsManager.getInstance().optionIsTrue(
        "Display Scaled Test Results Using Format String")) {
      return formatValue(getC_resfmt(), scaleResult(result));
    } else if (NewOptionsManager.getInstance().optionIsTrue(
        "Display Unscaled Test Results Using Format String")) {
      return formatValue(getC_resfmt(), result);
    } else if (NewOptionsManager.getInstance().optionIsTrue(
        "Display Scaled Test Results")) {
      return Float.toString(scaleResult(result));
    } else {
      return Float.toString(result);
    }
  }

  /**
   * The value is already scaled, so only the scaled-with-format option changes the output; every
   * other setting prints the plain float.
   */
  public String formatScaledResult(float scaledResult) {
    if (NewOptionsManager.getInstance().optionIsTrue(
        "Display Scaled Test Results Using Format String")) {
      return formatValue(getC_resfmt(), scaledResult);
    } else {
      return Float.toString(scaledResult);
    }
  }

  /*
   * Formats the low limit; in scaled format string mode the scaled unit is
   * appended when showUnitIfScaled is true.
   */
  public String formatLowLimit(boolean showUnitIfScaled) {
    // A missing limit gives an empty string before any option is read; in the later branches,
    // getLowLimit is unboxed to a float.
    if (getLowLimit() == null)
      return "";
    if (NewOptionsManager.getInstance().optionIsTrue(
        "Display Scaled Test Results Using Format String")) {
      if (showUnitIfScaled) {
        // Example: lo_limit 0.002, llm_scal 3, units "A" and format "%.1f" give "2.0 mA".
        return String.format("%s %s", formatValue(getC_llmfmt(),
            scaleLowLimit()), scaleUnit(units, getLlm_scal()));
      } else {
        return formatValue(getC_llmfmt(), scaleLowLimit());
      }
    } else if (NewOptionsManager.getInstance().optionIsTrue(
        "Display Unscaled Test Results Using Format String")) {
      return formatValue(getC_llmfmt(), getLowLimit());
    } else if (NewOptionsManager.getInstance().optionIsTrue(
        "Display Scaled Test Results")) {
      return Float.toString(scaleLowLimit());
    } else {
      return Float.toString(getLowLimit());
    }
  }

  /*
   * Formats the high limit; in scaled format string mode the scaled unit is
   * appended when showUnitIfScaled is true.
   */
  public String formatHighLimit(boolean showUnitIfScaled) {
    // The same rules as formatLowLimit, applied to the high limit with hlm_scal and c_hlmfmt.
    if (getHighLimit() == null) {
      return "";
    }
    if (NewOptionsManager.getInstance().optionIsTrue(
        "Display Scaled Test Results Using Format String")) {
      if (showUnitIfScaled) {
        return String.format("%s %s", formatValue(getC_hlmfmt(),
            scaleHighLimit()), scaleUnit(units, getHlm_scal()));
      } else {
        return formatValue(getC_hlmfmt(), scaleHighLimit());
      }
    } else if (NewOptionsManager.getInstance().optionIsTrue(
        "Display Unscaled Test Results Using Format String")) {
      return formatValue(getC_hlmfmt(), getHighLimit());
    } else if (NewOptionsManager.getInstance().optionIsTrue(
        "Display Scaled Test Results")) {
      return Float.toString(scaleHighLimit());
    } else {
      return Float.toString(getHighLimit());
    }
  }

  /**
   * A null unit gives an empty string; otherwise the result is the prefix that scalePrefixes maps
   * to the given exponent, followed by the unit.
   */
  private String scaleUnit(String unit, short scale) {
    if (unit == null)
      return "";
    final StringBuilder sb = new StringBuilder();
    sb.append(scalePrefixes.get(Short.valueOf(scale))).append(unit);
    return sb.toString();
  }

  public String scaleUnit() {
    // A zero exponent or a "%" unit returns units unchanged, which may be null. Example: res_scal
    // 6 with units "V" gives "uV".
    if (getRes_scal() == 0 || (units != null && units.equals("%"))) {
      return units;
    }
    StringBuilder sb = new StringBuilder();
    sb.append(scalePrefixes.get(Short.valueOf(getRes_scal()))).append(units);
    return sb.toString();
  }

  /**
   * Maps scale exponents to unit prefixes. A positive exponent enlarges the number, so the prefix
   * names a smaller unit: 3 gives "m", -3 gives "K", and 2 gives "%".
   */
  public final static ImmutableMap<Short, String> scalePrefixes = new ImmutableMap.Builder<Short, String>()
      .put((short) 15, "f").put((short) 12, "p").put((short) 9, "n")
      .put((short) 6, "u").put((short) 3, "m").put((short) 2, "%").put(
          (short) 0, "").put((short) -3, "K").put((short) -6, "M").put(
          (short) -9, "G").put((short) -12, "T").build();

  /** Compare this test's limits with the given limits and record differences. */
  public void compareLimits(final Float lowLimit, final Float highLimit,
      Logger logger, int partIndex) {
    // Acts only when both limits are present and differ. Float.compare treats NaN as equal to NaN,
    // and 0.0 as different from -0.0.
    if (lowLimit != null && getLowLimit() != null
        && Float.compare(lowLimit.floatValue(), getLowLimit().floatValue()) != 0) {
      // Low limit differs: record it in the variable low limits range
      variableLimits = true;
      adjustVariableLowLimit(lowLimit, partIndex);
    }
    if (highLimit != null && getHighLimit() != null
        && Float.compare(highLimit.floatValue(), getHighLimit().floatValue()) != 0) {
      adjustVariableHighLimit(highLimit, partIndex);
      variableLimits = true;
    }
  }

  /**
   * Records the change before replacing the current limit, so that adjustVariableLimit can
   * back-fill earlier parts with the old value. An infinite new limit is stored in the range but
   * does not replace a non-null current limit.
   */
  private void adjustVariableHighLimit(float newLimit, int partIndex) {
    final Float limitObj = Float.valueOf(newLimit);
    variableHighLimits = adjustVariableLimit(variableHighLimits, limitObj,
        partIndex, this.getHighLimit());
    if ((this.getHighLimit() == null) || (Float.isFinite(newLimit)))
      this.setHighLimit(limitObj);
  }

  private void adjustVariableLowLimit(float newLimit, int partIndex) {
    final Float limitObj = Float.valueOf(newLimit);
    variableLowLimits = adjustVariableLimit(variableLowLimits, limitObj,
        partIndex, this.getLowLimit());
    if ((this.getLowLimit() == null) || (Float.isFinite(newLimit)))
      this.setLowLimit(limitObj);
  }

  /**
   * On the first change, the old limit is appended through partIndex - 1, then the new one through
   * partIndex. Example: the limit is 5.0 and part 7 brings 5.5, so 5.0 is appended through index 6
   * and 5.5 through index 7.
   */
  private IndexRange<Float> adjustVariableLimit(
      IndexRange<Float> variableLimits, Float newLimit, int partIndex,
      Float currentLimit) {
    if (variableLimits == null) {
      // First change: fill in the current limit up to the previous index
      variableLimits = new IndexRange<Float>();
      variableLimits.appendThroughIndex(currentLimit, partIndex - 1);
    }
    variableLimits.appendThroughIndex(newLimit, partIndex);
    return variableLimits;
  }

  /**
   * With no recorded variation, every part index gets the current high limit.
   */
  public Float getVariableHighLimit(int partIndex) {
    if (variableHighLimits == null) {
      return getHighLimit();
    } else {
      return variableHighLimits.find(partIndex);
    }
  }

  public Float getVariableLowLimit(int partIndex) {
    if (variableLowLimits == null) {
      return getLowLimit();
    } else {
      return variableLowLimits.find(partIndex);
    }
  }

  public boolean isVariableLimits() {
    return variableLimits;
  }

  /**
   * The three scale names return boxed Short values. "Special Meanings" joins the set flags with
   * trailing spaces, except for "Timestamp", which is added last. Any other name goes to the base
   * class.
   */
  public Object getValue(String valueName) throws UnsupportedOperationException {
    if (valueName.equals("Result Scale"))
      return getRes_scal();
    else if (valueName.equals("High Limit Scale"))
      return getHlm_scal();
    else if (valueName.equals("Low Limit Scale"))
      return getLlm_scal();
    else if (valueName.equals("Special Meanings")) {
      StringBuilder sm = new StringBuilder();

      if (isLotTest())
        sm.append("Lot ");

      if (isWaferIdTest)
        sm.append("WaferId ");

      if (isXTest)
        sm.append("X ");

      if (isYTest)
        sm.append("Y ");

      if (isSerialIdTest)
        sm.append("Unique Part ID ");

      if (isSiteTest)
        sm.append("Test Site ");

      if (isTimestampTest)
        sm.append("Timestamp");

      return sm.toString();
    } else
      return super.getValue(valueName);
  }

  /**
   * When the option is on and units are non-empty, the base text is followed by the unit in
   * parentheses, e.g. "(mV)" under scaled display with res_scal 3 and units "V".
   */
  public String toString() {
    if ((NewOptionsManager.getInstance()
        .optionIsTrue("Include Units in Displayed Test Name"))
        && (units != null) && (!units.isEmpty())) {
      StringBuilder sb = new StringBuilder(super.toString());
      sb.append("(");
      if (NewOptionsManager.getInstance().optionIsTrue(
          "Display Scaled Test Results")) {
        sb.append(scaleUnit());
      } else
        sb.append(units);
      sb.append(")");
      return sb.toString();
    } else
      return super.toString();
  }

  public boolean isXTest() {
    return isXTest;
  }

  public void setXTest(boolean isXTest) {
    this.isXTest = isXTest;
  }

  public boolean isYTest() {
    return isYTest;
  }

  public void setYTest(boolean isYTest) {
    this.isYTest = isYTest;
  }

  public boolean isWaferIdTest() {
    return isWaferIdTest;
  }

  public void setWaferIdTest(boolean isWaferIdTest) {
    this.isWaferIdTest = isWaferIdTest;
  }

  public boolean isSerialIdTest() {
    return isSerialIdTest;
  }

  public void setSerialIdTest(boolean isSerialIdTest) {
    this.isSerialIdTest = isSerialIdTest;
  }

  public boolean isSiteTest() {
    return isSiteTest;
  }

  public void setSiteTest(boolean isSiteTest) {
    this.isSiteTest = isSiteTest;
  }

  public boolean isLotTest() {
    return isLotTest;
  }

  public void setLotTest(boolean isLotTest) {
    this.isLotTest = isLotTest;
  }

  public boolean isTimestampTest() {
    return isTimestampTest;
  }

  public void setTimestampTest(boolean isTimestampTest) {
    this.isTimestampTest = isTimestampTest;
  }

  public TestSubType getSubType() {
    return TestSubType.parametric;
  }

  public void setValue(String valueName, String value)
      throws UnsupportedOperationException {
    try {
      // Any name containing "Scale" is parsed as a short and never reaches super.setValue, even if
      // it matches none of the three names below. A value that will not parse is logged and
      // ignored, and the test is left unchanged.
      if (valueName.contains("Scale")) {
        short valueShort = Short.parseShort(value);

        // Result Scale goes through setRes_scal so that the cached scaling power is cleared.
        if (valueName.equals("Result Scale"))
          setRes_scal(valueShort);
        else if (valueName.equals("Low Limit Scale"))
          setLlm_scal(valueShort);
        else if (valueName.equals("High Limit Scale"))
          setHlm_scal(valueShort);

      } else
        super.setValue(valueName, value);
    } catch (NumberFormatException nfe) {
      Logger.getLogger("spry.model").info(nfe.toString());
    }
  }

}
