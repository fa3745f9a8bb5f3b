package spry.util;

import com.google.common.base.Joiner;

import java.beans.IndexedPropertyDescriptor;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;
import java.util.stream.Collectors;

import spry.model.Pin;
import spry.model.Test;
import spry.model.Wafer;
import spry.model.bin.Bin;
import spry.model.part.PartInsertion;

public class StringUtils {

    /**
     * Cached once at class load; the format methods below call getInstance() themselves.
     */
    private static NewOptionsManager om = NewOptionsManager.getInstance();

    public static DateFormat dateOnly = new SimpleDateFormat("yyyy-MM-dd");
    private static DateFormat timeOnly = new SimpleDateFormat("HH:mm:ss");

    /**
     * Surrounds the given string with html and b tags for boldfacing. Useful for JLabel text.
     * 
     * @param input
     *            the input string
     * @return the bolded input string html formatted
     */
    public static String convertToBoldHtml(String input) {
        StringBuffer sb = new StringBuffer("<html><b>");
        sb.append(input);
        sb.append("</b></html>");
        return sb.toString();
    }

    /**
     * Return a formatted name for the bin. If there is a bin name and "Include Bin Name in Description" is selected in
     * the options the return will be "&lt;#>&lt;space>&lt;bin name>". Otherwise only bin's toString is returned.
     * 
     * @param bin
     *            a bin
     * @return the formatted bin name
     */
    public static String formatBinName(Bin bin) {
        // With the option on, bin.getNumber() must be non-null whenever the name is. A name that
        // already starts with the number is returned unchanged: number 5 with "5 Fail" gives "5
        // Fail", with "Fail" gives "5 Fail".
        if (bin == null)
            return null;
        if (om.optionIsTrue("Include Bin Name in Description") && bin.getName() != null) {
            if (!bin.getName().startsWith(bin.getNumber().toString())) {
                StringBuilder sb = new StringBuilder();
                sb.append(bin.getNumber());
                sb.append(" ");
                sb.append(bin.getName());
                return sb.toString();
            } else
                return bin.getName();
        } else
            return bin.toString();
    }

    /**
     * Formats a Pin name according to options. The channel, physical and logical names are each appended, space
     * separated, when their option is on (the logical name only if it exists). If none was appended, the channel name
     * is returned.
     * 
     * @param p
     *            a Pin
     * @return a formatted give name
     */
    public static String formatPinName(Pin p) {
        if (p == null)
            return "";
        NewOptionsManager om = NewOptionsManager.getInstance();

        StringBuilder sb = new StringBuilder();

        // Only the Boolean.TRUE instance counts as on; null or any other value leaves that part
        // out.
        if (om.getOption("Describe Pin With Channel Name") == Boolean.TRUE) {
            sb.append(p.getChan_nam());
        }

        if (om.getOption("Describe Pin With Physical Name") == Boolean.TRUE) {
            if (sb.length() > 0)
                sb.append(" ");
            sb.append(p.getPhy_nam());
        }

        if (p.getLog_nam() != null && om.getOption("Describe Pin With Logical Name") == Boolean.TRUE) {
            if (sb.length() > 0)
                sb.append(" ");
            sb.append(p.getLog_nam());
        }

        if (sb.length() == 0)
            sb.append(p.getChan_nam()); // The default is the channel name.

        return sb.toString();
    }

    /**
     * Returns a string containing the stack trace of a throwable, essentially the same string printStackTrace would
     * output to stdout.
     * 
     * @param t
     *            a Throwable
     * @return the stack of that Throwable as a string
     */
    public static String getStackTraceString(Throwable t) {
        StringWriter sw = new StringWriter();
        t.printStackTrace(new PrintWriter(sw));
        return sw.toString();
    }

    /**
     * Returns the standard string used in the app for displaying datetimes. Takes as an input an epoch time in
     * seconds.
     * 
     * @param value
     *            epoch time in seconds
     * @return standard datetime string
     */
    public static String makeDateTime(long value) {
        // Seconds are scaled to milliseconds for Date: 1700000000 becomes 1700000000000.
        Date date = new Date(value * 1000L);
        return makeDateTime(date);
    }

    /** The current datetime format */
    protected static SimpleDateFormat dtFormat  = null;

    /**
     * The time zone is set again on every call, so toggling the UTC option takes effect on the
     * next format or parse without a restart. The format object itself is created only once.
     */
    private static void defineFormat() {
        if (dtFormat == null)
            dtFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        if (NewOptionsManager.getInstance().optionIsTrue("Use UTC Instead of Local Time"))
            dtFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
        else
            dtFormat.setTimeZone(TimeZone.getDefault());
    }

    /**
     * Same per-call time zone refresh as defineFormat, applied to the shared date-only format.
     */
    private static void defineDateOnlyFormat() {
        if (NewOptionsManager.getInstance().optionIsTrue("Use UTC Instead of Local Time"))
            dateOnly.setTimeZone(TimeZone.getTimeZone("GMT"));
        else
            dateOnly.setTimeZone(TimeZone.getDefault());
    }

    private static void defineTimeOnlyFormat() {
        if (NewOptionsManager.getInstance().optionIsTrue("Use UTC Instead of Local Time"))
            timeOnly.setTimeZone(TimeZone.getTimeZone("GMT"));
        else
            timeOnly.setTimeZone(TimeZone.getDefault());
    }

    /**
     * Returns the date in local (whichever it is based on options) time zone. Returns the empty string if date is null.
     * Produces a formatted date string using "yyyy-MM-dd" format.
     * 
     * @param date
     *            the date
     * @return a formatted string of the date (in local time) or the empty string if input is null
     */
    public static String makeDate(Date date) {
        if (date == null)
            return "";
        defineDateOnlyFormat();
        return dateOnly.format(date);
    }

    /**
     * Returns the time in local (whichever it is based on options) time zone. Returns the empty string if date is null.
     * Produces a formatted date string using "HH:mm:ss" format.
     * 
     * @param date
     *            the date
     * @return a formatted string of the date (in local time) or the empty string if input is null
     */
    public static String makeTime(Date date) {
        if (date == null)
            return "";
        defineTimeOnlyFormat();
        return timeOnly.format(date);
    }

    /**
     * Returns a formatted string of the datetime from an input datetime (assumed to be in GMT). The format for
     * represented datetimes everywhere in the app is: "yyyy-MM-dd HH:mm:ss".
     * 
     * @param date
     *            a datetime as a date
     * @return a formatted datetime string
     */
    public static String makeDateTime(Date date) {
        if (date == null)
            return "";
        defineFormat();
        return dtFormat.format(date);
    }

    /**
     * Parses a datetime string according to the formats used in this app into a date.
     * 
     * @param dtStr
     *            the datetime string
     * @return Date object
     */
    public static Date parseDateTime(String dtStr) {
        if (dtStr == null)
            return null;
        // Parsing follows the same UTC option as formatting, so a string made by makeDateTime
        // parses back to the same instant. Unparseable text yields null rather than an exception.
        defineFormat();
        try {
            return dtFormat.parse(dtStr);
        } catch (ParseException pe) {
            return null;
        }
    }

    /**
     * Takes an indexed property and calls the read method for each index until we stop getting values. For complex
     * records, the getter is often the only way stop the index iteration.
     * 
     * @param descriptor
     *            property descriptor defining the indexed value
     * @param record
     *            the record object
     * @return index values concatenated in brackets, space separated such that each value can be
     *         <code>cat[0].split(" ");</code>
     * 
     */
    public static String getValuesString(IndexedPropertyDescriptor descriptor, Object record) {
        System.out.println(descriptor.getDisplayName());
        StringBuffer values = new StringBuffer("[");
        Method method = descriptor.getIndexedReadMethod();
        int nullsSeen = 0;
        try {
            int valueIndex = 0;
            // The loop ends when the getter throws IndexOutOfBoundsException (caught below) or
            // after 500 nulls in a row. Any non-null value resets the null count.
            while (nullsSeen < 500) {
                Object args[] = new Object[1];
                args[0] = valueIndex;
                Object result = method.invoke(record, args);
                if (result != null) {
                    // Each value is followed by a space, so the result keeps a trailing space
                    // before "]", e.g. "[a b ]". No values gives "[]".
                    values.append(result);
                    values.append(" ");
                    nullsSeen = 0;
                } else
                    nullsSeen++;
                valueIndex++;
            }
            if (nullsSeen >= 500)
                System.out.println("Did not seen expected index stop exception for " + descriptor.getDisplayName());
        } catch (InvocationTargetException ite) {
            if (!(ite.getTargetException() instanceof IndexOutOfBoundsException))
                ite.printStackTrace();
        } catch (IllegalAccessException iae) {
            iae.printStackTrace();
        }
        values.append("]");
        return values.toString();
    }

    /**
     * Takes an input string representing one or more tokens. e.g. "ab cd ef" and returns the string up to but not
     * including the first space character. (e.g. "ab" from the above) If there is no space character, the original value
     * is returned.
     * 
     * @param value
     *            input value
     * @return truncated string (up to but not including a space) or originally input string
     */
    public static String truncateAtSpace(String value) {
        // value must be non-null; a leading space returns the empty string.
        int spaceIndex = value.indexOf(" ");
        if (spaceIndex > -1)
            return value.substring(0, spaceIndex);
        else
            return value;
    }

    /**
     * Returns a space delimited list of failed test names. The default is to return the empty string. The joined list
     * is cut to at most 32000 characters.
     * 
     * @param part
     *            a part insertion whose failed tests will be included
     * @param firstOnly
     *            if true only the first failure is returned
     * @return the failed test string
     */
    public static String getFailedTestsString(PartInsertion part, boolean firstOnly) {
        // part must be non-null. With firstOnly, "first" is whatever the collection's iterator
        // yields first.
        Collection<Test> failedTests = part.getFailedTests();
        if (failedTests == null || failedTests.isEmpty())
            return "";
        if (firstOnly)
            return failedTests.iterator().next().toString();
        else {
            // Null tests are skipped. The 32000 cut is by characters and can split a test name.
            String str = Joiner.on(" ").skipNulls().join(failedTests);
            if (str.length() > 32000)
                return str.substring(0, 32000);
            else
                return str;
        }
    }

    /**
     * Surrounds a given string with quotes and returns as a string.
     * 
     * @param input
     *            the string to get quoted
     * @return the quoted value
     */
    public static String quoteValue(String input) {
        // Null and empty input both give a pair of quotes. Quotes inside input are not escaped.
        if (input == null)
            return "\"\"";
        StringBuilder sb = new StringBuilder("\"");
        sb.append(input).append("\"");
        return sb.toString();
    }

    /**
     * Takes a Short that should be a single byte and returns it as a 2 digit hex formatted string.
     * 
     * @param value
     *            a short value object
     * @return the 2 digit hexstring (e.g. 0x0f)
     */
    public static String hexFormatShort(Short value) {
        if (value == null)
            return "";
        // Only the low 8 bits are kept and printed unsigned: 255 gives 0xff, 300 (0x12c) gives
        // 0x2c.
        return String.format("0x%02x", value.byteValue());
    }

    /**
     * Returns the input string or the empty string if the input is null.
     * 
     * @param value
     *            input string
     * @return return input or empty string If the input is null
     */
    public static String emptyIfNull(String value) {
        if (value == null)
            return "";
        else
            return value;
    }

    /**
     * Creates an html string with the two parameters on two lines... by outputting: &lt;html>line1&lt;br>line2&lt;/html>
     * It also replaces all whitespace with &amp;nbsp; so you can use this for JList lines that have special spacing or
     * justification. If you specify center==true then it will also wrap the entire thing in &lt;center>&lt;/center>
     * 
     * @param firstLine
     *            the first line of text
     * @param secondLine
     *            the second line of text
     * @param center
     *            whether to surround with center tags
     * @return a html string with two lines separated by a break
     */
    public static String makeHtmlWithBreak(String firstLine, String secondLine, boolean center) {
        StringBuilder sb = new StringBuilder("<html>");
        if (center)
            sb.append("<center>");
        sb.append(firstLine).append("<br>").append(secondLine);
        if (center)
            sb.append("</center>");
        sb.append("</html>");
        // The whitespace replacement runs over the whole string. The tags added here contain no
        // whitespace, so only the text changes, and markup with spaces inside the lines would be
        // broken. A null line prints as "null".
        return sb.toString().replaceAll("\\s", "&nbsp;");
    }

    /**
     * Converts a string like "a OR b* OR c" to a regex where each alternative matches anywhere and * matches any
     * characters.
     * 
     * @param rawFilter
     *            the raw string with OR separating alternatives
     * @return converted string, or null if the input is null or empty
     */
    public static String transformStringFilter(String rawFilter) {
        if (rawFilter == null || rawFilter.length() == 0)
            return null;
        // Only uppercase OR with whitespace on both sides splits. Other regex characters in each
        // part pass through unescaped.
        String[] filters = rawFilter.split("\\s+OR\\s+");
        List<String> fixedFilters = new ArrayList<String>();
        for (String f : filters) {
            StringBuilder builder = new StringBuilder();
            builder.append("*").append(f).append("*");
            // Each part is wrapped in '*' and every '*' becomes ".*": "a OR b*" gives
            // ".*a.*|.*b.*.*".
            fixedFilters.add(builder.toString().replaceAll("\\*", ".\\*"));
        }
        String combinedFilter = fixedFilters.stream().collect(Collectors.joining("|"));
        return combinedFilter;
    }

    /**
     * Same as getWaferStr(Wafer wafer) but for a given part's actual wafer. Returns the empty string if null.
     * 
     * @param part
     *            a part insertion
     * @return the formatted wafer string
     */
    public static String getWaferStr(PartInsertion part) {
        // part must be non-null; only its wafer may be null.
        if (part.getWafer() != null) {
            Wafer wafer = part.getWafer();
            return getWaferStr(wafer);
        } else
            return "";
    }

    /**
     * Returns a formatted wafer string. Returns the empty string if null.
     * 
     * @param wafer
     *            a wafer object
     * @return the formatted wafer string
     */
    public static String getWaferStr(Wafer wafer) {
        if (wafer == null)
            return "";
        // The lot prefix and hyphen appear only when a lot exists. A one-character id is
        // zero-padded: lot L1 with id 7 gives "L1-07", no lot gives "07". Without the option the
        // id is returned unpadded. The id must be non-null.
        if (om.optionIsTrue("Include Lot in Waferid")) {
            StringBuilder combined = new StringBuilder();
            if (wafer.getLot() != null)
                combined.append(wafer.getLot().toString());
            if (combined.length() > 0)
                combined.append("-");
            if (wafer.getId().length() == 1)
                combined.append("0");
            combined.append(wafer.getId());
            return combined.toString();
        } else
            return wafer.getId();
    }

}
