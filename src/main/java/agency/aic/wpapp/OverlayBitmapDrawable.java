package agency.aic.wpapp;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

/**
 * OverlayBitmapDrawable est un drawable qui ne dessine que le drawable
 * qu'il contient, s'il est visible.
 */
class OverlayBitmapDrawable extends BitmapDrawable {

    protected Drawable overlay;

    OverlayBitmapDrawable(Resources res, Bitmap bitmap) {
        super(res, bitmap);
    }

    /**
     * Draws only the overlay, and only when it is set and visible; the bitmap itself is never
     * drawn.
     */
    @Override
    public void draw(Canvas canvas) {
        if(overlay != null && overlay.isVisible()) {
            overlay.draw(canvas);
        }
    }
}
