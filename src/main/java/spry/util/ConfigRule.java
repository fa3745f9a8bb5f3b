package spry.util;

/**
 * One rule read from a configuration file by {@link ConfigFileReader}.
 */
public interface ConfigRule {
}
