/*
 * Builds comparators and TableRowSorters for Swing tables and other sorted views. Most comparators
 * here follow one rule: null values sort after non-null ones. configureSorter picks a comparator
 * for each column from its class, and setTableModelSorter and setXYSort install the finished
 * sorter on a JTable. getTestSorter picks a TestSorter mode from a user option each time it is
 * called.
 */
package spry.util;

import com.google.common.primitives.Doubles;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import javax.swing.JTable;
import javax.swing.RowSorter;
import javax.swing.SortOrder;
import javax.swing.table.TableModel;
import javax.swing.table.TableRowSorter;

import spry.model.Test;
import spry.model.test.TestResult;
import spry.model.test.TestResultComparator;
import spry.model.util.NumberStringSorter;
import spry.model.util.TestSorter;

public class SortUtils {

    /**
     * Compares two objects that implement Comparable with each other using normal Comparable logic except the
     * nulls sort last. First does the following:
     * 
     * If (c1==null) and (c2==null) it returns 0 If (c1==null) and (c2!=null) it returns 1 If (c1!=null) and (c2==null)
     * it returns -1 If (c1!=null) and (c2!=null) it returns c1.compareTo(c2);
     * 
     * @param c1
     *            Object 1
     * @param c2
     *            Object 2
     * @return the comparable comparison
     */
    public static <C extends Comparable<C>> int compareComparables(C c1, C c2) {
        // Nulls count as larger than any value, so an ascending sort puts them at the end.
        if (c1 == null)
            if (c2 != null)
                return 1;
            else
                return 0;
        else if (c2 == null)
            return -1;
        else
            return c1.compareTo(c2);
    }

    static Comparator<Object> getComparator() {
        return new Comparator<Object>() {
            @Override
            public boolean equals(Object o) {
                // Identity equality means two comparators from separate calls are never equal.
                return (o == this);
            }

            @Override
            public int compare(Object o1, Object o2) {
                // Raw casts mean a value that is not Comparable throws ClassCastException here
                // rather than falling back to another ordering.
                return compareComparables((Comparable) o1, (Comparable) o2);
            }
        };
    }

    public static TableRowSorter<TableModel> setTableModelSorter(JTable table, TableModel model) {
        TableRowSorter<TableModel> sorter = new TableRowSorter<TableModel>();
        configureSorter(sorter, model);
        table.setRowSorter(sorter);
        return sorter;
    }

    public static <M extends TableModel> void configureSorter(TableRowSorter<M> sorter, M model) {
        sorter.setModel(model);
        NumberStringSorter ns = new NumberStringSorter();
        // Comparators are set only for the columns present now, so columns added to the model
        // later get the sorter's default.
        for (int i = 0; i < model.getColumnCount(); i++) {
            // This is an exact class match, so a column reporting a subclass of TestResult gets
            // the number-string comparator.
            if (model.getColumnClass(i) == TestResult.class)
                sorter.setComparator(i, TestResultComparator.getInstance());
            else
                sorter.setComparator(i, ns);
        }
    }

    public static TableRowSorter<TableModel> setXYSort(JTable table) {
        TableRowSorter<TableModel> trs = null;

        // Set up default sort by X and Y.
        trs = new TableRowSorter<TableModel>();
        trs.setModel(table.getModel());
        // The order is reversed (n2 against n1), so with the DESCENDING keys below, non-null
        // values list from smallest to largest. For example, 3 vs 5 gives 1, the descending key
        // negates it to -1, and 3 comes first.
        Comparator<Short> nullLastComparator = (n1, n2) -> {
            if (n1 == null) {
                if (n2 == null)
                    return 0;
                System.out.println("Return 1 for " + n1 + " " + n2);
                return 1;
            } else if (n2 == null) {
                System.out.println("Return -1 for " + n1 + " " + n2);
                return -1;
            }
            return n2.compareTo(n1);
        };

        List<RowSorter.SortKey> sortKeyList = new ArrayList<RowSorter.SortKey>();
        TableModel dataTM = table.getModel();
        RowSorter.SortKey xKey = null;
        RowSorter.SortKey yKey = null;
        for (int i = 0; i < dataTM.getColumnCount(); i++) {
            if (dataTM.getColumnName(i).equals("X_Location")) {
                xKey = new RowSorter.SortKey(i, SortOrder.DESCENDING);
                // The X key is added as soon as it is found, so it is the primary key.
                sortKeyList.add(xKey);
                trs.setComparator(i, nullLastComparator);
            } else if (dataTM.getColumnName(i).equals("Y_Location")) {
                yKey = new RowSorter.SortKey(i, SortOrder.DESCENDING);
                // The Y key is held back and added after the loop, so it stays secondary even if
                // its column comes before X_Location.
                trs.setComparator(i, nullLastComparator);
            }
        }
        if (yKey != null) {
            sortKeyList.add(yKey);
        }
        // If neither column exists the key list is empty, and the rows keep model order.
        trs.setSortKeys(sortKeyList);
        table.setRowSorter(trs);
        return trs;
    }

    public static Comparator<String> getPercentageSorter() {
        return new Comparator<String>() {
            @Override
            public boolean equals(Object o) {
                return (o == this);
            }

            @Override
            public int compare(String o1, String o2) {

                if (o1 == null) {
                    if (o2 == null)
                        return 0;
                    return 1;
                } else if (o2 == null)
                    return -1;

                // Strip off percentage sign when in place.
                if (o1.endsWith("%"))
                    o1 = o1.substring(0, o1.length() - 1);
                // Only one trailing percent sign is removed, so "12.5%" and "3" both become
                // numbers and are compared as 12.5 and 3.
                if (o2.endsWith("%"))
                    o2 = o2.substring(0, o2.length() - 1);

                try {
                    double d1 = Double.parseDouble(o1);
                    double d2 = Double.parseDouble(o2);
                    // Doubles.compare orders the same way as Double.compare, so NaN sorts after
                    // every other number.
                    return Doubles.compare(d1, d2);
                } catch (NumberFormatException e) {
                    // If either side fails to parse, both stripped strings are compared by
                    // character, so "n/a" against "3" is decided lexically.
                    return o1.compareTo(o2);
                }
            }
        };
    }

    public static Comparator<Test> getTestSorter() {
        // The option is read on each call, so a changed setting affects only sorters created
        // afterward.
        return new TestSorter(NewOptionsManager.getInstance().optionIsTrue("Sort Tests By Test Order") ? 2 : 1);
    }

    /**
     * Returns a comparator that compares two arrays of strings with each other. It checks the first value then the
     * second value if the first values match. If either value is null it is sorted last.
     * 
     * @return a comparator for a pair of strings
     */
    public static Comparator<String[]> getStringArraySorter() {
        return (arr1, arr2) -> {
            String[] v1 = (String[]) arr1;
            String[] v2 = (String[]) arr2;
            int cmp;
            if (v1[0] == null) {
                // When both first elements are null, 0 is returned without looking at the second
                // elements.
                if (v2[0] == null)
                    return 0;
                return 1;
            } else if (v2[0] == null)
                return -1;

            cmp = v1[0].compareTo(v2[0]);
            // Second elements are read only when the first ones tie, and an array shorter than two
            // then throws ArrayIndexOutOfBoundsException. For example, ["a", null] against ["a",
            // "b"] returns 1.
            if (cmp == 0) {
                if (v1[1] == null) {
                    if (v2[1] == null)
                        return 0;
                    else
                        return 1;
                } else if (v2[1] == null)
                    return -1;

                cmp = v1[1].compareTo(v2[1]);
            }
            return cmp;
        };
    }
}
