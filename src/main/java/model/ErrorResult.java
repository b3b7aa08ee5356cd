/*
 * Immutable pair of status and code, and the base of the WithCode and WithId results.
 */
package model;

/**
 * Outcome of a request: status (-1 for failure) and result code.
 */
public class ErrorResult {
    public final int status;
    public final int code;

    public ErrorResult(int status, int code) {
        this.status = status;
        this.code = code;
    }
}
