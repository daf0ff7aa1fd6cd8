/*
 * A Glide bitmap transformation that scales the source into a rectangle inside a pooled output
 * bitmap of the requested size; the rectangle is the output shrunk by four pixel insets. The
 * insets can be changed through a setter, and equality, the hash and the disk cache key all
 * include them, so Glide keeps a separate cache entry for each set of insets.
 */
package widgets.common.ui.transform;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

import androidx.annotation.NonNull;

import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Objects;

/**
 * Draws the bitmap inside the output size with transparent margins of the given insets (pixels),
 * which leaves room for a shadow. The insets are part of the cache key.
 */
public class InsetTransformation extends BitmapTransformation {

    private static final String ID = "widgets.common.ui.transform.InsetTransformation";

    private int left, top, right, bottom;

    public void setInsets(int left, int top, int right, int bottom) {
        this.left = left;
        this.top = top;
        this.right = right;
        this.bottom = bottom;
    }

    @Override
    protected Bitmap transform(@NonNull BitmapPool pool, @NonNull Bitmap toTransform, int outWidth, int outHeight) {
        Bitmap result = pool.get(outWidth, outHeight, Bitmap.Config.ARGB_8888);
        // The right and bottom edges are clamped so the rectangle never inverts. For example, an
        // output width of 100 with left 30 and right 80 gives 30 to max(30, 20) = 30, which is an
        // empty rectangle.
        Rect inner = new Rect(left, top, Math.max(left, outWidth - right), Math.max(top, outHeight - bottom));
        new Canvas(result).drawBitmap(toTransform, null, inner, new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG));
        return result;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof InsetTransformation)) return false;
        InsetTransformation other = (InsetTransformation) o;
        return other.left == left && other.top == top && other.right == right && other.bottom == bottom;
    }

    @Override
    public int hashCode() {
        return Objects.hash(ID, left, top, right, bottom);
    }

    @Override
    public void updateDiskCacheKey(@NonNull MessageDigest messageDigest) {
        // The commas keep inset sets such as 1,23 and 12,3 from producing the same key text.
        messageDigest.update((ID + left + "," + top + "," + right + "," + bottom).getBytes(StandardCharsets.UTF_8));
    }
}
