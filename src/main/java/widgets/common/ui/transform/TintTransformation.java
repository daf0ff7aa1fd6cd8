/*
 * A Glide bitmap transformation that redraws the source at its own size through a PorterDuff
 * colour filter built from the chosen colour and mode. The requested output size is ignored, so
 * the result has the input bitmap's width and height. Colour and mode feed equality, the hash and
 * the disk cache key, so Glide caches each combination separately.
 */
package widgets.common.ui.transform;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;

import androidx.annotation.NonNull;

import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Objects;

/**
 * Recolours a bitmap with one colour through a PorterDuff mode; SRC_IN keeps the shape and
 * replaces its colour. The colour and mode are part of the cache key.
 */
public class TintTransformation extends BitmapTransformation {

    private static final String ID = "widgets.common.ui.transform.TintTransformation";

    private int colour = 0;
    private PorterDuff.Mode mode = PorterDuff.Mode.SRC_IN;

    public TintTransformation(Context context) {
    }

    public void setColour(int colour) {
        this.colour = colour;
    }

    public void setMode(PorterDuff.Mode mode) {
        this.mode = mode;
    }

    @Override
    protected Bitmap transform(@NonNull BitmapPool pool, @NonNull Bitmap toTransform, int outWidth, int outHeight) {
        // The output takes the input's width and height rather than outWidth and outHeight, so
        // drawing the source unscaled at 0,0 fills it exactly.
        Bitmap result = pool.get(toTransform.getWidth(), toTransform.getHeight(), Bitmap.Config.ARGB_8888);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        paint.setColorFilter(new PorterDuffColorFilter(colour, mode));
        new Canvas(result).drawBitmap(toTransform, 0, 0, paint);
        return result;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof TintTransformation
                && ((TintTransformation) o).colour == colour && ((TintTransformation) o).mode == mode;
    }

    @Override
    public int hashCode() {
        return Objects.hash(ID, colour, mode);
    }

    @Override
    public void updateDiskCacheKey(@NonNull MessageDigest messageDigest) {
        // The mode's enum name is appended right after the colour's decimal value.
        messageDigest.update((ID + colour + mode).getBytes(StandardCharsets.UTF_8));
    }
}
