/*
 * Paints a scrim drawable over the window-inset strips on each edge of a FrameLayout, after the
 * children are drawn. The drawable comes from the first attribute of the ScrimInsetsFrameLayout
 * styleable. fitSystemWindows stores a copy of the insets, turns drawing on only when a drawable
 * exists, and schedules a redraw. Returning true consumes the insets, so the children are not
 * padded for them. Attaching and detaching set the drawable's callback, so an animated drawable
 * can invalidate this view.
 */
package id.pritafen.lagubetawioffline;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class ScrimInsetsFrameLayout extends FrameLayout {
    private Drawable scrimDrawable;
    /**
     * Allocated once and reused for every strip on every draw.
     */
    private Rect scrimBounds;
    /**
     * Null until the first fitSystemWindows, so nothing is painted before the insets are known.
     */
    private Rect insets;
    private OnInsetsCallback insetsCallback;

    public ScrimInsetsFrameLayout(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        scrimBounds = new Rect();
        readAttributes(context, attributeSet, 0);
    }

    public ScrimInsetsFrameLayout(Context context, AttributeSet attributeSet, int defStyle) {
        super(context, attributeSet, defStyle);
        scrimBounds = new Rect();
        readAttributes(context, attributeSet, defStyle);
    }

    private void readAttributes(Context context, AttributeSet attributeSet, int defStyle) {
        TypedArray typedArray = context.obtainStyledAttributes(
                attributeSet,
                R.styleable.ScrimInsetsFrameLayout,
                defStyle, 0);

        if (typedArray == null)
            return;

        // Index 0 is the first attribute in the styleable array. The TypedArray must not be used
        // after recycle returns it to the pool.
        scrimDrawable = typedArray.getDrawable(0);

        typedArray.recycle();

        setWillNotDraw(true);
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);

        int width = getWidth();
        int height = getHeight();

        if (insets != null && scrimDrawable != null) {
            int saveCount = canvas.save();

            // Translating by the scroll offset keeps the strips fixed on screen while the content
            // scrolls; restoreToCount undoes it.
            canvas.translate(getScrollX(), getScrollY());

            // top
            scrimBounds.set(0, 0, width, insets.top);
            scrimDrawable.setBounds(scrimBounds);
            scrimDrawable.draw(canvas);

            // bottom
            scrimBounds.set(0, height - insets.bottom, width, height);
            scrimDrawable.setBounds(scrimBounds);
            scrimDrawable.draw(canvas);

            // left
            scrimBounds.set(0, insets.top, insets.left, height - insets.bottom);
            scrimDrawable.setBounds(scrimBounds);
            scrimDrawable.draw(canvas);

            // right
            scrimBounds.set(
                    width - insets.right,
                    insets.top,
                    width,
                    height - insets.bottom);

            scrimDrawable.setBounds(scrimBounds);
            scrimDrawable.draw(canvas);

            canvas.restoreToCount(saveCount);
        }
    }

    @Override
    protected boolean fitSystemWindows(Rect insets) {
        this.insets = new Rect(insets);
        setWillNotDraw(scrimDrawable == null);
        ViewCompat.postInvalidateOnAnimation(this);

        return true;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        if (scrimDrawable != null)
            scrimDrawable.setCallback(this);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        if (scrimDrawable != null)
            scrimDrawable.setCallback(null);
    }

    public void setOnInsetsCallback(OnInsetsCallback insetsCallback) {
        this.insetsCallback = insetsCallback;
    }

    public interface OnInsetsCallback {
    }
}
