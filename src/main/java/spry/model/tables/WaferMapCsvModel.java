/*
 * Builds a grid of bin numbers per wafer, with wafers stacked one under another in a single table.
 * makeColumnLists clears all state, reads the wafer-map orientation from the type-20 record, then
 * calls readParts for every wafer. readParts fills the bin table, the row extents and the y range
 * for each wafer, and widens the shared x bounds. getValue then turns a table cell back into a
 * wafer and an (x, y) position. makeColumnLists must run before any getValue call, because
 * wmConfig stays null until then.
 */
package spry.model.tables;

import com.google.common.collect.Maps;
import com.google.common.collect.Table;
import com.google.common.collect.TreeBasedTable;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.stream.Stream;

import spry.model.RecordBasedDataStore;
import spry.model.Wafer;
import spry.model.WaferMapConfiguration;
import spry.model.WaferMapRotation;
import spry.model.bin.Bin;
import spry.model.part.PartInsertion;
import spry.reader.stdf.WCR;
import spry.util.IndexRange;
import spry.util.NewOptionsManager;
import spry.util.Pair;

public class WaferMapCsvModel extends AbstractDataStoreBasedTableModel<PartInsertion> {

    /**
     * Sentinels set so the first part read replaces both bounds; while maxX < minX no parts were
     * seen and getColumnCount returns 0.
     */
    short minX = 32767;
    short maxX = -32768;
    boolean useHardBin = NewOptionsManager.getInstance().optionIsTrue("Use Hard Bin in Summary and Wafer Map");

    private IndexRange<Wafer> sliYRanges = new IndexRange<Wafer>();
    /**
     * For each wafer, bin numbers keyed by column x then row y, after any axis negation; a
     * LinkedHashMap keeps wafers in the order they were read.
     */
    private Map<Wafer, Table<Short, Short, Integer>> sliBinMaps = new LinkedHashMap<>();
    private WaferMapConfiguration wmConfig = null;

    public void setDataStore(RecordBasedDataStore ds) {
        super.setDataStore(ds);
    }

    /**
     * Returns one label column plus one column per x from minX to maxX, e.g. minX -2 and maxX 3
     * give 7.
     */
    public int getColumnCount() {
        if (maxX < minX) {
            return 0;
        } else {
            return maxX - minX + 2;
        }
    }

    public int getRowCount() {
        return sliYRanges.getMaxValue();
    }

    public PartInsertion getRowUnit(int index) {
        return null;
    }

    protected void setValue(Object newValue, int origRow, int origCol) {
    }

    /**
     * Maps each bin number to "green" when passing, otherwise "red", and the marker "X" to
     * "yellow".
     */
    Map<Object, String> colorModel = Maps.newHashMap();


    public Map<Object, String> getColorModel() {
        return colorModel;
    }

    /**
     * Row y counts down from the wafer's maxY at its first table row: with firstY 10 and maxY 5,
     * row 10 gives y 5 and row 12 gives y 3.
     */
    protected Object getValue(int origRow, int origCol) {
        Wafer sl = sliYRanges.find(origRow);
        Integer firstY = sliYRanges.getValueStart(sl);

        Table<Short, Short, Integer> binMap = sliBinMaps.get(sl);
        int maxY = maxYs.get(sl);
            /*if wmConfig.reverseY() is true then we show lower numbers at top and
              greater numbers at bottom */

        /*else if wmConfig.reverseY() is false we will show
         * larger numbers at the top and smaller numbers at the bottom
         */

        //translate the table row into a wafer y coordinate
        short y = (short) (firstY + maxY - Integer.valueOf(origRow).shortValue());

        if (origRow == firstY && origCol == 1) {
            return sl.toString();
        }

        if (origCol == 0) {

            if (wmConfig.reverseY()) {
                return y * (-1);
            } else {
                return y;
            }
        }
        // Column 1 is minX, so with minX -2, column 4 gives x 1.
        short x = (short) (minX + Integer.valueOf(origCol).shortValue() - 1);

        Integer value = binMap.get(x, y);
        if (value == null) {
            Short min = rowMin.get(sl, y);
            Short max = rowMax.get(sl, y);
            // "X" marks a gap with no bin inside the row's recorded x span; cells outside that
            // span stay empty.
            if (min != null && max != null && x >= min && x <= max) {
                return "X";
            } else {
                return null;
            }
        }
        return value;
    }

    /**
     * For each wafer and y, the smallest and largest x that got a bin, as used for gap marking in
     * getValue.
     */
    Table<Wafer, Short, Short> rowMin = TreeBasedTable.create();
    Table<Wafer, Short, Short> rowMax = TreeBasedTable.create();

    /**
     * The option is read again here so a change takes effect on each rebuild.
     */
    protected void makeColumnLists() {
        useHardBin = NewOptionsManager.getInstance().optionIsTrue("Use Hard Bin in Summary and Wafer Map");
        RecordBasedDataStore ds = getDataStore();
        colorModel.put("X", "yellow");

        sliYRanges.clear();
        sliBinMaps.clear();
        maxYs.clear();
        rowMin.clear();
        rowMax.clear();
        minX = 32767;
        maxX = -32768;
        // 20 is the record type of the WCR record
        wmConfig = WaferMapConfiguration.fromDataStore(ds, WaferMapRotation.fromWcr((WCR)
                ds.getRecordByType((byte) 20, 0)));

        ds.getLotInsertions().forEach(li -> {
            for (Wafer sl : li.getWafers()) {
                readParts(li.getPartResultHolder().getPartsForWafer(sl), sl);
            }
        });

        int cols = maxX - minX + 2 + 3;
        if (cols >= 0) {
            columnTypes = new Class[cols];
            columnNames = new String[cols];

            columnTypes[0] = Short.class;
            columnNames[0] = "";
            int colX;
            // Names show the stored x negated back when reverseX is set, e.g. stored -3 shows as
            // "3".
            for (int i = 0; i <= maxX - minX; i++) {
                columnTypes[i + 1] = Integer.class;
                colX = minX + i;
                if (wmConfig.reverseX())
                    colX *= (-1);
                columnNames[i + 1] = Integer.toString(colX);
            }
        }
    }

    /**
     * Top y of each wafer, used by getValue to start each wafer's rows at its largest y.
     */
    private Map<Wafer, Short> maxYs = Maps.newTreeMap();

    /**
     * Coordinates are negated on a reversed axis, so min and max are taken in display order.
     */
    private void readParts(Stream<PartInsertion> parts, Wafer wafer) {
        Pair<Short, Short> minMaxY = new Pair<Short, Short>((short) 32767, (short) -32768);
        Table<Short, Short, Integer> xyBin = TreeBasedTable.create();
        parts.forEach(pi -> {
            Short x = (wmConfig.reverseX()) ? (short) (pi.getXLocation() * (-1)) : pi.getXLocation();
            if (x < minX)
                minX = x;
            if (x > maxX)
                maxX = x;
            Short y = (wmConfig.reverseY()) ? (short) (pi.getYLocation() * (-1)) : pi.getYLocation();
            if (y < minMaxY.first)
                minMaxY.first = y;
            if (y > minMaxY.second)
                minMaxY.second = y;
            Bin bin = (useHardBin) ? pi.getHardwareBin() : pi.getSoftwareBin();

            if (bin == null)
                logger.warning("Bin is null");
            else {
                colorModel.put(bin.getNumber(), Boolean.TRUE.equals(bin.isPassing()) ? "green" : "red");
                xyBin.put(x, y, bin.getNumber());

                Short rowMinX = rowMin.get(wafer, y);
                if (rowMinX == null || rowMinX > x)
                    rowMin.put(wafer, y, x);

                Short rowMaxX = rowMax.get(wafer, y);

                if (rowMaxX == null || rowMaxX < x)
                    rowMax.put(wafer, y, x);
            }
        });

        // A wafer with no parts keeps the sentinel min and max, so it gets no rows and no bin
        // table.
        if (minMaxY.second < minMaxY.first)
            return;
        sliYRanges.append(wafer, minMaxY.second - minMaxY.first + 1);
        sliBinMaps.put(wafer, xyBin);
        maxYs.put(wafer, minMaxY.second);
    }

}
