package spry.model.test;

/**
 * Something that owns a list of tests.
 */
public interface TestHolder {

	TestList getTestList();
}
