/*
 * Stands in for a SurfaceView's window surface in Robolectric tests. Each shadowed view owns one
 * BitmapHolder, and attach gives it a bitmap and fires the created and changed callbacks. From
 * then on lockCanvas draws into that bitmap, and picture reads it back.
 */
package name.cyrotor.boobyreversi;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSurfaceView;

/**
 * The host's part of a SurfaceView, which Robolectric leaves out: a holder whose canvas draws
 * into a bitmap of the view's size, and the surface callbacks a window would make.
 */
@Implements(SurfaceView.class)
public class BitmapSurfaceShadow extends ShadowSurfaceView {
    private final BitmapHolder holder = new BitmapHolder();

    @Implementation
    @Override
    protected SurfaceHolder getHolder() {
        return holder;
    }

    /** Creates the surface at the view's size and calls the holder's callbacks with it. */
    public static Bitmap attach(SurfaceView view) {
        BitmapHolder holder = ((BitmapSurfaceShadow) Shadow.extract(view)).holder;
        // The bitmap takes the view's size at this moment, so the view must already be laid out,
        // because Bitmap.createBitmap rejects a zero width or height.
        holder.bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
            callback.surfaceCreated(holder);
        }
        holder.emitSurfaceChanged(0, view.getWidth(), view.getHeight());
        return holder.bitmap;
    }

    /** The surface's picture, or null before attach. */
    public static Bitmap picture(SurfaceView view) {
        return ((BitmapSurfaceShadow) Shadow.extract(view)).holder.bitmap;
    }

    static class BitmapHolder extends FakeSurfaceHolder {
        Bitmap bitmap;

        @Override
        public Canvas lockCanvas() {
            // Before attach there is no surface, so lockCanvas gives null; after it, every call
            // wraps the same bitmap in a fresh Canvas.
            return bitmap == null ? null : new Canvas(bitmap);
        }
    }
}
