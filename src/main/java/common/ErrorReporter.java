/*
 * Sends failures that were caught to the app log through Logger.logException.
 */
package common;

/**
 * Reports failures that are caught where they cannot be shown.
 */
public class ErrorReporter {
    public static void report(Throwable t) {
        Logger.logException(t);
    }
}
