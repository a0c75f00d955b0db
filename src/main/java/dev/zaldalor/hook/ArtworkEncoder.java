/*
 * Turns a bitmap into a JPEG data URI of at most 256 pixels per side plus a darkened average
 * color, both returned with the version in an ArtworkFrame. The source bitmap is only drawn from,
 * and both temporary bitmaps are recycled on every exit.
 */
package dev.zaldalor.hook;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.Base64;

import dev.zaldalor.ui.ArtworkFrame;

import java.io.ByteArrayOutputStream;

final class ArtworkEncoder {
    static ArtworkFrame encode(Bitmap bitmap, long version) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        // The scale is capped at 1, so small images keep their size. A 1000 x 500 image gets 0.256
        // and becomes 256 x 128, and Math.max keeps each side at least 1.
        float scale = Math.min(1f, 256f / Math.max(width, height));
        Bitmap resized = Bitmap.createBitmap(Math.max(1, Math.round(width * scale)),
                Math.max(1, Math.round(height * scale)), Bitmap.Config.ARGB_8888);
        Bitmap copy = null;
        try {
            Bitmap source = bitmap;
            // Hardware bitmaps cannot be drawn onto a software Canvas, so they are copied to
            // ARGB_8888 first.
            if (bitmap.getConfig() == Bitmap.Config.HARDWARE) {
                copy = bitmap.copy(Bitmap.Config.ARGB_8888, false);
            }
            Canvas canvas = new Canvas(resized);
            canvas.drawColor(Color.rgb(36, 36, 43));
            canvas.drawBitmap(copy != null ? copy : source, null,
                    new Rect(0, 0, resized.getWidth(), resized.getHeight()), new Paint(Paint.FILTER_BITMAP_FLAG));
            long red = 0;
            long green = 0;
            long blue = 0;
            int samples = 0;
            // Every fourth pixel in both directions is sampled, starting at (0, 0). samples is
            // therefore at least 1, and the division below is never by zero.
            for (int y = 0; y < resized.getHeight(); y += 4) {
                for (int x = 0; x < resized.getWidth(); x += 4) {
                    int pixel = resized.getPixel(x, y);
                    red += Color.red(pixel);
                    green += Color.green(pixel);
                    blue += Color.blue(pixel);
                    samples++;
                }
            }
            // Each channel's average is integer-divided and then cut to 30 percent. An average red
            // of 200 gives 60.
            int accent = Color.rgb((int) (red / samples * 0.30), (int) (green / samples * 0.30),
                    (int) (blue / samples * 0.30));
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            if (!resized.compress(Bitmap.CompressFormat.JPEG, 82, output)) {
                throw new IllegalStateException("封面压缩失败");
            }
            return new ArtworkFrame(version,
                    "data:image/jpeg;base64," + Base64.encodeToString(output.toByteArray(), Base64.NO_WRAP), accent);
        } finally {
            resized.recycle();
            if (copy != null) copy.recycle();
        }
    }
}
