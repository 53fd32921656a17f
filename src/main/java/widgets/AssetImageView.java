/*
 * Loads a named asset from the app's assets, decodes it into a bitmap and shows it center-cropped.
 */
package widgets;

import android.content.Context;
import android.graphics.BitmapFactory;

import androidx.appcompat.widget.AppCompatImageView;

import common.Logger;

import java.io.IOException;
import java.io.InputStream;

/**
 * Shows an image of the app's assets, filling the view.
 */
public class AssetImageView extends AppCompatImageView {
    public AssetImageView(Context context, String assetName) {
        super(context);
        setScaleType(ScaleType.CENTER_CROP);
        // try-with-resources closes the asset stream once decoding ends.
        try (InputStream in = context.getAssets().open(assetName)) {
            setImageBitmap(BitmapFactory.decodeStream(in));
        } catch (IOException e) {
            // A missing or unreadable asset is only logged, and the view stays without an image.
            Logger.logException(e);
        }
    }
}
