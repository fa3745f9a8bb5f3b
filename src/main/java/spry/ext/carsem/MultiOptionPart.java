package spry.ext.carsem;

import java.util.List;

/**
 * The configured tests of one device, from a "part" config line, e.g.
 * {"device":"DEV1","tests":[{"testNumber":7,"testName":"FUSE","freshUnit":0,"knownGoodUnit":1},{"testNumber":8,"testName":"IDD","pv":true}]}
 */
public class MultiOptionPart {
	String device;
	List<ConfiguredTest> tests;
}
