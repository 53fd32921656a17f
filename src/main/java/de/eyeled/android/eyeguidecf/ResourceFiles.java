/*
 * Resolves names to files in the app's private files folder. The first time a file is asked for,
 * the asset of the same name is written there, and later calls use the copy on disk. getPath
 * builds on getFile and turns a missing file into an empty string.
 */
package de.eyeled.android.eyeguidecf;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * The app's resource files (HTML pages) in its files folder. A file that is not there yet is
 * copied from the assets of the same name.
 */
public enum ResourceFiles {
    INSTANCE;

    public File getFile(String name) {
        File file = new File(EyeGuideCFApp.getInstance().getFilesDir(), name);
        // An existing file is never overwritten, so a changed asset does not reach a copy already
        // made. A missing asset leaves nothing to write, and the returned file then does not
        // exist.
        String asset = file.exists() ? null : AssetLoader.INSTANCE.readAsset(name);
        if (asset != null) {
            try (FileOutputStream out = new FileOutputStream(file)) {
                out.write(asset.getBytes(StandardCharsets.UTF_8));
            } catch (IOException e) {
                // A write failure is only logged, and the file object is returned all the same.
                common.Logger.logException(e);
            }
        }
        return file;
    }

    /**
     * The file's absolute path, or an empty string when there is no such file.
     */
    public String getPath(String name) {
        File file = getFile(name);
        return file.exists() ? file.getAbsolutePath() : "";
    }
}
