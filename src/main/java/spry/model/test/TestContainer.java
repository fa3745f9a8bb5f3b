package spry.model.test;

import spry.model.Test;

/**
 * Something that shows tests by index (e.g. the rows of a table).
 */
public interface TestContainer {

	Test getTest(int index);
}
