/*
 * A FrameLayout that the user drags around its parent by changing its left and top margins; a
 * touch that never moves past a small threshold counts as a click. Each orientation has its own
 * frame. The constructor and changeOrientation load it from shared preferences under a key made of
 * the runtime class plus an orientation suffix, falling back to the frame that was passed in. The
 * frame is saved again on every touch release and on detach, and subclasses override onClicked to
 * react to taps.
 */
package com.mirelia.android.cutecut.drawing;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.annotation.AttrRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import com.mirelia.android.cutecut.Util;

public class MovableView extends FrameLayout {
    /**
     * Notified on each touch down, before a drag or a click has been decided.
     */
    public interface MovableViewListener {
        void movableViewMoveBegan(MovableView movableView);
    }

    private boolean dragging;
    /**
     * True from touch down until the finger moves past draggingOffsetLimit; if it is still true at
     * release, the touch is a click.
     */
    private boolean draggingHoldOn;
    /**
     * Raw screen coordinates of the last processed touch point, so each move adds only the change
     * since the previous one.
     */
    private float draggingPointX;
    private float draggingPointY;
    /**
     * Pixel threshold for leaving hold mode: 10 dp on tablets, 6 dp otherwise.
     */
    private int draggingOffsetLimit;

    protected boolean landscape;
    private Util.Rect portraitFrame;
    private Util.Rect landscapeFrame;

    private MovableViewListener listener;

    /**
     * These constructors set no frames and leave draggingOffsetLimit at 0, so with them any
     * movement at all ends hold mode.
     */
    public MovableView(@NonNull Context context) {
        super(context);
    }

    public MovableView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public MovableView(@NonNull Context context, @Nullable AttributeSet attrs, @AttrRes int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public MovableView(Context context, Util.Rect portraitFrame, Util.Rect landscapeFrame, boolean landscape) {
        super(context);

        // Applied before the fields are stored; _loadFrame below replaces it when a saved frame
        // exists.
        Util.Rect frame = landscape ? landscapeFrame : portraitFrame;
        setLayoutParams(Util.layoutParamsByFrame(frame));

        this.landscape = landscape;
        this.portraitFrame = portraitFrame;
        this.landscapeFrame = landscapeFrame;

        if (Util.isPad(context)) {
            draggingOffsetLimit = Util.dip2px(context, 10);
        } else {
            draggingOffsetLimit = Util.dip2px(context, 6);
        }

        _loadFrame();
    }

    @Override
    protected void onDetachedFromWindow() {
        // Stores the current margins and size under the current orientation's key.
        _saveFrame();

        super.onDetachedFromWindow();
    }

    public void changeOrientation(boolean landscape) {
        // Only loads; the previous orientation keeps whatever frame was last saved at touch
        // release or detach.
        this.landscape = landscape;

        _loadFrame();
    }

    boolean isLandscape() { return landscape; }

// -------------------------------------------------------------------------------------------------
// should override by sub classes (after TouchDown and TouchUp == click)
// -------------------------------------------------------------------------------------------------

    void onClicked() {
    }

// -------------------------------------------------------------------------------------------------
// touch handlings
// -------------------------------------------------------------------------------------------------

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                dragging = true;
                // Raw coordinates are used because moving the view shifts its own local coordinate
                // system.
                draggingPointX = event.getRawX();
                draggingPointY = event.getRawY();
                draggingHoldOn = true;

                if (listener != null) {
                    listener.movableViewMoveBegan(this);
                }

                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                dragging = false;

                // Still holding means the finger never passed the limit, so this is a click;
                // ACTION_CANCEL takes the same path.
                if (draggingHoldOn) {
                    onClicked();
                }

                // The frame is saved after every release, whether or not the view moved.
                _saveFrame();

                break;
            case MotionEvent.ACTION_MOVE:
                if (dragging) {

                    if (draggingHoldOn) {
                        // Example: with a 12 px limit, a move from x=100 to x=110 stays a hold and
                        // breaks out early. Reaching x=113 ends the hold, and the view jumps the
                        // full 13 px because draggingPointX still holds the down position.
                        float x_off = Math.abs(draggingPointX - event.getRawX());
                        float y_off = Math.abs(draggingPointY - event.getRawY());
                        if (x_off > draggingOffsetLimit || y_off > draggingOffsetLimit) {
                            draggingHoldOn = false;
                        } else {
                            break;
                        }
                    }

                    FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams)getLayoutParams();

                    // The margin moves by the raw change since the last processed point; the cast
                    // drops fractional pixels.
                    int newLeftMargin = (int) (layoutParams.leftMargin + (event.getRawX() - draggingPointX) );
                    int newTopMargin = (int) (layoutParams.topMargin + (event.getRawY() - draggingPointY) );

                    draggingPointX = event.getRawX();
                    draggingPointY = event.getRawY();

                    layoutParams.leftMargin = newLeftMargin;
                    layoutParams.topMargin = newTopMargin;
                    setLayoutParams(layoutParams);
                }
                break;
        }
        // Consumes every event so that move and up events keep arriving after a down.
        return true;
    }

    public void setListener(MovableViewListener listener) {
        this.listener = listener;
    }

// -------------------------------------------------------------------------------------------------
// private methods
// -------------------------------------------------------------------------------------------------

    void _loadFrame() {
        // getClass().toString() gives each subclass its own entries, with "-Landscape" or
        // "-Portrait" appended.
        String frameKey = getClass().toString();
        Util.Rect frame;
        if (landscape) {
            frameKey += "-Landscape";
            frame = landscapeFrame;
        } else {
            frameKey += "-Portrait";
            frame = portraitFrame;
        }

        SharedPreferences pref = getContext().getSharedPreferences("com.mirelia.android.cutecut.DEFAULT", Context.MODE_PRIVATE);

        if (pref.contains(frameKey)) {
            // The default is never used because contains was checked; the stored string goes to
            // the Util.Rect(String) constructor, the counterpart of what _saveFrame writes with
            // toString.
            String rectString = pref.getString(frameKey, frame.toString());
            frame = new Util.Rect(rectString);
        }

        setLayoutParams(Util.layoutParamsByFrame(frame));
    }

    void _saveFrame() {
        String frameKey = getClass().toString();
        if (landscape) {
            frameKey += "-Landscape";
        } else {
            frameKey += "-Portrait";
        }

        SharedPreferences pref = getContext().getSharedPreferences("com.mirelia.android.cutecut.DEFAULT", Context.MODE_PRIVATE);

        SharedPreferences.Editor editor = pref.edit();

        // The frame is rebuilt from the margins and the layout size, so a width or height set by a
        // subclass is saved too.
        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams)getLayoutParams();
        Util.Rect frame = new Util.Rect(layoutParams.leftMargin, layoutParams.topMargin, layoutParams.width, layoutParams.height);
        editor.putString(frameKey, frame.toString());
        editor.apply();
    }
}
