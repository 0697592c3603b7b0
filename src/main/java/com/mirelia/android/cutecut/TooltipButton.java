/*
 * An image button that shows a highlighted image while pressed, pops up a tooltip after a delay,
 * and can draw a small triangle marker and report a long press. The touch listener records where
 * the press started and the highlight state before it, then calls setHighlighted. setHighlighted
 * swaps the images and posts _displayTooltip after delay milliseconds, and that method checks the
 * state again because the press may have ended. With a popup direction set, a press also posts
 * _checkPopup after 750 ms, which fires the listener if the finger is still inside. touchInside,
 * highlightToggled and highlightedBeforeTouch are shared by the listener and these delayed
 * callbacks.
 */
package com.mirelia.android.cutecut;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.AppCompatImageButton;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;

import it.sephiroth.android.library.tooltip.Tooltip;

public class TooltipButton extends AppCompatImageButton implements Tooltip.Callback {
    /**
     * Drawable resource ids where 0 means none, in which case setHighlighted leaves the current
     * image as it is.
     */
    private int normalImageResource;
    private int highlightedImageResource;
    private boolean highlighted;
    private boolean alwaysShowTip;
    private boolean tooltipEnabled;
    private String tooltip;

    /**
     * True from ACTION_DOWN until the finger lifts, the gesture is cancelled, or it drifts past
     * touchMoveLimit; both the delayed tooltip and the popup check require it.
     */
    private boolean touchInside;
    private boolean highlightedBeforeTouch;
    /**
     * When true, touch up and move events no longer reset the highlight, so it stays as
     * setHighlightToggled left it.
     */
    private boolean highlightToggled;
    private float touchPointX;
    private float touchPointY;
    private float touchMoveLimit;
    /**
     * Set on up or cancel only if the finger never drifted past the move limit; callers read it
     * through isOneValidClick.
     */
    private boolean oneValidClick;
    private int delay;

    /**
     * init sets -1, meaning no marker; 0 draws the up triangles near the top and any positive
     * value draws the down triangles near the bottom.
     */
    private int popupDirection;
    private Bitmap popupImage;
    /**
     * Triangle drawn while highlighted; popupImage is drawn otherwise.
     */
    private Bitmap popupImage2;
    private Paint popupPaint;
    private float popupRightMargin;
    private float popupTopMargin;
    private TooltipButtonOnPopupListener onPopupListener;

    private Tooltip.TooltipView tooltipView;

    public interface TooltipButtonOnPopupListener {
        public void tooltipButtonOnPopup(TooltipButton button);
    }

    public TooltipButton(Context context) {
        super(context);
        init(context);
    }

    public TooltipButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public TooltipButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    void init(Context context) {
        // Milliseconds from highlight to tooltip display.
        delay = 250;
        tooltipEnabled = true;
        setBackgroundColor(Color.TRANSPARENT);
        setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                final int action = event.getAction();
                switch (action) {
                    case MotionEvent.ACTION_DOWN:
                        touchInside = true;
                        touchPointX = event.getRawX();
                        touchPointY = event.getRawY();
                        // Saved so a press that drifts away can restore the earlier highlight
                        // instead of clearing it.
                        highlightedBeforeTouch = isHighlighted();
                        setHighlighted(true);
                        oneValidClick = false;
                        // A press still held inside after 750 ms triggers the popup listener
                        // through _checkPopup.
                        if (popupDirection >= 0) {
                            Handler handler = new Handler();
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    _checkPopup();
                                }
                            }, 750);
                        }
                        break;
                    case MotionEvent.ACTION_UP:
                    // Cancel is handled like up, so a cancelled gesture that stayed inside still
                    // counts as a valid click.
                    case MotionEvent.ACTION_CANCEL:
                        if (touchInside) {
                            oneValidClick = true;
                        }
                        touchInside = false;
                        if (!highlightToggled) {
                            // A valid click ends unhighlighted; a press that drifted away goes
                            // back to its state before the touch.
                            if (oneValidClick) {
                                setHighlighted(false);
                            }
                            else {
                                setHighlighted(highlightedBeforeTouch);
                            }
                        }
                        break;
                    case MotionEvent.ACTION_MOVE:
                        // Example: with touchMoveLimit 3 px and a press at raw x 100, a move to
                        // 104 differs by 4 > 3, so the press stops counting as inside and the
                        // later up is not a valid click.
                        if (touchInside &&
                                (Math.abs(event.getRawX() - touchPointX) > touchMoveLimit
                                        || Math.abs(event.getRawY() - touchPointY) > touchMoveLimit)) {
                            touchInside = false;
                            if (!highlightToggled) {
                                setHighlighted(highlightedBeforeTouch);
                            }
                        }
                        break;
                }
                // Returning false leaves the event to normal button handling, so click listeners
                // still fire.
                return false;
            }
        });
        popupDirection = -1;
        // Pads get a looser drift tolerance, Util.dip2px of 6 instead of 3.
        if (Util.isPad(context)) {
            touchMoveLimit = Util.dip2px(context, 6);
        }
        else {
            touchMoveLimit = Util.dip2px(context, 3);
        }
    }

    public boolean isAlwaysShowTip() {
        return alwaysShowTip;
    }

    public void setAlwaysShowTip(boolean alwaysShowTip) {
        this.alwaysShowTip = alwaysShowTip;
    }

    public int getDelay() {
        return delay;
    }

    public void setDelay(int delay) {
        this.delay = delay;
    }

    public String getTooltip() {
        return tooltip;
    }

    public void setTooltip(String tooltip) {
        this.tooltip = tooltip;
    }

    public boolean isHighlighted() {
        return highlighted;
    }

    /**
     * Highlighting shows the highlighted image and, if the tip is always wanted or a press is
     * inside, schedules the tooltip; unhighlighting restores the normal image and removes any
     * tooltip at once.
     */
    public void setHighlighted(boolean highlighted) {
        this.highlighted = highlighted;
        if (highlighted) {
            if (highlightedImageResource != 0) {
                setImageResource(highlightedImageResource);
            }
            if (alwaysShowTip || touchInside) {
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        _displayTooltip();
                    }
                }, delay);
            }
        }
        else {
            if (normalImageResource != 0) {
                setImageResource(normalImageResource);
            }
            _hideTooltip();
        }
        invalidate();
    }

    public boolean isOneValidClick() {
        return oneValidClick;
    }

    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The marker is centred popupRightMargin from the right edge and popupTopMargin from the
        // top (direction 0) or from the bottom (positive). Example: width 100, margin 8 and a 12
        // px image give x = 100 - 8 - 6 = 86, so the image spans 86 to 98.
        if (popupDirection >= 0) {
            if (isHighlighted()) {
                if (popupDirection > 0) {
                    canvas.drawBitmap(popupImage2, getMeasuredWidth()-popupRightMargin-popupImage2.getWidth()/2,
                            getMeasuredHeight()-popupTopMargin-popupImage2.getHeight()/2, popupPaint);
                }
                else {
                    canvas.drawBitmap(popupImage2, getMeasuredWidth()-popupRightMargin-popupImage2.getWidth()/2,
                            popupTopMargin-popupImage2.getHeight()/2, popupPaint);
                }
            }
            else {
                if (popupDirection > 0) {
                    canvas.drawBitmap(popupImage, getMeasuredWidth()-popupRightMargin-popupImage.getWidth()/2,
                            getMeasuredHeight()-popupTopMargin-popupImage.getHeight()/2, popupPaint);
                }
                else {
                    canvas.drawBitmap(popupImage, getMeasuredWidth()-popupRightMargin-popupImage.getWidth()/2,
                            popupTopMargin-popupImage.getHeight()/2, popupPaint);
                }
            }
        }
    }

    public void setNormalImageResource(int drawable) {
        normalImageResource = drawable;
        setImageResource(normalImageResource);
    }

    public void setNormalImage(Bitmap image) {
        setImageBitmap(image);
    }

    public void setHighlightedImageResource(int drawable) {
        highlightedImageResource = drawable;
    }

    public void setTooltipEnabled(boolean tooltipEnable) {
        this.tooltipEnabled = tooltipEnable;
    }

    public int popupAbilityOnDirection() {
        return popupDirection;
    }

    /**
     * A positive direction loads the down triangles and zero or negative loads the up ones. onDraw
     * uses the bitmaps and paint created here whenever popupDirection is 0 or more.
     */
    public void addPopupAblilityOnDirction(int direction, TooltipButtonOnPopupListener listener) {
        this.popupDirection = direction;
        this.onPopupListener = listener;
        if (direction > 0) {
            BitmapDrawable popupDrawable = (BitmapDrawable)ContextCompat.getDrawable(getContext(), R.drawable.triangle_down);
            this.popupImage = popupDrawable.getBitmap();
            popupDrawable = (BitmapDrawable)ContextCompat.getDrawable(getContext(), R.drawable.triangle_down2);
            this.popupImage2 = popupDrawable.getBitmap();
        }
        else {
            BitmapDrawable popupDrawable = (BitmapDrawable)ContextCompat.getDrawable(getContext(), R.drawable.triangle_up);
            this.popupImage = popupDrawable.getBitmap();
            popupDrawable = (BitmapDrawable)ContextCompat.getDrawable(getContext(), R.drawable.triangle_up2);
            this.popupImage2 = popupDrawable.getBitmap();
        }
        if (popupPaint == null) {
            popupPaint = new Paint();
        }
        popupRightMargin = Util.dip2px(getContext(), 4);
        popupTopMargin = Util.dip2px(getContext(), 10);
    }

    @Override
    public void setEnabled(boolean enabled) {
        // Alpha changes only when the state actually changes: 1.0 when enabled, 0.4 when disabled.
        boolean old = isEnabled();
        if (old != enabled) {
            super.setEnabled(enabled);
            if (enabled) {
                this.setAlpha(1.0f);
            }
            else {
                this.setAlpha(0.4f);
            }
        }
    }

    /**
     * Passes the button's position within its parent, the parent and the target view to
     * Util.convertPoint, then adds half the measured width so x marks the middle of the top edge.
     */
    public Util.Point getPositionInView(View view) {
        Util.Point pos = Util.convertPoint(new Util.Point(getX(), getY()), (View)getParent(), view);
        pos.x += getMeasuredWidth()/2;
        return pos;
    }

    /**
     * Toggling on keeps the button highlighted across touches; toggling off unhighlights it and
     * lets touches reset the highlight again.
     */
    public void setHighlightToggled(boolean toggle) {
        this.highlightToggled = toggle;
        setHighlighted(toggle);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // With tooltips disabled, a _displayTooltip still queued from an earlier press does
        // nothing after detach.
        tooltipEnabled = false;
        _hideTooltip();
    }

    void _displayTooltip() {
        // Checked again here because this runs delay ms after setHighlighted, by which time the
        // press may have ended or the highlight may be cleared.
        if (tooltipEnabled && highlighted && (alwaysShowTip || touchInside) &&
                tooltip != null && tooltip.length() > 0) {
            // Asks the shared TipManager to hide its tip before this one is shown.
            TipManager.sharedTipManager().hideTip();
            // One tooltip per button: scheduled calls that arrive while one is showing do nothing.
            if (tooltipView == null) {
                DisplayMetrics metrics = getResources().getDisplayMetrics();
                int[] location = new int[2];
                getLocationOnScreen(location);
                // Anchored at the button's horizontal centre on screen, with y moved down from its
                // top by the tooltip_button_text_y_offset dimension; width is capped at half the
                // screen.
                Point pt = new Point(location[0]+getMeasuredWidth()/2,
                        location[1]+getResources().getDimensionPixelSize(R.dimen.tooltip_button_text_y_offset));
                tooltipView = Tooltip.make(getContext(),
                        new Tooltip.Builder().anchor(pt, Tooltip.Gravity.TOP).closePolicy(Tooltip.ClosePolicy.TOUCH_ANYWHERE_CONSUME, 0).text(tooltip)
                                .withStyleId(R.style.ToolTipLayoutDefaultStyle_Custom).fitToScreen(true).maxWidth(metrics.widthPixels/2).withCallback(this).withOverlay(false).build());
                tooltipView.show();
            }
        }
    }

    /**
     * Clearing the reference lets the next highlight build a fresh tooltip.
     */
    void _hideTooltip() {
        if (tooltipView != null) {
            tooltipView.hide();
            tooltipView = null;
        }
    }

    /**
     * Fires only if the finger is still inside when the 750 ms delay ends, so short taps and drags
     * never reach the listener.
     */
    void _checkPopup() {
        if (touchInside && onPopupListener != null &&
                popupDirection >= 0) {
            onPopupListener.tooltipButtonOnPopup(this);
        }
    }

    @Override
    public void onTooltipShowing(Tooltip.TooltipView tooltip) {

    }

    @Override
    public void onTooltipFailed(Tooltip.TooltipView tooltip) {

    }

    @Override
    public void onTooltipShown(Tooltip.TooltipView tooltip) {

    }

    @Override
    public void onTooltipHidden(Tooltip.TooltipView tooltip) {

    }

    @Override
    public void onTooltipClose(Tooltip.TooltipView tooltip, boolean fromUser, boolean containsTouch) {
        // Once the tooltip closes, for example by a touch under the TOUCH_ANYWHERE_CONSUME policy,
        // the reference is dropped so a later highlight can show a new one.
        tooltipView = null;
    }
}
