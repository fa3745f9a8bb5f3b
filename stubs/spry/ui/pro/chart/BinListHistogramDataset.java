/*
 * Stand-in for the members makeBins(double, double, int), getBinIndex(Double, double, double, int),
 * addSeries(Comparable, List<HistogramBin>, int, double) and the public getBins(int) of
 * org.jfree.data.statistics.HistogramDataset in the maker's modified JFreeChart (stock JFreeChart 1.0.19
 * lacks them; its getBins is package-private).
 */
package spry.ui.pro.chart;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.jfree.data.statistics.HistogramBin;
import org.jfree.data.statistics.HistogramDataset;
import org.jfree.data.statistics.HistogramType;

/**
 * A histogram dataset whose series can be given as ready-made bin lists. The bins are made and filled the
 * way HistogramDataset.addSeries(Comparable, double[], int, double, double) does it.
 */
@SuppressWarnings("serial")
public class BinListHistogramDataset extends HistogramDataset {
	private final List<Series> series = new ArrayList<>();

	private static class Series implements Serializable {
		final Comparable<?> key;
		final List<HistogramBin> bins;
		final int valueCount;
		final double binWidth;

		Series(Comparable<?> key, List<HistogramBin> bins, int valueCount, double binWidth) {
			this.key = key;
			this.bins = bins;
			this.valueCount = valueCount;
			this.binWidth = binWidth;
		}
	}

	/**
	 * @return {@code bins} (at least one) empty bins of equal width from min to max; the last ends at max
	 */
	public static List<HistogramBin> makeBins(double min, double max, int bins) {
		int count = Math.max(1, bins);
		double binWidth = (max - min) / count;
		List<HistogramBin> list = new ArrayList<>(count);
		double lower = min;
		for (int i = 0; i < count; i++) {
			double upper = i == count - 1 ? max : min + (i + 1) * binWidth;
			list.add(new HistogramBin(lower, upper));
			lower = upper;
		}
		return list;
	}

	/**
	 * @return the index of the bin (of {@link #makeBins(double, double, int)}) the value falls in; values
	 *         below min go to the first bin, values at or above max (and null or NaN) to the last
	 */
	public static int getBinIndex(Double value, double min, double max, int bins) {
		int count = Math.max(1, bins);
		if (value == null || !(value < max)) {
			return count - 1;
		}
		double fraction = (value - min) / (max - min);
		if (!(fraction > 0)) {
			return 0;
		}
		return Math.min((int) (fraction * count), count - 1);
	}

	/**
	 * Adds a series made of filled bins.
	 * @param valueCount the number of values counted in the bins (the total for relative frequencies)
	 * @param binWidth the width used to scale the area to 1
	 */
	public void addSeries(Comparable<?> key, List<HistogramBin> bins, int valueCount, double binWidth) {
		Objects.requireNonNull(key, "key");
		Objects.requireNonNull(bins, "bins");
		series.add(new Series(key, bins, valueCount, binWidth));
		fireDatasetChanged();
	}

	/** @return the bins of the series */
	public List<HistogramBin> getBins(int seriesIndex) {
		return series.get(seriesIndex).bins;
	}

	@Override
	public int getSeriesCount() {
		return series.size();
	}

	@Override
	@SuppressWarnings("rawtypes")
	public Comparable getSeriesKey(int seriesIndex) {
		return series.get(seriesIndex).key;
	}

	@Override
	public int getItemCount(int seriesIndex) {
		return getBins(seriesIndex).size();
	}

	@Override
	public Number getX(int seriesIndex, int item) {
		HistogramBin bin = getBins(seriesIndex).get(item);
		return (bin.getStartBoundary() + bin.getEndBoundary()) / 2.0;
	}

	@Override
	public Number getY(int seriesIndex, int item) {
		Series s = series.get(seriesIndex);
		double count = s.bins.get(item).getCount();
		HistogramType type = getType();
		if (type == HistogramType.FREQUENCY) {
			return count;
		} else if (type == HistogramType.RELATIVE_FREQUENCY) {
			return count / s.valueCount;
		} else if (type == HistogramType.SCALE_AREA_TO_1) {
			return count / (s.binWidth * s.valueCount);
		}
		throw new IllegalStateException("Unknown histogram type " + type);
	}

	@Override
	public Number getStartX(int seriesIndex, int item) {
		return getBins(seriesIndex).get(item).getStartBoundary();
	}

	@Override
	public Number getEndX(int seriesIndex, int item) {
		return getBins(seriesIndex).get(item).getEndBoundary();
	}

	@Override
	public Number getStartY(int seriesIndex, int item) {
		return getY(seriesIndex, item);
	}

	@Override
	public Number getEndY(int seriesIndex, int item) {
		return getY(seriesIndex, item);
	}
}
