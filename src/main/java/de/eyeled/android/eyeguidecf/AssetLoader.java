/*
 * Reads an asset through the application's asset manager and returns it as one UTF-8 string;
 * readAsset opens and closes the stream, while read only turns an open stream into text.
 */
package de.eyeled.android.eyeguidecf;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.stream.Collectors;

/**
 * Reads text files from the app's assets.
 */
public class AssetLoader {
    public static AssetLoader INSTANCE = new AssetLoader();

    /**
     * Returns null when the asset does not exist.
     */
    public String readAsset(String name) {
        // Any IOException, whether from opening or from closing the stream, gives null, not only a
        // missing asset.
        try (InputStream in = EyeGuideCFApp.getInstance().getAssets().open(name)) {
            return read(in);
        } catch (IOException e) {
            return null;
        }
    }

    public static String read(InputStream in) {
        // Lines are joined with "\n" and the final line break is dropped, so "a\r\nb\n" comes back
        // as "a\nb". The stream is left for the caller to close.
        return new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8)).lines().collect(Collectors.joining("\n"));
    }
}
