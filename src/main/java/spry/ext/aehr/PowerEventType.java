package spry.ext.aehr;

/**
 * Kind of a power supply event (attribute strPowerEventType of &lt;PowerEvents&gt;);
 * the constant names are the XML strings.
 */
public enum PowerEventType {
	OVER_VOLTAGE, UNDER_VOLTAGE, OVER_CURRENT, UNDER_CURRENT, OVER_TEMPERATURE, UNDER_TEMPERATURE,
	POWER_ON, POWER_OFF, SHUTDOWN
}
