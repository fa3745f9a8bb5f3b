/*
 * Formats numbers as one decimal place plus a K, M or G suffix for thousands, millions and
 * billions; parsing is unsupported and returns null.
 */
package spry.ui.util;

import java.text.FieldPosition;
import java.text.NumberFormat;
import java.text.ParsePosition;

public class CompressedNumberFormat extends NumberFormat {

    private static final long serialVersionUID = 1L;

	public CompressedNumberFormat() {
  }

  @Override
  public Number parse(String source, ParsePosition parsePosition) {
      // parsing is not supported
    return(null);
  }

  @Override
  public StringBuffer format(double number, StringBuffer toAppendTo,
                             FieldPosition pos) {
      String letter = "";
      double factor = 1;
      // The comparisons are strict: 1500 gives "1.5K" and 2500000 gives "2.5M", but exactly 1000
      // stays "1000.0", and negative numbers never get a suffix.
      if (number > 1000000000) {
          letter = "G";
          factor = 1000000000;
      } else if (number > 1000000) {
          letter = "M";
          factor = 1000000;
      } else if (number > 1000) {
          letter = "K";
          factor = 1000;
      }
      
      // String.format uses the default locale, so the decimal separator can differ between
      // machines.
      toAppendTo.append(String.format("%.1f",(number / factor)));
      toAppendTo.append(letter);
    return(toAppendTo);
  }

  @Override
  public StringBuffer format(long number, StringBuffer toAppendTo,
		                     FieldPosition pos) {
    return(format((double)number, toAppendTo, pos));
  }
}
