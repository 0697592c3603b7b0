/*
 * Shows a two-color gradient over a tiled background bitmap and lets the user edit it with two
 * draggable handle images. The endpoints are kept as fractions of the view's size; _updateGradient
 * scales them to pixels and builds the linear or radial shader that onDraw paints. Dragging a
 * handle moves it live. On release, the handle's position is written back as a fraction and the
 * change is reported to the listener. A tap instead opens a menu that either clears that end's
 * color or opens a color popup, whose result returns to this view's callbacks, sometimes by way of
 * a full picker dialog.
 */
package com.mirelia.android.cutecut.drawing;

import android.app.FragmentManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.support.annotation.AttrRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.PopupMenu;

import com.github.danielnilsson9.colorpickerview.dialog.ColorPickerDialogFragment;
import com.mirelia.android.cutecut.PopupColorMatrixView;
import com.mirelia.android.cutecut.R;
import com.mirelia.android.cutecut.Util;

public class EditableGradientView extends FrameLayout implements PopupColorMatrixView.PopupColorMatrixViewListener, ColorPickerDialogFragment.ColorPickerDialogListener {
    /**
     * Callbacks to the owner: the first receives the full gradient state after each committed
     * drag, color pick or clear; the second supplies the FragmentManager for the full color picker
     * dialog, so a listener must be set before that path is reached.
     */
    interface EditableGradientViewListener {
        void editableGradientViewColorDidChange(EditableGradientView view, int startColor, int endColor, Util.Point startLocation, Util.Point endLocation);
        FragmentManager editableGradientViewGetFragmentManager(EditableGradientView view);
    }

    private EditableGradientViewListener listener;

    /**
     * Fills the whole view with the tiled hollow_back bitmap under the gradient, so transparent
     * parts of the gradient show it.
     */
    private Paint hollowPaint;

    private Paint gradientPaint;
    private RectF drawRect;

    private int startColor;
    private int endColor;
    /**
     * Endpoints as fractions of the view's width and height, e.g. 0.15 on a 400 px wide view is x
     * = 60 px; both the shader and the handle positions are derived from these.
     */
    private Util.Point startLocation;
    private Util.Point endLocation;

    /**
     * True draws a radial gradient centered on the start point, false a linear one from start to
     * end.
     */
    private boolean radialOrLinearGradient;

    private ImageView startPointView;
    private ImageView endPointView;

    /**
     * Handle grabbed on ACTION_DOWN, or null when the touch began elsewhere; move and release
     * handling is skipped while it is null.
     */
    private ImageView draggingPoint;
    /**
     * Set once the handle has actually moved; on release it decides between reporting a drag and
     * treating the touch as a tap.
     */
    private boolean dragged;
    /**
     * Last raw screen coordinates of the touch; each applied move uses only the delta since this
     * point, then stores the new one.
     */
    private float draggingX;
    private float draggingY;
    /**
     * True until the finger leaves a box of draggingOffsetLimit pixels around the down point, so
     * small jitter still counts as a tap.
     */
    private boolean draggingHoldOn;
    private int draggingOffsetLimit;
    /**
     * Handle whose menu was last opened; the color callbacks compare it against the two handle
     * views to decide which end to change.
     */
    private ImageView tappedPoint;
    /**
     * Layout the color popup is added to and positioned in; must be set through setRootView before
     * a color is chosen.
     */
    private ViewGroup rootView;
    private PopupColorMatrixView colorMatrixView;

    public EditableGradientView(@NonNull Context context) {
        super(context);
        init(context);
    }

    public EditableGradientView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public EditableGradientView(@NonNull Context context, @Nullable AttributeSet attrs, @AttrRes int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    void init(Context context) {
        // ViewGroups skip onDraw by default; this turns drawing on so the background and gradient
        // are painted.
        setWillNotDraw(false);

        startColor = Color.argb(255, 0, 255, 0);
        endColor = Color.argb(255, 255, 255, 0);

        startLocation = new Util.Point(0.15f, 0.15f);
        endLocation = new Util.Point(0.8f, 0.8f);

        radialOrLinearGradient = false;

        // Tap tolerance of 6 dp converted to pixels, used by onTouchEvent.
        draggingOffsetLimit = Util.dip2px(context, 6);

        Drawable resizePoint = ContextCompat.getDrawable(context, R.drawable.resize_square_normal);

        // Both handles get the drawable's intrinsic size as explicit layout params, which
        // _getViewWidth and _getViewHeight later read back to find their centers.
        Util.Rect frame = new Util.Rect(0, 0, resizePoint.getIntrinsicWidth(), resizePoint.getIntrinsicHeight());

        startPointView = new ImageView(context);
        startPointView.setImageDrawable(resizePoint);
        startPointView.setLayoutParams(Util.layoutParamsByFrame(frame));
        // Positions are scaled by this view's current size, which can still be zero here, so
        // setRadialOrLinearGradient places the handles again later.
        _setViewCenter(startPointView, _startlocationInView());
        addView(startPointView);

        endPointView = new ImageView(context);
        endPointView.setImageDrawable(resizePoint);
        endPointView.setLayoutParams(Util.layoutParamsByFrame(frame));
        _setViewCenter(endPointView, _endlocationInView());
        addView(endPointView);

        hollowPaint = new Paint();
        Bitmap bmp = BitmapFactory.decodeResource(getResources(), R.drawable.hollow_back);
        hollowPaint.setStyle(Paint.Style.FILL);
        hollowPaint.setShader(new BitmapShader(bmp, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT));

        gradientPaint = new Paint();

        drawRect = new RectF();
    }

    public void setListener(EditableGradientViewListener listener) {
        this.listener = listener;
    }

    /**
     * Besides switching the gradient type, this places both handles from the stored fractions and
     * rebuilds the shader, so it should run once the view has its size and after the setters
     * below.
     */
    public void setRadialOrLinearGradient(boolean gradient) {
        radialOrLinearGradient = gradient;

        _setViewCenter(startPointView, _startlocationInView());
        _setViewCenter(endPointView, _endlocationInView());

        _updateGradient();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        drawRect.set(0, 0, getMeasuredWidth(), getMeasuredHeight());
        canvas.drawRect(drawRect, hollowPaint);
        // Drawn second, so the gradient lies over the tiled background.
        canvas.drawRect(drawRect, gradientPaint);
    }

    @Override
    protected void onDetachedFromWindow() {
        // Closes an open color popup so it does not stay in the root layout after this view is
        // detached.
        if (colorMatrixView != null) {
            colorMatrixView.dismiss();
        }
        super.onDetachedFromWindow();
    }

    /**
     * Only stores the value; the shader is not rebuilt until _updateGradient runs, e.g. through
     * setRadialOrLinearGradient.
     */
    public void setStartColor(int color) {
        startColor = color;
    }

    public void setEndColor(int color) {
        endColor = color;
    }

    public void setStartLocation(Util.Point pt) {
        // Stores a new Point built from pt rather than pt itself; like the color setters, this
        // neither moves the handle nor rebuilds the shader.
        startLocation = new Util.Point(pt);
    }

    public void setEndLocation(Util.Point pt) {
        endLocation = new Util.Point(pt);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Hit tests use raw screen coordinates, and the start handle is tested first, so
                // where the two handles overlap the start handle is grabbed.
                if (Util.isTouchPointInView(startPointView, event.getRawX(), event.getRawY(), 0, 0, 0, 0)) {
                    draggingPoint = startPointView;
                    dragged = false;
                    draggingX = event.getRawX();
                    draggingY = event.getRawY();
                    draggingHoldOn = true;
                } else if (Util.isTouchPointInView(endPointView, event.getRawX(), event.getRawY(), 0, 0, 0, 0)) {
                    draggingPoint = endPointView;
                    dragged = false;
                    draggingX = event.getRawX();
                    draggingY = event.getRawY();
                    draggingHoldOn = true;
                } else {
                    draggingPoint = null;
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (draggingPoint != null) {
                    if (draggingHoldOn) {
                        // During the hold, moves within the tolerance are ignored; the first move
                        // beyond it ends the hold and is applied from the original down point,
                        // because draggingX and draggingY were not updated meanwhile.
                        if (Math.abs(draggingX - event.getRawX()) > draggingOffsetLimit || Math.abs(draggingY - event.getRawY()) > draggingOffsetLimit) {
                            draggingHoldOn = false;
                        } else {
                            break;
                        }
                    }
                    Util.Point curPoint = _getViewCenter(draggingPoint);
                    // New center is the current center plus the finger's movement; e.g. center
                    // (100, 50), last raw (300, 400) and now (310, 395) give (110, 45).
                    float x = curPoint.x + (event.getRawX() - draggingX);
                    float y = curPoint.y + (event.getRawY() - draggingY);
                    draggingX = event.getRawX();
                    draggingY = event.getRawY();
                    // Clamping keeps the handle's center within [0, width] x [0, height], so the
                    // fractions stored on release stay between 0 and 1.
                    if (x < 0) {
                        x = 0;
                    }
                    if (x > getMeasuredWidth()) {
                        x = getMeasuredWidth();
                    }
                    if (y < 0) {
                        y = 0;
                    }
                    if (y > getMeasuredHeight()) {
                        y = getMeasuredHeight();
                    }
                    dragged = true;
                    _setViewCenter(draggingPoint, x, y);
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (draggingPoint != null) {
                    if (draggingPoint == startPointView) {
                        // Fraction is read back from where the handle ended up, e.g. a center x of
                        // 100 on a 400 px wide view becomes 0.25.
                        startLocation = _startlocationFromView();
                    } else if (draggingPoint == endPointView) {
                        endLocation = _endlocationFromView();
                    }

                    // Also runs on a tap, where the handle has not moved and the shader is rebuilt
                    // from the same values.
                    _updateGradient();

                    // A release with no applied move counts as a tap and opens the handle's menu
                    // instead of notifying the listener.
                    if (dragged) {
                        if (listener != null) {
                            listener.editableGradientViewColorDidChange(this, startColor, endColor, startLocation, endLocation);
                        }
                    } else {
                        tappedPoint = draggingPoint;
                        _popupOperationMenuOnPoint(tappedPoint);
                    }

                    draggingPoint = null;
                    dragged = false;
                }
                break;
        }

        return true;
    }

    public void setRootView(ViewGroup rootView) {
        this.rootView = rootView;
    }

    void reposition() {
        if (colorMatrixView != null) {
            // Keeps the color popup centered on this view by converting the view's center into
            // rootView's coordinates.
            Util.Point pos = Util.convertPoint(new Util.Point(getMeasuredWidth() / 2, getMeasuredHeight() / 2), this, rootView);
            colorMatrixView.reposition(getContext(), rootView, pos, Util.isLandscape(getContext()));
        }
    }

    @Override
    public void colorMatrixViewDidColorSelected(PopupColorMatrixView popupColorMatrixView, int color) {
        // When the other end is fully transparent, its RGB becomes the new color's at alpha 0, so
        // the gradient fades this color out instead of passing through the old hue; e.g. picking
        // 0xFFFF0000 for the start with a transparent end makes the end 0x00FF0000.
        if (tappedPoint == startPointView) {
            startColor = color;
            if (Color.alpha(endColor) == 0) {
                endColor = Color.argb(0, Color.red(startColor), Color.green(startColor), Color.blue(startColor));
            }
        } else if (tappedPoint == endPointView) {
            endColor = color;
            if (Color.alpha(startColor) == 0) {
                startColor = Color.argb(0, Color.red(endColor), Color.green(endColor), Color.blue(endColor));
            }
        }

        _updateGradient();

        // Popup is closed and forgotten before the listener is told.
        popupColorMatrixView.dismiss();
        this.colorMatrixView = null;

        if (listener != null) {
            listener.editableGradientViewColorDidChange(this, startColor, endColor, startLocation, endLocation);
        }
    }

    @Override
    public void colorMatrixViewDidDismissed(PopupColorMatrixView popupColorMatrixView) {
        // Dropping the reference lets reposition and onDetachedFromWindow skip the closed popup.
        colorMatrixView = null;
    }

    @Override
    public void colorMatrixViewMoreColorNeeded(PopupColorMatrixView popupColorMatrixView) {
        // Opens the full picker preset to the tapped end's current color; the choice comes back
        // through onColorSelected. The FragmentManager is taken from the listener.
        ColorPickerDialogFragment f = ColorPickerDialogFragment.newInstance(0, null, getContext().getString(R.string.ok_text), (tappedPoint == startPointView) ? startColor : endColor, false);
        f.setListener(this);
        f.setStyle(ColorPickerDialogFragment.STYLE_NORMAL, R.style.DarkPickerDialogTheme);
        f.show(listener.editableGradientViewGetFragmentManager(this), "d");
    }

    @Override
    public void onColorSelected(int dialogId, int color) {
        // Same rule as in colorMatrixViewDidColorSelected for an opposite end that is fully
        // transparent.
        if (tappedPoint == startPointView) {
            startColor = color;
            if (Color.alpha(endColor) == 0) {
                endColor = Color.argb(0, Color.red(startColor), Color.green(startColor), Color.blue(startColor));
            }
        } else if (tappedPoint == endPointView) {
            endColor = color;
            if (Color.alpha(startColor) == 0) {
                startColor = Color.argb(0, Color.red(endColor), Color.green(endColor), Color.blue(endColor));
            }
        }

        _updateGradient();

        // The popup that led to the picker is still open here, so it records the color as a recent
        // one and is then closed.
        colorMatrixView.addRecentColor(color);
        colorMatrixView.dismiss();
        colorMatrixView = null;

        if (listener != null) {
            listener.editableGradientViewColorDidChange(this, startColor, endColor, startLocation, endLocation);
        }
    }

    @Override
    public void onDialogDismissed(int dialogId) {
    }

    /**
     * Fractions are scaled by this view's size; e.g. 400 x 300 with (0.15, 0.15) and (0.8, 0.8)
     * gives (60, 45) and (320, 240). CLAMP extends the end colors beyond the endpoints.
     */
    void _updateGradient() {
        float width = _getViewWidth(this);
        float height = _getViewHeight(this);
        Util.Point ptStart = new Util.Point(startLocation.x * width, startLocation.y * height);
        Util.Point ptEnd = new Util.Point(endLocation.x * width, endLocation.y * height);
        if (radialOrLinearGradient) {
            // Radial mode uses the start point as center and its distance to the end point as
            // radius; Math.max keeps the radius above zero when both points coincide, since
            // RadialGradient rejects a radius of zero.
            float l = (float) Math.sqrt((ptStart.x - ptEnd.x) * (ptStart.x - ptEnd.x) + (ptStart.y - ptEnd.y) * (ptStart.y - ptEnd.y));
            RadialGradient radialGradient = new RadialGradient(ptStart.x, ptStart.y, Math.max(l, Float.MIN_VALUE), startColor, endColor, Shader.TileMode.CLAMP);
            gradientPaint.setShader(radialGradient);
        } else {
            LinearGradient linearGradient = new LinearGradient(ptStart.x, ptStart.y, ptEnd.x, ptEnd.y, startColor, endColor, Shader.TileMode.CLAMP);
            gradientPaint.setShader(linearGradient);
        }
        invalidate();
    }

    /**
     * Converts fractions to pixels to place the handles; _startlocationFromView and
     * _endlocationFromView do the reverse from the handles' centers.
     */
    Util.Point _startlocationInView() {
        return new Util.Point(_getViewWidth(this) * startLocation.x, _getViewHeight(this) * startLocation.y);
    }

    Util.Point _endlocationInView() {
        return new Util.Point(_getViewWidth(this) * endLocation.x , _getViewHeight(this) * endLocation.y);
    }

    Util.Point _startlocationFromView() {
        return new Util.Point(_getViewCenter(startPointView).x / _getViewWidth(this), _getViewCenter(startPointView).y / _getViewHeight(this));
    }

    Util.Point _endlocationFromView() {
        return new Util.Point(_getViewCenter(endPointView).x / _getViewWidth(this), _getViewCenter(endPointView).y / _getViewHeight(this));
    }

    /**
     * Handles are positioned by their top-left corner via setX and setY, so the center is shifted
     * back by half the handle's size.
     */
    void _setViewCenter(View view, float x, float y) {
        view.setX(x - _getViewWidth(view) / 2);
        view.setY(y - _getViewHeight(view) / 2);
    }

    void _setViewCenter(View view, Util.Point pt) {
        _setViewCenter(view, pt.x, pt.y);
    }

    Util.Point _getViewCenter(View view) {
        return new Util.Point(view.getX() + _getViewWidth(view) / 2, view.getY() + _getViewHeight(view) / 2);
    }

    /**
     * Uses the explicit width from the layout params when set, as for the handles, and otherwise
     * the measured width.
     */
    int _getViewWidth(View view) {
        FrameLayout.LayoutParams lp = (LayoutParams)view.getLayoutParams();
        if (lp == null || lp.width == FrameLayout.LayoutParams.MATCH_PARENT) {
            return view.getMeasuredWidth();
        }
        return lp.width;
    }

    int _getViewHeight(View view) {
        FrameLayout.LayoutParams lp = (LayoutParams)view.getLayoutParams();
        if (lp == null || lp.height == FrameLayout.LayoutParams.MATCH_PARENT) {
            return view.getMeasuredHeight();
        }
        return lp.height;
    }

    /**
     * Item ids 0 and 1 map to choosing a color and clearing it; the menu is anchored to the tapped
     * handle.
     */
    void _popupOperationMenuOnPoint(ImageView pointView) {
        final PopupMenu popupMenu = new PopupMenu(getContext(), pointView);
        popupMenu.getMenu().add(Menu.NONE, 0, 0, getResources().getString(R.string.main_popup_gradient_view_popup_menu_choose_color_text));
        popupMenu.getMenu().add(Menu.NONE, 1, 1, getResources().getString(R.string.main_popup_gradient_view_popup_menu_no_color_text));

        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                switch (item.getItemId()) {
                    case 0:
                        _chooseColorForTappedPoint();
                        break;
                    case 1:
                        _clearColorOfTappedPoint();
                        break;
                }
                return true;
            }
        });
        popupMenu.show();
    }

    void _chooseColorForTappedPoint() {
        // Popup is added to rootView, centered over this view; its result returns through
        // colorMatrixViewDidColorSelected or colorMatrixViewMoreColorNeeded.
        Util.Point pos = Util.convertPoint(new Util.Point(getMeasuredWidth() / 2, getMeasuredHeight() / 2), this, rootView);
        colorMatrixView = PopupColorMatrixView.popupColorMatrixViewInLayout(getContext(), rootView, pos, Util.isLandscape(getContext()), this);
    }

    /**
     * Clearing gives the tapped end the other end's RGB at alpha 0, so the gradient fades that
     * color to transparent; e.g. clearing the end with a start of 0xFF00FF00 gives 0x0000FF00.
     */
    void _clearColorOfTappedPoint() {
        if (tappedPoint == startPointView) {
            startColor = Color.argb(0, Color.red(endColor), Color.green(endColor), Color.blue(endColor));
        } else if (tappedPoint == endPointView) {
            endColor = Color.argb(0, Color.red(startColor), Color.green(startColor), Color.blue(startColor));
        }

        // Here the listener is told before the shader is rebuilt, unlike in the color callbacks.
        if (listener != null) {
            listener.editableGradientViewColorDidChange(this, startColor, endColor, startLocation, endLocation);
        }

        _updateGradient();
    }
}
