/*
 * Draws a filled circle with an optional centered icon and attaches itself to the activity's
 * content frame as a fixed-size child. Builder collects color, icon, gravity and margins; create()
 * copies color and icon straight into the view's fields, then builds FrameLayout params and adds
 * the view. onDraw reads those fields on each redraw, and drawableStateChanged forces a redraw
 * when the press state changes, so the darker circle appears and clears.
 */
package ru.torledex.rszone.fragments;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import ru.torledex.rszone.Helper;

/**
 * Round button with an icon, floating over the activity's content. Made by Builder, which adds it
 * to the content frame (android.R.id.content) at the given gravity and margins (in dp). While
 * pressed the circle is drawn darker.
 */
public class FloatingActionButton extends View {
    private final Paint mButtonPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int mColor = Color.WHITE;
    private Drawable mDrawable;

    public FloatingActionButton(Context context) {
        super(context);
        // Clickable lets a touch set the pressed state that onDraw checks, and lets click
        // listeners fire.
        setClickable(true);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The smaller side sets the radius so the circle always fits, e.g. a 168x120 px view gets
        // radius 60.
        float radius = Math.min(getWidth(), getHeight()) / 2f;
        int color = mColor;
        if (isPressed()) {
            float[] hsv = new float[3];
            Color.colorToHSV(mColor, hsv);
            // Only brightness is scaled, and alpha is kept; white (V 1.0) becomes V 0.8, a light
            // gray.
            hsv[2] *= 0.8f;
            color = Color.HSVToColor(Color.alpha(mColor), hsv);
        }
        mButtonPaint.setColor(color);
        canvas.drawCircle(getWidth() / 2f, getHeight() / 2f, radius, mButtonPaint);
        if (mDrawable != null) {
            // An icon with no intrinsic size falls back to half the view, e.g. a 168 px view gives
            // an 84 px icon placed at left 42.
            int w = mDrawable.getIntrinsicWidth() > 0 ? mDrawable.getIntrinsicWidth() : getWidth() / 2;
            int h = mDrawable.getIntrinsicHeight() > 0 ? mDrawable.getIntrinsicHeight() : getHeight() / 2;
            int left = (getWidth() - w) / 2;
            int top = (getHeight() - h) / 2;
            mDrawable.setBounds(left, top, left + w, top + h);
            mDrawable.draw(canvas);
        }
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        // Without invalidate the pressed look would only change on some unrelated redraw.
        invalidate();
    }

    public static class Builder {
        private final Activity mActivity;
        private Drawable mDrawable;
        private int mColor = Color.WHITE;
        private int mGravity = Gravity.BOTTOM | Gravity.RIGHT;
        /**
         * Values are in dp, in the order left, top, right, bottom, and are converted in create().
         */
        private int[] mMargins = {0, 0, 0, 0};

        public Builder(Activity activity) {
            mActivity = activity;
        }

        public Builder withDrawable(Drawable drawable) {
            mDrawable = drawable;
            return this;
        }

        public Builder withButtonColor(int color) {
            mColor = color;
            return this;
        }

        public Builder withGravity(int gravity) {
            mGravity = gravity;
            return this;
        }

        public Builder withMargins(int left, int top, int right, int bottom) {
            mMargins = new int[]{left, top, right, bottom};
            return this;
        }

        public FloatingActionButton create() {
            FloatingActionButton button = new FloatingActionButton(mActivity);
            button.mColor = mColor;
            button.mDrawable = mDrawable;
            // The button is a 56 dp square, converted with Helper.dpToPx, and is placed by the
            // gravity inside the content frame.
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(Helper.dpToPx(56), Helper.dpToPx(56), mGravity);
            params.setMargins(Helper.dpToPx(mMargins[0]), Helper.dpToPx(mMargins[1]), Helper.dpToPx(mMargins[2]), Helper.dpToPx(mMargins[3]));
            // create() adds the button at once, so each call adds another button.
            ViewGroup root = (ViewGroup) mActivity.findViewById(android.R.id.content);
            root.addView(button, params);
            return button;
        }
    }
}
