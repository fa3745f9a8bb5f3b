/*
 * Wraps a description string; toString returns it and hashCode is computed from it.
 */
package spry.util;

import com.google.common.base.Objects;

public class LoadError {

    private String desc;

    public LoadError(String d) {
        desc = d;
    }

    @Override
    public String toString() {
        return desc;
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(desc);
    }


}
