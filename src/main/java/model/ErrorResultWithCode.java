/*
 * Adds no fields; only its type tells it apart from ErrorResult.
 */
package model;

/**
 * Outcome of a request with a result code: status (-1 for failure) and code.
 */
public class ErrorResultWithCode extends ErrorResult {

    public ErrorResultWithCode(int status, int code) {
        super(status, code);
    }
}
