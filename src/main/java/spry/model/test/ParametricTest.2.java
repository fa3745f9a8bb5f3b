/*
 * Models a numeric test built from a parametric test record. It keeps the record's raw limits,
 * scale exponents, format strings and units alongside the limits held by the base Test. The
 * overridden limit and unit setters write both copies, so scaled display reads the local fields
 * while getLowLimit and getHighLimit return the base values. The format methods choose scaling and
 * format strings from global display options. When later records carry different limits,
 * compareLimits builds per-part ranges so each part index can look up the limit in force for it.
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

/* ParametricTest instances define a numeric test. This is just a test
 * with a specific subtype. */
public class ParametricTest extends Test implements Cloneable, ScalableTest {

    /**
     * Shared by every instance and used only to report duplicate format flags in formatValue;
     * setValue logs to a different logger.
     */
    private static Logger logger = Logger.getLogger("spry.model.test");

    /**
     * The record fields are all transient, so default Java serialization leaves them out.
     */
    private transient short res_scal;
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
     * Special-meaning flags reported through getValue("Special Meanings"). Only isTimestampTest is
     * set inside this class, by init; the rest change only through their public setters.
     */
    private transient boolean isXTest = false;
    private transient boolean isYTest = false;
    private transient boolean isWaferIdTest = false;
    private transient boolean isSerialIdTest = false;
    private transient boolean isSiteTest = false;
    private transient boolean isLotTest = false;
    private transient boolean isTimestampTest = false;

    /**
     * Set once compareLimits sees a differing limit and never cleared here. Each range stays null
     * until its own side first changes, and while it is null getVariableLowLimit or
     * getVariableHighLimit return the base limit.
     */
    private transient boolean variableLimits = false;
    private transient IndexRange<Float> variableHighLimits = null;
    private transient IndexRange<Float> variableLowLimits = null;
    
    /**
     * Maps a scale exponent to the prefix written before the unit. A positive exponent gives a
     * smaller unit: 3 gives "m", so 0.0025 V scaled by 10^3 reads as about 2.5 mV, while -3 gives
     * "K".
     */
    public static final ImmutableMap<Short, String> scalePrefixes = new ImmutableMap.Builder<Short, String>()
            .put((short) 15, "f").put((short) 12, "p").put((short) 9, "n").put((short) 6, "u").put((short) 3, "m")
            .put((short) 2, "%").put((short) 0, "").put((short) -3, "K").put((short) -6, "M").put((short) -9, "G")
            .put((short) -12, "T").build();

    public ParametricTest(long num, String name) {
        super(num, name);
        init();
    }

    /* Build a parametric test from a parametric test record. */
    public ParametricTest(PTR ptr) {
        // Raw fields are copied first. The limit setters below then write the same values into
        // lo_limit and hi_limit when a limit is present. When the record flags a limit as absent,
        // the raw number is kept and the base limit becomes null.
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
     * Marks a timestamp test when the name contains START_DATE or START_TIME; a null name leaves
     * the flag false.
     */
    private void init() {
        if (getName() != null && ( getName().contains("START_DATE") 
                                || getName().contains("START_TIME"))) {
            isTimestampTest = true;
        }
    }

    @Override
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

    @Override
    public void setHighLimit(Float highLimit) {
        // A null limit clears only the base value, and hi_limit keeps its last number. The format
        // methods check getHighLimit first and return an empty string in that case.
        if (highLimit != null) {
            setHi_limit(highLimit);
        }
        super.setHighLimit(highLimit);
    }

    @Override
    public void setLowLimit(Float lowLimit) {
        if (lowLimit != null) {
            setLo_limit(lowLimit);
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

    @Override
    public short getRes_scal() {
        return res_scal;
    }

    public void setRes_scal(short res_scal) {
        // Clears the cached power so the next scaleValue call recomputes it; without this, results
        // would keep the old exponent.
        valuePower = null;
        this.res_scal = res_scal;
    }

    public long getTest_num() {
        return this.getNumber();
    }

    public void setTest_num(long test_num) {
        this.setNumber(test_num);
    }

    public String getTest_txt() {
        return this.getName();
    }

    public String getUnits() {
        return units;
    }

    public void setUnits(String units) {
        this.units = units;
    }

    @Override
    public void setUnit(String unit) {
        this.setUnits(unit);
        super.setUnit(unit);
    }
    
    /** Clones the parametric test. */
    @Override
    public Object clone() throws CloneNotSupportedException {
        // Only the record fields are assigned here. The special-meaning flags, the variable-limit
        // state and the cached power are left as super.clone produced them.
        ParametricTest copy = (ParametricTest) super.clone();
        copy.res_scal = this.res_scal;
        copy.lo_limit = this.lo_limit;
        copy.llm_scal = this.llm_scal;
        copy.opt_flag = this.opt_flag;
        copy.c_llmfmt = this.c_llmfmt;
        copy.hlm_scal = this.hlm_scal;
        copy.c_hlmfmt = this.c_hlmfmt;
        copy.alarm_id = this.alarm_id;
        copy.hi_spec = this.hi_spec;
        copy.hi_limit = this.hi_limit;
        copy.lo_spec = this.lo_spec;
        copy.c_resfmt = this.c_resfmt;
        copy.units = this.units;
        return copy;
    }

    @Override
    public Float getHighLimit() {
        return super.getHighLimit();
    }

    @Override
    public Float getLowLimit() {
        return super.getLowLimit();
    }

    @Override
    public String getTSRTypeCode() {
        return "P";
    }

    /**
     * Caches 10^res_scal for scaleValue; null means not yet computed, or reset by setRes_scal.
     */
    private Float valuePower = null;

    public float scaleValue(float value) {
        // Example: res_scal 3 caches 1000, so 0.0025 becomes about 2.5. A zero exponent short-cuts
        // to 1.
        if (valuePower == null) {
            if (this.getRes_scal() == 0) {
                valuePower = 1f;
            } else {
                valuePower = (float) Math.pow(10, this.getRes_scal());
            }
        }
        return value * valuePower;
    }

    public float scaleResult(float result) {
        return this.scaleValue(result);
    }

    public float scaleLowLimit() {
        // Unlike scaleValue, the power is recomputed on each call from the raw lo_limit and the
        // low-limit exponent. For example, 0.001 with llm_scal 3 gives about 1.0.
        return this.lo_limit * (float) Math.pow(10, this.getLlm_scal());
    }

    public float scaleHighLimit() {
        return this.hi_limit * (float) Math.pow(10, this.getHlm_scal());
    }

    /**
     * Formats the value with the printf-style string. It falls back to Float.toString when the
     * string is null or String.format throws a format exception. Only duplicate flags are logged;
     * other format errors fall back silently.
     */
    private String formatValue(String formatString, float scaledValue) {
        try {
            if (formatString != null) {
                return String.format(formatString, Float.valueOf(scaledValue));
            }
        } catch (IllegalFormatConversionException | MissingFormatWidthException | UnknownFormatConversionException e) {
            // Do nothing, default to value.
        } catch (DuplicateFormatFlagsException df) {
            logger.info(new StringBuilder(df.toString()).append(" for format ").append(formatString)
                .append(" for test ").append(this).toString());
        } catch (IllegalFormatException ife) {
            // Do nothing, default to value.
        }
        return Float.toString(scaledValue);

    }

    public String formatResult(float result) {
        // Options are checked in a fixed priority: scaled with the format string, unscaled with
        // the format string, scaled plain, then the raw float. The first enabled option wins.
        if (NewOptionsManager.getInstance().optionIsTrue("Display Scaled Test Results Using Format String")) {
            return formatValue(getC_resfmt(), this.scaleResult(result));
        } else if (NewOptionsManager.getInstance().optionIsTrue("Display Unscaled Test Results Using Format String")) {
            return formatValue(getC_resfmt(), result);
        } else if (NewOptionsManager.getInstance().optionIsTrue("Display Scaled Test Results")) {
            return Float.toString(this.scaleResult(result));
        }
        return Float.toString(result);
    }

    public String formatLowLimit(boolean showUnitIfScaled) {
        // Without a low limit, the result is an empty string and no option is read.
        if (this.getLowLimit() == null) {
            return "";
        }
        if (NewOptionsManager.getInstance().optionIsTrue("Display Scaled Test Results Using Format String")) {
            // With units requested, the scaled limit and the unit prefixed for llm_scal are joined
            // by a space. For example, format "%.2f", scaled value 1 and unit "V" with llm_scal 3
            // give "1.00 mV".
            if (showUnitIfScaled) {
                return String.format("%s %s", formatValue(getC_llmfmt(), this.scaleLowLimit()),
                        scaleUnit(units, this.getLlm_scal()));
            }
            return formatValue(getC_llmfmt(), this.scaleLowLimit());
        } else if (NewOptionsManager.getInstance().optionIsTrue("Display Unscaled Test Results Using Format String")) {
            // The unscaled branches use the base limit rather than lo_limit. The two match
            // whenever a non-null limit was set through setLowLimit.
            return formatValue(getC_llmfmt(), this.getLowLimit());
        } else if (NewOptionsManager.getInstance().optionIsTrue("Display Scaled Test Results")) {
            return Float.toString(this.scaleLowLimit());
        } else {
            return Float.toString(this.getLowLimit());
        }
    }

    /**
     * Mirrors formatLowLimit, using the high-limit format string, hi_limit and hlm_scal.
     */
    public String formatHighLimit(boolean showUnitIfScaled) {
        if (this.getHighLimit() == null) {
            return "";
        }
        if (NewOptionsManager.getInstance().optionIsTrue("Display Scaled Test Results Using Format String")) {
            if (showUnitIfScaled) {
                return String.format("%s %s", formatValue(getC_hlmfmt(), this.scaleHighLimit()),
                        scaleUnit(units, this.getHlm_scal()));
            }
            return formatValue(getC_hlmfmt(), this.scaleHighLimit());
        } else if (NewOptionsManager.getInstance().optionIsTrue("Display Unscaled Test Results Using Format String")) {
            return formatValue(getC_hlmfmt(), this.getHighLimit());
        } else if (NewOptionsManager.getInstance().optionIsTrue("Display Scaled Test Results")) {
            return Float.toString(this.scaleHighLimit());
        } else {
            return Float.toString(this.getHighLimit());
        }
    }

    /**
     * Returns the prefix for the given exponent followed by the unit, or an empty string for a
     * null unit. Scale 0 maps to an empty prefix, so the unit is unchanged.
     */
    private String scaleUnit(String unit, short scale) {
        if (unit == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        sb.append(scalePrefixes.get(scale))
            .append(unit);
        return sb.toString();
    }

    public String scaleUnit() {
        // A zero result scale or a percent unit returns the unit without a prefix, so "%" is never
        // prefixed. Otherwise, for example, res_scal 6 with "A" gives "uA".
        if (this.getRes_scal() == 0 || (units != null && units.equals("%"))) {
            return units;
        }
        StringBuilder sb = new StringBuilder();
        sb.append(scalePrefixes.get(this.getRes_scal()))
            .append(units);
        return sb.toString();
    }

    /* Compare the given limits to see if they are different than the existing
     * limits. If they are not the same then change the low/high limits and set
     * a flag to note that this test has variable limits. */
    @Override
    public void compareLimits(Float lowLimit, Float highLimit, Logger logger, int partIndex) {

        // Acts only when both the incoming and current limits exist. Float.compare treats NaN as
        // equal to NaN and 0.0 as different from -0.0, so a repeated NaN limit is not counted as a
        // change.
        if (lowLimit != null && getLowLimit() != null && Float.compare(lowLimit, getLowLimit()) != 0) {
            variableLimits = true;
            adjustVariableLowLimit(lowLimit, partIndex);
        }

        if (highLimit != null && getHighLimit() != null && Float.compare(highLimit, getHighLimit()) != 0) {
            adjustVariableHighLimit(highLimit, partIndex);
            variableLimits = true;
        }
    }

    /**
     * Records the new limit for partIndex, and makes it the base limit only when it is finite. An
     * infinite or NaN limit is kept in the range while the earlier base limit stays.
     */
    private void adjustVariableHighLimit(float newLimit, int partIndex) {
    	Float limitObj = Float.valueOf(newLimit);
		variableHighLimits = adjustVariableLimit(variableHighLimits, limitObj, partIndex, getHighLimit());
		if (getHighLimit() == null || Float.isFinite(newLimit)) {
			setHighLimit(limitObj);
		}
	}

	private void adjustVariableLowLimit(float newLimit, int partIndex) {
		Float limitObj = Float.valueOf(newLimit);
		variableLowLimits = adjustVariableLimit(variableLowLimits, limitObj, partIndex, getLowLimit());
		if (getLowLimit() == null || Float.isFinite(newLimit)) {
			setLowLimit(limitObj);
		}
	}

	/**
	 * On the first change, a new range is seeded with the limit in force before it, through
	 * partIndex - 1, and then the new limit is appended through partIndex. Example: base low limit
	 * 1.0 and part 5 reporting 1.5 append 1.0 through 4 and 1.5 through 5, and the base becomes
	 * 1.5.
	 */
	private IndexRange<Float> adjustVariableLimit(IndexRange<Float> current, Float newLimit,
			int partIndex, Float currentLimit) {
		if (current == null) {
			current = new IndexRange<Float>();
			current.appendThroughIndex(currentLimit, partIndex - 1);
		}
		current.appendThroughIndex(newLimit, partIndex);
		return current;
	}

    /**
     * Once limits have varied, the limit is looked up by part index in the range. Before that,
     * every index gets the base high limit.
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
    
	@Override
	public boolean isVariableLimits() {
		return variableLimits;
	}

    /**
     * The three scale names return the stored exponents boxed as Short. "Special Meanings" joins
     * the set flags, each followed by a space except Timestamp, so a lot test that is also an X
     * test gives "Lot X ". Any other name goes to the base class.
     */
    @Override
    public Object getValue(String valueName) throws UnsupportedOperationException {
        if (valueName.equals("Result Scale")) {
            return getRes_scal();
        } else if (valueName.equals("High Limit Scale")) {
            return getHlm_scal();
        } else if (valueName.equals("Low Limit Scale")) {
            return getLlm_scal();
        } else if (valueName.equals("Special Meanings")) {
            StringBuilder sm = new StringBuilder();
            if (this.isLotTest()) {
                sm.append("Lot ");
            }
            if (this.isWaferIdTest) {
                sm.append("WaferId ");
            }
            if (this.isXTest) {
                sm.append("X ");
            }
            if (this.isYTest) {
                sm.append("Y ");
            }
            if (this.isSerialIdTest) {
                sm.append("Unique Part ID ");
            }
            if (this.isSiteTest) {
                sm.append("Test Site ");
            }
            if (this.isTimestampTest) {
                sm.append("Timestamp");
            }
            return sm.toString();

        }
        return super.getValue(valueName);
    }
    
    @Override
    public String toString() {
        // Units are added in parentheses only when the option is on and units are non-empty. With
        // scaled display on, the prefixed unit is used instead, such as "(mV)".
        if (NewOptionsManager.getInstance().optionIsTrue("Include Units in Displayed Test Name") 
                && this.units != null
                && !this.units.isEmpty()) {
            StringBuilder sb = new StringBuilder(super.toString());
            sb.append("(");
            if (NewOptionsManager.getInstance().optionIsTrue("Display Scaled Test Results")) {
                sb.append(this.scaleUnit());
            } else {
                sb.append(this.units);
            }
            sb.append(")");
            return sb.toString();
        }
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

    @Override
    public TestSubType getSubType() {
        return TestSubType.parametric;
    }

    @Override
    public void setValue(String valueName, String value) throws UnsupportedOperationException {
    	try {
    		// Any name containing "Scale" is parsed as a short and handled here; one matching none
    		// of the three names is dropped, not passed on. A NumberFormatException, from here or
    		// from the base class, is only logged, and the old value stays.
    		if (valueName.contains("Scale")) {
    			short valueShort = Short.parseShort(value);
    			if (valueName.equals("Result Scale")) {
    				this.setRes_scal(valueShort);
    			} else if (valueName.equals("Low Limit Scale")) {
    				this.setLlm_scal(valueShort);
    			} else if (valueName.equals("High Limit Scale")) {
    				this.setHlm_scal(valueShort);
    			}
    		} else {
    			super.setValue(valueName, value);
    		}
    	} catch (NumberFormatException nfe) {
                Logger.getLogger("spry.model").info(nfe.toString());
    	}
    }

}
