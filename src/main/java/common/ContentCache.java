/*
 * Caches server answers in files under the app's base URI, one file per name, each holding the
 * request line followed by the answer. fetch reuses a file only when its leading request line
 * equals the new request, so a changed query goes to the server and overwrites the file.
 */
package common;

import android.net.Uri;

import api.MatchmakingApi;

import de.eyeled.android.eyeguidecf.AssetLoader;
import de.eyeled.android.eyeguidecf.EyeGuideCFApp;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

import util.UriBuilder;

/**
 * Server answers kept as files under the app's base URI. A live cache keeps nothing and every read
 * goes to the server; otherwise a file answers the same request again until it is invalidated.
 */
public class ContentCache {
    public boolean isLive() {
        return AppSettings.isLiveCache();
    }

    public void invalidate(Uri uri) {
        // Deleting a file that does not exist does nothing.
        new File(uri.getPath()).delete();
    }

    /**
     * The server's answer to the request, from the file of that name when it holds this request.
     */
    public String fetch(String name, String path, JSONObject body) throws Exception {
        File file = new File(UriBuilder.fileUri(EyeGuideCFApp.getInstance().baseUri, name).getPath());
        // The request key is the path, the JSON body and a newline, for example "categories{}\n",
        // and the answer follows it in the file.
        String request = path + body + "\n";
        if (!isLive() && file.exists()) {
            try (FileInputStream in = new FileInputStream(file)) {
                String cached = AssetLoader.read(in);
                if (cached.startsWith(request)) {
                    return cached.substring(request.length());
                }
            }
        }
        String response = MatchmakingApi.call(path, body);
        if (!isLive()) {
            // A failed write is only logged, and the answer is still returned.
            try (FileOutputStream out = new FileOutputStream(file)) {
                out.write((request + response).getBytes(StandardCharsets.UTF_8));
            } catch (IOException e) {
                Logger.logException(e);
            }
        }
        return response;
    }
}
