package spry.util;

import java.util.Properties;
import java.util.logging.Logger;

/**
 * Finds classes named in the application properties.
 */
public class ComponentClassHelper {
	private static final Logger logger = Logger.getLogger("spry.util");

	private ComponentClassHelper() {
	}

	/**
	 * The class named by the property, or null if the property is not set or the class cannot be loaded.
	 */
	public static Class<?> getPropClass(Properties props, String key) {
		if (props == null || key == null)
			return null;
		String className = props.getProperty(key);
		if (className == null || className.trim().isEmpty())
			return null;
		try {
			return Class.forName(className.trim());
		} catch (ClassNotFoundException | LinkageError e) {
			logger.fine("Class " + className + " for property " + key + " not available: " + e);
			return null;
		}
	}
}
