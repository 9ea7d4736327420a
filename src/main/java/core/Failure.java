/*
 * The result of a call that threw: holds what it threw in place of a value.
 */
package core;

public final class Failure {
    public final Throwable exception;

    public Failure(Throwable exception) {
        this.exception = exception;
    }
}
