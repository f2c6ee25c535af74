/*
 * Forwards drawing, sizing, state, level, alpha, filtering and tint calls to an inner drawable
 * that can be replaced. The wrapper registers itself as that drawable's callback and re-issues the
 * inner drawable's invalidation and scheduling requests as its own. Hotspot, tint and auto-mirror
 * calls go through DrawableHelper instead of straight to the inner drawable. The class is
 * abstract, so it is only used through subclasses.
 */
package drawable.wrapper;

import support.DrawableHelper;

public abstract class DrawableWrapper extends android.graphics.drawable.Drawable implements android.graphics.drawable.Drawable.Callback {
    private android.graphics.drawable.Drawable wrapped;

    public DrawableWrapper(android.graphics.drawable.Drawable wrapped) {
        setWrapped(wrapped);
    }

    /**
     * Removes the old drawable's callback before the swap so it can no longer invalidate this
     * wrapper. The forwarding methods below call the inner drawable directly, so they need it to
     * be non-null.
     */
    public void setWrapped(android.graphics.drawable.Drawable drawable) {
        if (wrapped != null) {
            wrapped.setCallback(null);
        }
        wrapped = drawable;
        if (wrapped != null) {
            wrapped.setCallback(this);
        }
    }

    @Override
    public void draw(android.graphics.Canvas canvas) {
        // Only the inner drawable paints; the wrapper adds nothing of its own.
        wrapped.draw(canvas);
    }

    @Override
    public int getChangingConfigurations() {
        return wrapped.getChangingConfigurations();
    }

    @Override
    public android.graphics.drawable.Drawable getCurrent() {
        return wrapped.getCurrent();
    }

    @Override
    public int getIntrinsicHeight() {
        return wrapped.getIntrinsicHeight();
    }

    @Override
    public int getIntrinsicWidth() {
        return wrapped.getIntrinsicWidth();
    }

    @Override
    public int getMinimumHeight() {
        return wrapped.getMinimumHeight();
    }

    @Override
    public int getMinimumWidth() {
        return wrapped.getMinimumWidth();
    }

    @Override
    public int getOpacity() {
        return wrapped.getOpacity();
    }

    @Override
    public boolean getPadding(android.graphics.Rect rect) {
        return wrapped.getPadding(rect);
    }

    @Override
    public int[] getState() {
        return wrapped.getState();
    }

    @Override
    public android.graphics.Region getTransparentRegion() {
        return wrapped.getTransparentRegion();
    }

    @Override
    public void invalidateDrawable(android.graphics.drawable.Drawable drawable) {
        // Re-raises the inner drawable's invalidation as the wrapper's own, so it reaches whatever
        // callback is set on the wrapper; the drawable argument is ignored.
        invalidateSelf();
    }

    @Override
    public boolean isAutoMirrored() {
        return DrawableHelper.isAutoMirrored(wrapped);
    }

    @Override
    public boolean isStateful() {
        return wrapped.isStateful();
    }

    @Override
    public void jumpToCurrentState() {
        wrapped.jumpToCurrentState();
    }

    @Override
    protected void onBoundsChange(android.graphics.Rect bounds) {
        // Keeps the inner drawable's bounds equal to the wrapper's on every change.
        wrapped.setBounds(bounds);
    }

    @Override
    protected boolean onLevelChange(int level) {
        // The inner drawable's result tells Drawable whether the level change needs a redraw.
        return wrapped.setLevel(level);
    }

    @Override
    public void scheduleDrawable(android.graphics.drawable.Drawable drawable, Runnable runnable, long when) {
        // Timed runnables from the inner drawable are posted as if the wrapper scheduled them, and
        // the drawable argument is dropped; unscheduling below works the same way.
        scheduleSelf(runnable, when);
    }

    @Override
    public void setAlpha(int alpha) {
        wrapped.setAlpha(alpha);
    }

    @Override
    public void setAutoMirrored(boolean mirrored) {
        DrawableHelper.setAutoMirrored(wrapped, mirrored);
    }

    @Override
    public void setChangingConfigurations(int configs) {
        wrapped.setChangingConfigurations(configs);
    }

    @Override
    public void setColorFilter(android.graphics.ColorFilter colorFilter) {
        wrapped.setColorFilter(colorFilter);
    }

    @Override
    public void setDither(boolean dither) {
        wrapped.setDither(dither);
    }

    @Override
    public void setFilterBitmap(boolean filter) {
        wrapped.setFilterBitmap(filter);
    }

    @Override
    public void setHotspot(float x, float y) {
        DrawableHelper.setHotspot(wrapped, x, y);
    }

    @Override
    public void setHotspotBounds(int left, int top, int right, int bottom) {
        DrawableHelper.setHotspotBounds(wrapped, left, top, right, bottom);
    }

    @Override
    public boolean setState(int[] stateSet) {
        return wrapped.setState(stateSet);
    }

    @Override
    public void setTint(int tintColor) {
        DrawableHelper.setTint(wrapped, tintColor);
    }

    @Override
    public void setTintList(android.content.res.ColorStateList tint) {
        DrawableHelper.setTintList(wrapped, tint);
    }

    @Override
    public void setTintMode(android.graphics.PorterDuff.Mode tintMode) {
        DrawableHelper.setTintMode(wrapped, tintMode);
    }

    @Override
    public boolean setVisible(boolean visible, boolean restart) {
        // The non-short-circuit | makes sure both the wrapper's own visibility and the inner
        // drawable's are updated; the result is true if either one changed.
        return super.setVisible(visible, restart) | wrapped.setVisible(visible, restart);
    }

    @Override
    public void unscheduleDrawable(android.graphics.drawable.Drawable drawable, Runnable runnable) {
        unscheduleSelf(runnable);
    }
}
