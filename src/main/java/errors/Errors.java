/*
 * Turns a Throwable into a value: a Failure in place of a result, or the error reply list that the
 * message handlers send (code, message, details).
 */
package errors;

import android.util.Log;

import core.Failure;

import java.util.ArrayList;

public final class Errors {
    private Errors() {
    }

    public static Failure createFailure(Throwable exception) {
        return new Failure(exception);
    }

    public static ArrayList<Object> wrapError(Throwable exception) {
        final ArrayList<Object> reply = new ArrayList<>(3);
        reply.add(exception.getClass().getSimpleName());
        reply.add(exception.toString());
        reply.add("Cause: " + exception.getCause() + ", Stacktrace: " + Log.getStackTraceString(exception));
        return reply;
    }
}
