package spry.model.test;

/**
 * Kinds of test definitions.
 */
public enum TestSubType {
	parametric, functional
}
