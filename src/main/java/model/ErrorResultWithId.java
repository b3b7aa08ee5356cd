/*
 * Adds nothing to ErrorResult; callers tell the kinds apart only by type.
 */
package model;

/**
 * Outcome of a request for an id: status (-1 for failure) and code.
 */
public class ErrorResultWithId extends ErrorResult {

    public ErrorResultWithId(int status, int code) {
        super(status, code);
    }
}
