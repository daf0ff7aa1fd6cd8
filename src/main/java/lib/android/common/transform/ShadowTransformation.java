/*
 * Glide transformation that shrinks the image toward its centre and paints, beneath it, a tinted
 * and optionally blurred copy of its alpha shape shifted toward the chosen sides. The setters
 * change the fields that transform reads and that equals, hashCode and updateDiskCacheKey compare.
 * They belong before the instance is handed to Glide, so that cached results are keyed by the
 * values actually drawn.
 */
package lib.android.common.transform;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Paint;

import androidx.annotation.NonNull;

import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;

/**
 * Shrinks the bitmap to leave room on the chosen sides (a mask of LEFT, RIGHT, BOTTOM and TOP) and
 * draws a blurred shadow of its shape there, moved by the offset. Sides, radius, offset and colour
 * are part of the cache key.
 */
public class ShadowTransformation extends BitmapTransformation {
    public static final int LEFT = 1;
    public static final int RIGHT = 2;
    public static final int BOTTOM = 4;
    public static final int TOP = 8;

    private static final String ID = "lib.android.common.transform.ShadowTransformation";

    private int sides = RIGHT | BOTTOM;
    private float radius = 0f;
    private float offset = 0f;
    private int color = 0x80000000;

    public ShadowTransformation(Context context) {
    }

    public void setSides(int sides) {
        this.sides = sides;
    }

    public void setRadius(float radius) {
        this.radius = radius;
    }

    public void setOffset(float offset) {
        this.offset = offset;
    }

    public void setColor(int color) {
        this.color = color;
    }

    @Override
    protected Bitmap transform(@NonNull BitmapPool pool, @NonNull Bitmap toTransform, int outWidth, int outHeight) {
        int width = toTransform.getWidth();
        int height = toTransform.getHeight();
        float room = offset + radius;
        float left = (sides & LEFT) != 0 ? room : 0f;
        float right = (sides & RIGHT) != 0 ? room : 0f;
        float top = (sides & TOP) != 0 ? room : 0f;
        float bottom = (sides & BOTTOM) != 0 ? room : 0f;
        // Example: a bitmap 100 px wide and tall, with offset 4, radius 6 and sides RIGHT|BOTTOM,
        // gives room 10 and scale min(90/100, 90/100) = 0.9; the scale never drops below 0.1.
        float scale = Math.max(0.1f, Math.min((width - left - right) / width, (height - top - bottom) / height));
        // Opposite sides cancel: with both LEFT and RIGHT set, dx is 0 and the shadow is not
        // shifted sideways.
        float dx = ((sides & RIGHT) != 0 ? offset : 0f) - ((sides & LEFT) != 0 ? offset : 0f);
        float dy = ((sides & BOTTOM) != 0 ? offset : 0f) - ((sides & TOP) != 0 ? offset : 0f);

        Bitmap result = pool.get(width, height, Bitmap.Config.ARGB_8888);
        result.eraseColor(0);
        Canvas canvas = new Canvas(result);
        // Centres the scaled image, then moves it back by half the offset so image and shadow
        // together stay centred; in the example above x = (100 - 90) / 2 - 4 / 2 = 3.
        canvas.translate((width - width * scale) / 2f - dx / 2f, (height - height * scale) / 2f - dy / 2f);
        canvas.scale(scale, scale);

        Paint shadowPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        shadowPaint.setColor(color);
        if (radius > 0f) {
            shadowPaint.setMaskFilter(new BlurMaskFilter(radius, BlurMaskFilter.Blur.NORMAL));
        }
        // An alpha-only copy, so drawing it with shadowPaint fills the image's shape with the
        // shadow colour; it is drawn before the image so the image covers it.
        Bitmap shape = toTransform.extractAlpha();
        // Divided by scale because the canvas is scaled, so the shadow lands offset pixels away in
        // the output.
        canvas.drawBitmap(shape, dx / scale, dy / scale, shadowPaint);
        shape.recycle();
        canvas.drawBitmap(toTransform, 0f, 0f, new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG));
        return result;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof ShadowTransformation)) {
            return false;
        }
        ShadowTransformation other = (ShadowTransformation) o;
        return other.sides == sides && other.radius == radius && other.offset == offset && other.color == color;
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(new Object[] {ID, sides, radius, offset, color});
    }

    @Override
    public void updateDiskCacheKey(@NonNull MessageDigest messageDigest) {
        messageDigest.update((ID + sides + "," + radius + "," + offset + "," + color).getBytes(StandardCharsets.UTF_8));
    }
}
