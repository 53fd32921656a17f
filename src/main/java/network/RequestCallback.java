/*
 * Bridges the method names: the three default methods forward the net.RequestCallback calls, so an
 * implementation provides only onResult, onException and onError and can be passed wherever a
 * net.RequestCallback is expected.
 */
package network;

/**
 * The same answer as net.RequestCallback under the names the meeting code gives it.
 */
public interface RequestCallback extends net.RequestCallback {
    void onResult(String response);

    void onException(Exception ex);

    void onError(int errorCode, String errorMsg);

    @Override
    default void onSuccess(String response) {
        onResult(response);
    }

    @Override
    default void onFailure(Exception e) {
        onException(e);
    }

    @Override
    default void onHttpError(int statusCode, String response) {
        // For example, onHttpError(404, body) arrives as onError(404, body), with the body passed
        // unchanged as errorMsg.
        onError(statusCode, response);
    }
}
