package spry.ui.util;

import java.text.DecimalFormat;
import java.text.FieldPosition;
import java.text.Format;
import java.text.NumberFormat;
import java.text.ParsePosition;
import java.util.IllegalFormatException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.SwingConstants;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellRenderer;

/**
 * Table cell renderer that shows numbers through a Format; other values as text.
 * The static factories give the formats used for yields, Cpk and test results.
 */
public class NumberRenderer extends DefaultTableCellRenderer {

	private static final long serialVersionUID = 1L;

	private final Format formatter;

	public NumberRenderer(NumberFormat format) {
		this((Format) format);
	}

	private NumberRenderer(Format format) {
		this.formatter = format;
		setHorizontalAlignment(SwingConstants.RIGHT);
	}

	public Format getFormatter() {
		return formatter;
	}

	@Override
	protected void setValue(Object value) {
		if (value instanceof Number && formatter != null) {
			double d = ((Number) value).doubleValue();
			setText(Double.isNaN(d) || Double.isInfinite(d) ? value.toString() : formatter.format(value));
		} else {
			setText(value == null ? "" : value.toString());
		}
	}

	/** @return a new renderer showing fractions as percentages */
	public static NumberRenderer getPercentRenderer() {
		return new NumberRenderer(NumberFormat.getPercentInstance());
	}

	public static TableCellRenderer getCpkRenderer() {
		return new NumberRenderer(getCpkFormat());
	}

	public static TableCellRenderer getScientificRenderer() {
		return new NumberRenderer(getScientificFormat());
	}

	/** @return a new format for yields (fractions shown as percent with two decimals) */
	public static NumberFormat getYieldFormat() {
		return new DecimalFormat("0.00%");
	}

	public static DecimalFormat getCpkFormat() {
		return new DecimalFormat("0.00");
	}

	/** @return a new format for test results: four significant digits with an exponent */
	public static Format getScientificFormat() {
		return new DecimalFormat("0.000E0");
	}

	/**
	 * @param cFormat a C printf format such as the C_RESFMT of a PTR ("%7.3f", "%10.4e", "%d")
	 * @return a format that formats a number with it; numbers it cannot format are shown scientific
	 */
	public static Format getStringFormatRenderer(String cFormat) {
		return new CFormat(cFormat);
	}

	/**
	 * A printf style number format.
	 */
	private static class CFormat extends Format {

		private static final long serialVersionUID = 1L;

		private static final Pattern SPEC = Pattern.compile("%([-#+ 0,(]*)(\\d+)?(\\.\\d+)?(hh|h|ll|l|L|q|j|z|t)?([diouxXeEfFgGaA])");

		private final String format;

		private final boolean integral;

		private final Format fallback = getScientificFormat();

		CFormat(String cFormat) {
			String f = cFormat == null ? "" : cFormat.trim();
			Matcher m = SPEC.matcher(f);
			boolean isInt = false;
			String javaFormat = null;
			if (m.find()) {
				String conv = m.group(5);
				isInt = "diouxX".contains(conv);
				if (conv.equals("i") || conv.equals("u")) {
					conv = "d";
				} else if (conv.equals("F")) {
					conv = "f";
				}
				String flags = m.group(1);
				if (!isInt) {
					flags = flags.replace("#", "");
				}
				javaFormat = f.substring(0, m.start()).replace("%", "%%") + "%" + flags
						+ (m.group(2) == null ? "" : m.group(2))
						+ (m.group(3) == null || isInt ? "" : m.group(3))
						+ conv + f.substring(m.end()).replace("%", "%%");
			}
			this.format = javaFormat;
			this.integral = isInt;
		}

		@Override
		public StringBuffer format(Object obj, StringBuffer toAppendTo, FieldPosition pos) {
			if (!(obj instanceof Number)) {
				return toAppendTo.append(obj);
			}
			Number n = (Number) obj;
			if (format != null) {
				try {
					Object arg = integral ? (Object) Math.round(n.doubleValue()) : (Object) n.doubleValue();
					return toAppendTo.append(String.format(format, arg).trim());
				} catch (IllegalFormatException e) {
					// use the fallback
				}
			}
			return fallback.format(n, toAppendTo, pos);
		}

		@Override
		public Object parseObject(String source, ParsePosition pos) {
			return fallback.parseObject(source, pos);
		}
	}
}
