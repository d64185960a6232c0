/*
 * Downloads an image from a URL and scales it into a square notification icon. It returns null on
 * any failure.
 */
package jp.co.privonia.sdk.messaging;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import java.io.InputStream;
import java.net.URL;

class ThumbnailLoader {

    private int iconSize;

    ThumbnailLoader(Context context) {
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics displayMetrics = new DisplayMetrics();
        windowManager.getDefaultDisplay().getMetrics(displayMetrics);

        // Icon edge is 64 scaled pixels: with scaledDensity 3.0 that is 192 px.
        iconSize = (int) (64 * displayMetrics.scaledDensity);
    }

    Bitmap loadBitmap(String imageUrl) {
        Bitmap thumbnailImage;
        try {
            URL url = new URL(imageUrl);
            Bitmap bitmap;
            // The stream is closed before scaling. decodeStream returns null for data it cannot
            // decode.
            try (InputStream inputStream = url.openStream()) {
                bitmap = BitmapFactory.decodeStream(inputStream, null, null);
            }
            // The image is stretched to a square without keeping its aspect ratio. A null bitmap
            // from a failed decode throws here and ends in the catch.
            thumbnailImage = Bitmap.createScaledBitmap(bitmap, iconSize, iconSize, false);
        } catch (Exception e) {
            thumbnailImage = null;
        }
        return thumbnailImage;
    }
}
