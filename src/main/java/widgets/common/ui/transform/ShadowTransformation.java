package widgets.common.ui.transform;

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
import java.util.Objects;

/**
 * Draws a blurred shadow of the bitmap's shape behind it, moved by the offset towards the chosen
 * edges (a mask of LEFT, RIGHT, BOTTOM and TOP). Radius, offset, colour and edges are part of the
 * cache key.
 */
public class ShadowTransformation extends BitmapTransformation {

    public static final int LEFT = 1;
    public static final int RIGHT = 2;
    public static final int BOTTOM = 4;
    public static final int TOP = 8;

    private static final String ID = "widgets.common.ui.transform.ShadowTransformation";

    private float radius = 0f;
    private float offset = 0f;
    private int colour = 0x40000000;
    private int edges = RIGHT | BOTTOM;

    public ShadowTransformation(Context context) {
    }

    public void setRadius(float radius) {
        this.radius = radius;
    }

    public void setOffset(float offset) {
        this.offset = offset;
    }

    public void setColour(int colour) {
        this.colour = colour;
    }

    public void setEdges(int edges) {
        this.edges = edges;
    }

    @Override
    protected Bitmap transform(@NonNull BitmapPool pool, @NonNull Bitmap toTransform, int outWidth, int outHeight) {
        Bitmap result = pool.get(toTransform.getWidth(), toTransform.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(result);

        float dx = ((edges & RIGHT) != 0 ? offset : 0f) - ((edges & LEFT) != 0 ? offset : 0f);
        float dy = ((edges & BOTTOM) != 0 ? offset : 0f) - ((edges & TOP) != 0 ? offset : 0f);

        Paint shadowPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        shadowPaint.setColor(colour);
        if (radius > 0f) {
            shadowPaint.setMaskFilter(new BlurMaskFilter(radius, BlurMaskFilter.Blur.NORMAL));
        }
        Bitmap shape = toTransform.extractAlpha();
        canvas.drawBitmap(shape, dx, dy, shadowPaint);
        shape.recycle();

        canvas.drawBitmap(toTransform, 0, 0, new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG));
        return result;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof ShadowTransformation)) return false;
        ShadowTransformation other = (ShadowTransformation) o;
        return other.radius == radius && other.offset == offset && other.colour == colour && other.edges == edges;
    }

    @Override
    public int hashCode() {
        return Objects.hash(ID, radius, offset, colour, edges);
    }

    @Override
    public void updateDiskCacheKey(@NonNull MessageDigest messageDigest) {
        messageDigest.update((ID + radius + "," + offset + "," + colour + "," + edges).getBytes(StandardCharsets.UTF_8));
    }
}
