/*
 * Pairs a status with a plain int code, so an enum constant is stored through its value:
 * Code.UNKNOWN_ERROR becomes -1.
 */
package model;

/**
 * Outcome of an attribution request: status (-1 for failure) and a {@link Code} value.
 */
public class CommerceResult {

    public enum Code {
        UNKNOWN_ERROR(-1);

        public final int value;

        Code(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    public final int status;
    public final int code;

    public CommerceResult(int status, int code) {
        this.status = status;
        this.code = code;
    }
}
