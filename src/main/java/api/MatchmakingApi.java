/*
 * Sends JSON requests to the matchmaking server over HTTP POST. call does the exchange on the
 * calling thread and turns any status of 300 or more into an HttpException that carries the status
 * and the error body. send runs call on a shared thread pool and posts exactly one of onSuccess,
 * onHttpError or onFailure to the main looper. body builds the request objects from alternating
 * names and values, and the person, contact, hide and slot methods only pick a path and a body.
 * The contact-sent flag stored after a successful sendContact is what canSendContact reads.
 */
package api;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import common.AppSettings;

import de.eyeled.android.eyeguidecf.AssetLoader;
import de.eyeled.android.eyeguidecf.EyeGuideCFApp;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import model.MatchmakingPerson;
import model.TimeSlot;

import net.RequestCallback;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The matchmaking server. Every request posts a JSON object to a path under the server URL of the
 * settings; the asynchronous ones answer their callback on the main thread.
 */
public class MatchmakingApi {
    /**
     * A cached pool gives each send its own thread and reuses idle ones, so several requests can
     * be in flight at once and their answers may reach the main thread in any order.
     */
    private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool();
    /**
     * Every callback is posted through this handler, so callback code may touch views.
     */
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    /**
     * An answer with an HTTP error status.
     */
    public static class HttpException extends Exception {
        public final int status;
        public final String body;

        HttpException(int status, String body) {
            super("HTTP " + status);
            this.status = status;
            this.body = body;
        }
    }

    /**
     * Sends the request on the calling thread and returns the answer's body.
     */
    public static String call(String path, JSONObject body) throws IOException, HttpException {
        // The path is joined with a single slash, so it should carry no leading slash; for example
        // "person" becomes the server URL plus "/person".
        HttpURLConnection connection = (HttpURLConnection) new URL(AppSettings.getServerUrl() + "/" + path).openConnection();
        try {
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.toString().getBytes(StandardCharsets.UTF_8));
            }
            int status = connection.getResponseCode();
            // Below 400 the body comes from the input stream; from 400 on the error stream is read
            // instead, and when that is null the body is empty.
            InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream();
            String response = in == null ? "" : AssetLoader.read(in);
            // Every status from 300 up becomes an HttpException with whatever body was read, so
            // only statuses below 300 return normally.
            if (status >= 300) {
                throw new HttpException(status, response);
            }
            return response;
        } finally {
            // Runs on success and on every exception, so no connection outlives the call.
            connection.disconnect();
        }
    }

    /**
     * Sends the request off the main thread. onOk, when given, runs on the main thread before the
     * callback hears of a success.
     */
    static void send(String path, JSONObject body, RequestCallback callback, Runnable onOk) {
        EXECUTOR.execute(() -> {
            // The answer is chosen on the worker thread but always run on the main thread, so the
            // callback never runs on the pool.
            Runnable answer;
            try {
                String response = call(path, body);
                answer = () -> {
                    // onOk runs before onSuccess, so the contact-sent flag is already stored and
                    // canSendContact is already false when the callback runs.
                    if (onOk != null) {
                        onOk.run();
                    }
                    callback.onSuccess(response);
                };
            } catch (HttpException e) {
                answer = () -> callback.onHttpError(e.status, e.body);
            } catch (Exception e) {
                // Any other failure, such as an IOException or a runtime exception from call,
                // reaches onFailure; the worker itself never throws.
                answer = () -> callback.onFailure(e);
            }
            MAIN.post(answer);
        });
    }

    /**
     * A JSON object of the given names and values.
     */
    public static JSONObject body(Object... namesAndValues) {
        JSONObject json = new JSONObject();
        try {
            // Pairs are read two at a time: body("user", "u1", "id", "p7") gives
            // {"user":"u1","id":"p7"}. An odd count throws ArrayIndexOutOfBoundsException at the
            // last name, and a name that is not a String throws ClassCastException.
            for (int i = 0; i < namesAndValues.length; i += 2) {
                json.put((String) namesAndValues[i], namesAndValues[i + 1]);
            }
        } catch (JSONException e) {
            // A JSONException, for example from a null name or a non-finite number, becomes
            // unchecked, so callers need no try block.
            throw new IllegalArgumentException(e);
        }
        return json;
    }

    /**
     * False once this user's contact was sent to the person.
     */
    public static boolean canSendContact(String personId) {
        // The key is per person, "contactSent:" plus the id, and an absent key reads as false, so
        // a contact can be sent until sendContact has succeeded once for that person.
        return !EyeGuideCFApp.getInstance().getBoolean("contactSent:" + personId, false);
    }

    public static void loadPerson(Context context, boolean useCache, RequestCallback callback, String userId, String personId) {
        send("person", body("user", userId, "id", personId), callback, null);
    }

    public static void sendContactRequest(Context context, RequestCallback callback, String userId, String personId, String message) {
        send("contact-request", body("user", userId, "person", personId, "message", message), callback, null);
    }

    public static void sendContact(Context context, RequestCallback callback, String userId, String personId) {
        // The flag is stored only on a successful answer; an HTTP error or a failure leaves it
        // unset.
        send("contact", body("user", userId, "person", personId), callback,
                () -> EyeGuideCFApp.getInstance().putBoolean("contactSent:" + personId, true));
    }

    public static void hideContact(Context context, String userId, String personId, RequestCallback callback) {
        send("hide", body("user", userId, "person", personId), callback, null);
    }

    public static void unhideContact(Context context, String userId, String personId, RequestCallback callback) {
        send("unhide", body("user", userId, "person", personId), callback, null);
    }

    public static void bookSlot(Context context, MatchmakingPerson person, TimeSlot slot, RequestCallback callback) {
        // The user id comes from the settings here, not from a parameter as in the contact
        // methods.
        send("book", body("user", AppSettings.getUserId(), "person", person.getId(), "slot", slot.getId()), callback, null);
    }

    public static void releaseSlot(Context context, MatchmakingPerson person, RequestCallback callback) {
        send("release", body("user", AppSettings.getUserId(), "person", person.getId()), callback, null);
    }
}
