package spry.util;

/**
 * Told when an option of the {@link NewOptionsManager} changes its value.
 */
@FunctionalInterface
public interface NewOptionChangeListener {
	void optionValueChanged(String optionName, Object newValue);
}
