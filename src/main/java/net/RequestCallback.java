/*
 * Splits the result of a request into three outcomes, with one method for each.
 */
package net;

/**
 * The answer to a server request, on the main thread: a success body, a failure to connect, or
 * an HTTP error status with its body.
 */
public interface RequestCallback {
    void onSuccess(String response);

    void onFailure(Exception e);

    /**
     * Carries both the status code and the body the server sent with it.
     */
    void onHttpError(int statusCode, String response);
}
