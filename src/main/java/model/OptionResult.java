package model;

/**
 * Outcome of a request: status (-1 for failure) and result code.
 */
public class OptionResult {
    public final int status;
    public final int code;

    public OptionResult(int status, int code) {
        this.status = status;
        this.code = code;
    }

    public int getStatus() {
        return status;
    }

    public int getCode() {
        return code;
    }

    @Override
    public String toString() {
        return "OptionResult(" + status + ", " + code + ")";
    }
}
