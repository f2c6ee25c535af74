/*
 * Each method only calls the same-named method on the Drawable it receives, so the results,
 * API-level limits and argument checks are those of the framework call. A null drawable fails with
 * NullPointerException at that call. Nothing is stored between calls.
 */
package support;

/**
 * Static calls that DrawableWrapper makes on its wrapped drawable for tint, hotspot and
 * auto-mirroring; each one hands the call to the drawable it is given.
 */
public final class DrawableHelper {
    /**
     * Private so the class only offers its static methods and is never instantiated.
     */
    private DrawableHelper() {
    }

    public static boolean isAutoMirrored(android.graphics.drawable.Drawable drawable) {
        return drawable.isAutoMirrored();
    }

    public static void setAutoMirrored(android.graphics.drawable.Drawable drawable, boolean mirrored) {
        drawable.setAutoMirrored(mirrored);
    }

    public static void setHotspot(android.graphics.drawable.Drawable drawable, float x, float y) {
        drawable.setHotspot(x, y);
    }

    public static void setHotspotBounds(android.graphics.drawable.Drawable drawable, int left, int top, int right, int bottom) {
        drawable.setHotspotBounds(left, top, right, bottom);
    }

    public static void setTint(android.graphics.drawable.Drawable drawable, int tintColor) {
        // Drawable's own setTint wraps the color in a single-color ColorStateList and passes it to
        // setTintList, so a drawable overriding only setTintList still receives this tint.
        drawable.setTint(tintColor);
    }

    public static void setTintList(android.graphics.drawable.Drawable drawable, android.content.res.ColorStateList tint) {
        drawable.setTintList(tint);
    }

    public static void setTintMode(android.graphics.drawable.Drawable drawable, android.graphics.PorterDuff.Mode tintMode) {
        drawable.setTintMode(tintMode);
    }
}
