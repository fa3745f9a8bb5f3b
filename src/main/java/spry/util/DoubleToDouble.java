package spry.util;

import java.util.function.DoubleUnaryOperator;

/**
 * A function from double to double, such as a transform applied to test results.
 */
@FunctionalInterface
public interface DoubleToDouble extends DoubleUnaryOperator {
	default double apply(double value) {
		return applyAsDouble(value);
	}
}
