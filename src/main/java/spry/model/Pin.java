package spry.model;

/**
 * A tester pin (STDF PMR): channel, physical and logical name.
 */
public interface Pin {

	String getChan_nam();

	String getPhy_nam();

	String getLog_nam();
}
