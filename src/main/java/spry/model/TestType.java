/*
 * Three test types; lot insertions infer WS or FT from their attached equipment.
 */
package spry.model;

public enum TestType implements Comparable<TestType> {
	WAT,
	WS,
	FT,
}
