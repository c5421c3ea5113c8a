/*
 * Wraps an Android Bitmap so the game can decode images, make blank ARGB surfaces and draw into
 * them through Canvas2. recycle frees the pixels and leaves an empty wrapper whose size reads 0.
 */
package ralrarex.android.ui;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

/**
 * An image: decoded from PNG bytes or made blank to draw into.
 */
public class Bitmap2 {

    Bitmap bitmap;

    public Bitmap2(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    public static Bitmap2 create(byte[] data) {
        if (data == null) {
            return null;
        }
        Bitmap b = BitmapFactory.decodeByteArray(data, 0, data.length);
        // decodeByteArray returns null for bytes it cannot decode, so create can return null and
        // callers must check.
        return b == null ? null : new Bitmap2(b);
    }

    public static Bitmap2 create(int width, int height) {
        // Sizes are clamped to at least 1 because createBitmap rejects zero or negative sizes;
        // create(0, 5) gives 1 by 5.
        return new Bitmap2(Bitmap.createBitmap(Math.max(1, width), Math.max(1, height), Bitmap.Config.ARGB_8888));
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    public int getWidth() {
        return bitmap == null ? 0 : bitmap.getWidth();
    }

    public int getHeight() {
        return bitmap == null ? 0 : bitmap.getHeight();
    }

    public Canvas2 getCanvas() {
        // A new Canvas2 on each call, so its origin, colour, blend and clip start fresh.
        return new Canvas2(new android.graphics.Canvas(bitmap));
    }

    public void recycle() {
        if (bitmap != null) {
            bitmap.recycle();
            bitmap = null;
        }
    }
}
