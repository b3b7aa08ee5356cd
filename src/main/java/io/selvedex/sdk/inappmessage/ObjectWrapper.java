/*
 * Wraps one value so two wrappers are equal when both hold null or their values are equal. The
 * hash code is 0 for null and the value's own hash otherwise, keeping equals and hashCode
 * consistent.
 */
package io.selvedex.sdk.inappmessage;

public final class ObjectWrapper {

    public final Object value;

    public ObjectWrapper(Object value) {
        this.value = value;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }
        ObjectWrapper that = (ObjectWrapper) obj;
        if (value == null) {
            return that.value == null;
        }
        return value.equals(that.value);
    }

    @Override
    public int hashCode() {
        return value == null ? 0 : value.hashCode();
    }

    @Override
    public String toString() {
        return "DisplayCutoutCompat{" + value + "}";
    }

}
