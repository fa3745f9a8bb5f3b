package spry.ui.pro.chart;

import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.geom.Rectangle2D;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;

import org.jfree.chart.axis.NumberAxis;
import org.jfree.chart.axis.NumberTick;
import org.jfree.data.function.Function2D;
import org.jfree.data.function.NormalDistributionFunction2D;
import org.jfree.data.general.DatasetUtilities;
import org.jfree.data.xy.XYDataset;
import org.jfree.ui.RectangleEdge;
import org.jfree.ui.TextAnchor;

/**
 * Axis for a normal distribution plot, with ticks labelled in percent.
 */
public class NormalPlotAxis extends NumberAxis 
{
	private static final long serialVersionUID = 1L;
	protected final NumberFormat numberFormatterObj = NumberFormat.getInstance();

	private double [] cumulative;
	private static int N = 10000;

	/**
	 * Constructor.
	 * 
	 * @param label Name of the axis.
	 * @param mean Mean of the data.
	 * @param var Variance of the data.
	 */
	public NormalPlotAxis( String label, double mean, double var )
	{
		super( label );

		setupNumberFmtObj();
		initNormalDistribution( mean, var );
	}

	private void initNormalDistribution( double mean, double var )
	{
		// create new NormalDistributionFunction2D with mean and std deviation
		Function2D normal = new NormalDistributionFunction2D(mean, Math.sqrt(var));
		// N samples spanning six standard deviations on each side of the mean.
		XYDataset dataset = DatasetUtilities.sampleFunction2D(normal, mean - 6*Math.sqrt(var), mean + 6*Math.sqrt(var), N, "Normal");

		int i = 1;
		int index = 0;
		double [] temp = new double [ N ];

		// The running sum skips the first sample, and dividing by the last sum makes temp[N-1]
		// exactly 1.
		temp[ 0 ] = 0;
		for( i=1; i<N; ++i )
			temp[i] = temp[i-1] + dataset.getYValue(0,i);

		for( i=0; i<N; ++i)
			temp [ i ] = temp [ i ] / temp [ N - 1 ];

		// Find the index of the first probability value greater than 
		// 0.1 percent.
		for (i=0; i<N; ++i)
		{
			if ( temp[i] > 0.001)
			{
				index = i;
				break;
				}
			}

		// Trims the same number of samples from both tails, which relies on the normal curve being
		// symmetric about the mean; cumulative then starts just above 0.001.
		int M = N - 2 * index;
		cumulative = new double [ M ];

		for( i=0; i<M; ++i )
			cumulative[i] = temp[i + index];
	}

	// given a value, find its index in the approx CDF array (starting from lowest to 
	// highest prob data value corresponding to the inverted sigmoid curve (normal distribution))
	// convert the index to a fractional or percent number   
	private double normalTransform( double dataVal )
	{
		int M = cumulative.length;

		// Probabilities below the first kept CDF value map to 0 and those above the last map to 1,
		// so the trimmed tails sit at the axis ends.
		if( dataVal < cumulative[0] )
			return 0;

		if( dataVal > cumulative[ M-1] )
			return 1;

		// Linear search for the bracket cumulative[i] <= p < cumulative[i+1], returning i/M; with
		// M = 8000, i = 4000 gives 0.5, so equal position steps follow the normal CDF.
		for( int i=0; i<M-1; ++i )
			if( dataVal >= cumulative[ i ] && dataVal < cumulative [ i+1] )
				return ((double)(i*1)) / (M);

		return 0;
	}

	/**
	 * Converts a data value to a Java2D coordinate on the normal
	 * probability scale.
	 */
	public double valueToJava2D( double value, Rectangle2D area, RectangleEdge edge )
	{
		// The superclass receives the fraction from normalTransform, not the raw value.
		return super.valueToJava2D( normalTransform( value ), area, edge );
	}

	/**
	 * Set the number format object to a pattern of 0.# if it is a
	 * DecimalFormat.
	 */
	protected void setupNumberFmtObj()
	{
		// With "0.#", 50.0 prints as "50" and 0.1 as "0.1".
		if (numberFormatterObj instanceof DecimalFormat)
			((DecimalFormat) numberFormatterObj).applyPattern("0.#");
	}

	/**
	 * Refresh the vertical tick values. Ticks are placed at every percent from
	 * 1 through 100, plus 0.1 and 99.9 percent; only some of them are labelled.
	 * 
	 * @param g2
	 *            the graphics device.
	 * @param dataArea
	 *            the data area.
	 * @param edge
	 *            the edge
	 */
	protected List refreshTicksVertical(Graphics2D g2, Rectangle2D dataArea,
			RectangleEdge edge) 
	{
		List result = new ArrayList();

		Font tickLabelFont = getTickLabelFont();
		g2.setFont(tickLabelFont);
		
		// extreme ticks at 0.1 and 99.9 percent
		result.add(new NumberTick(Double.valueOf(0.001), "0.1", TextAnchor.CENTER_RIGHT, TextAnchor.CENTER_RIGHT, 0.0));  
		result.add(new NumberTick(Double.valueOf(0.999), "99.9", TextAnchor.CENTER_RIGHT, TextAnchor.CENTER_RIGHT, 0.0));  
		
		int count = 1;
		String tickLabel;
		
		TextAnchor anchor = null;
		TextAnchor rotationAnchor = null;
		double angle = 0.0;
		
		double currentTickValue;
		NumberFormat formatter = numberFormatterObj;
		for (double d = 0.01; d <= 1.0; d = d + 0.01)
		{
			currentTickValue = d ;
			
			// do not display too many ticks, use formatting to do this i.e. skip some 
			if( count==1 || count==99 || count==10  || count==90 || (count % 25==0) ) 
				tickLabel = formatter.format( currentTickValue*100 );
			else
				tickLabel = "";
			 
			count++;
			
			// calculate the text anchor.										
			anchor = TextAnchor.CENTER_RIGHT;
			rotationAnchor = TextAnchor.CENTER_RIGHT; 

			result.add(new NumberTick( Double.valueOf(currentTickValue), tickLabel, anchor, rotationAnchor, angle) );
		}

		return result;
	}
}
