package spry.util;

import com.google.common.base.Objects;

/**
 * This object allows validation code to create validation errors with a given description. Error description is
 * accessed through the toString. So this object can be used directly as a JList entry.
 */
public class ValidationError {
    // ------------------------------------------------------------------------
    // Instantiation
    // ------------------------------------------------------------------------

    /**
     * Creates a validation error and passes in the description.
     * 
     * @param description
     *            description
     */
    public ValidationError(String description) {
        desc = description;
    }

    // ------------------------------------------------------------------------
    // Fields
    // ------------------------------------------------------------------------

    /** description, to use in toString */
    private String desc;

    // ------------------------------------------------------------------------
    // Methods
    // ------------------------------------------------------------------------

    @Override
    public String toString() {
        // Returns the description as given, including null.
        return desc;
    }

    @Override
    public int hashCode() {
        // Depends only on the description. Guava's varargs hashCode wraps it in a one-element
        // array, so a null description hashes to 31, not 0.
        return Objects.hashCode(desc);
    }

}
