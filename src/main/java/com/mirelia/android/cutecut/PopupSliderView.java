/*
 * Shows a popup panel with a slider over a parent layout, for a numeric value that may instead be
 * one of seven speed steps, optionally with a color button or a draggable shadow preview. A static
 * factory inflates one of three layouts, sets the listener and value range, adds the view to the
 * parent, applies the start value and then positions the panel. After that, the seek bar,
 * hold-to-repeat up/down buttons, the color popup and the shadow drag or arrow buttons all change
 * shared state and report to the listener: "changing" while editing, and "changed" on release or
 * after a 350 ms pause. Repeats and delayed reports run through Handler posts, and counters
 * discard posts that have gone stale.
 */
package com.mirelia.android.cutecut;

import android.app.FragmentManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import com.github.danielnilsson9.colorpickerview.dialog.ColorPickerDialogFragment;

/**
 * The view spans the parent it is added to and takes every touch. It acts as listener for its
 * child color popup and for the color picker dialog.
 */
public class PopupSliderView extends FrameLayout implements PopupColorMatrixView.PopupColorMatrixViewListener,
        ColorPickerDialogFragment.ColorPickerDialogListener {

    /**
     * Callbacks to the owner. The fragment-manager method is called only when the full color
     * picker dialog has to be shown.
     */
    public interface PopupSliderViewListener {
        public void popupSliderViewValueChanged(PopupSliderView popupView, float newValue);
        public void popupSliderViewValueChanging(PopupSliderView popupView, float newValue);
        public void popupSliderViewShadowOffsetChanged(PopupSliderView popupView, Util.Size offset);
        public void popupSliderViewDidDismissed(PopupSliderView popupView);
        public void popupSliderViewColorChanged(PopupSliderView popupView, int color);
        public FragmentManager popupSliderViewGetFragmentManager(PopupSliderView popupView);
    }

    /**
     * The visible panel inside this full-size overlay; positioning, clamping and the outside-touch
     * test all use its bounds.
     */
    private FrameLayout mainLayout;
    private TextView titleTextView;
    private TextView leftTextView;
    private SeekBar seekBar;
    /**
     * Present only in the color layout, so every use checks it for null.
     */
    private Button colorButton;
    /**
     * Last color applied through setColor. It seeds the picker dialog.
     */
    private int color;

    /**
     * The shadow views exist only in the shadow layout; a non-null shadowTopLayout marks that
     * variant. The offset is the back layout's center minus the top layout's center.
     */
    private FrameLayout shadowTopLayout;
    private FrameLayout shadowBackLayout;
    /**
     * Last raw screen point of a shadow drag. Each move adds only the delta since this point.
     */
    private float draggingPointX;
    private float draggingPointY;
    private boolean draggingShadowTop;

    private PopupColorMatrixView colorMatrixView;

    private PopupSliderViewListener listener;

    /**
     * Both bounds stay 0 until a factory sets them, and setValue rejects anything outside them.
     */
    private float minValue;
    private float maxValue;
    /**
     * When true the seek bar has seven positions (0..6), and its label shows a speed multiplier
     * instead of a number.
     */
    private boolean forSpeedValues;
    /**
     * Amount added or subtracted per up/down tick. The result is also snapped to a multiple of
     * this step.
     */
    private float valueStep;

    public PopupSliderView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public PopupSliderView(Context context) {
        super(context);
        init(context);
    }

    public PopupSliderView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    void init(Context context){
    }

    /**
     * Looks up the child views after inflation. The color and shadow controls are optional because
     * the three layouts share this class.
     */
    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        mainLayout = (FrameLayout) findViewById(R.id.main_layout_id);
        titleTextView = (TextView) findViewById(R.id.title_textview_id);
        leftTextView = (TextView) findViewById(R.id.left_textview_id);
        seekBar = (SeekBar) findViewById(R.id.seekbar_id);
        // Only user drags give live "changing" callbacks; programmatic setProgress calls arrive
        // with fromUser false and are ignored here.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser){
                    _doSliderValueChanged();
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Lifting the finger off the seek bar reports the final value at once, with no 350
                // ms delay.
                _doSliderReleased();
            }
        });

        ImageButton valueUpButton = (ImageButton) findViewById(R.id.value_up_button_id);
        // Pressing starts a repeat chain that steps the value up. Bumping valueRepeatNumber makes
        // any chain left from an earlier press stop at its next tick. Returning false lets the
        // button still handle the touch itself, for example its pressed state.
        valueUpButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent e) {
                switch (e.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        valueButtonTouchDown = 1;
                        valueChangeDelay = 0;
                        valueRepeatNumber++;
                        _valueChangeByOffset(valueStep);
                        break;
                    // Clearing the flag ends the repeat chain. The final value is then reported
                    // after a 350 ms pause, so quick taps in a row produce a single report.
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        valueButtonTouchDown = 0;
                        _issueValueChange();
                        break;
                }
                return false;
            }
        });
        ImageButton valueDownButton = (ImageButton) findViewById(R.id.value_down_button_id);
        // Same as the up button but steps by -valueStep; code 2 only marks which button is held,
        // since any non-zero code keeps the chain running.
        valueDownButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent e) {
                switch (e.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        valueButtonTouchDown = 2;
                        valueChangeDelay = 0;
                        valueRepeatNumber++;
                        _valueChangeByOffset(-valueStep);
                        break;
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        valueButtonTouchDown = 0;
                        _issueValueChange();
                        break;
                }
                return false;
            }
        });
        colorButton = (Button) findViewById(R.id.color_button_id);
        if (colorButton != null) {
            // Opens the color popup in the same parent, centered on the panel, with this view as
            // its listener. The reference is kept so that dismiss and reposition can reach the
            // popup.
            colorButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    Util.Point pos = new Util.Point(
                            mainLayout.getX()+ mainLayout.getMeasuredWidth()/2,
                            mainLayout.getY()+ mainLayout.getMeasuredHeight()/2);
                    colorMatrixView = PopupColorMatrixView.popupColorMatrixViewInLayout(
                            getContext(), (ViewGroup) getParent(),
                            pos, Util.isLandscape(getContext()), PopupSliderView.this
                    );
                }
            });
        }
        ImageButton shadowUpButton = (ImageButton) findViewById(R.id.shadow_up_button_id);
        if (shadowUpButton != null) {
            // Moves the shadow preview one pixel per tick while held (up is negative y). Every
            // move is reported at once, so release only stops the chain and needs no delayed
            // report.
            shadowUpButton.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent e) {
                    switch (e.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            shadowButtonTouchDown = 1;
                            shadowChangeDelay = 0;
                            shadowRepeatNumber++;
                            _shadowMoveByOffset(0, -1);
                            break;
                        case MotionEvent.ACTION_UP:
                        case MotionEvent.ACTION_CANCEL:
                            shadowButtonTouchDown = 0;
                            break;
                    }
                    return false;
                }
            });
        }
        ImageButton shadowDownButton = (ImageButton) findViewById(R.id.shadow_down_button_id);
        if (shadowDownButton != null) {
            shadowDownButton.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent e) {
                    switch (e.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            shadowButtonTouchDown = 2;
                            shadowChangeDelay = 0;
                            shadowRepeatNumber++;
                            _shadowMoveByOffset(0, 1);
                            break;
                        case MotionEvent.ACTION_UP:
                        case MotionEvent.ACTION_CANCEL:
                            shadowButtonTouchDown = 0;
                            break;
                    }
                    return false;
                }
            });
        }
        // Left and right work like up and down but move along x.
        ImageButton shadowLeftButton = (ImageButton) findViewById(R.id.shadow_left_button_id);
        if (shadowLeftButton != null) {
            shadowLeftButton.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent e) {
                    switch (e.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            shadowButtonTouchDown = 3;
                            shadowChangeDelay = 0;
                            _shadowMoveByOffset(-1, 0);
                            break;
                        case MotionEvent.ACTION_UP:
                        case MotionEvent.ACTION_CANCEL:
                            shadowButtonTouchDown = 0;
                            break;
                    }
                    return false;
                }
            });
        }
        ImageButton shadowRightButton = (ImageButton) findViewById(R.id.shadow_right_button_id);
        if (shadowRightButton != null) {
            shadowRightButton.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent e) {
                    switch (e.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            shadowButtonTouchDown = 4;
                            shadowChangeDelay = 0;
                            _shadowMoveByOffset(1, 0);
                            break;
                        case MotionEvent.ACTION_UP:
                        case MotionEvent.ACTION_CANCEL:
                            shadowButtonTouchDown = 0;
                            break;
                    }
                    return false;
                }
            });
        }
        shadowTopLayout = (FrameLayout) findViewById(R.id.shadow_top_layout_id);
        shadowBackLayout = (FrameLayout) findViewById(R.id.shadow_back_layout_id);
    }

    /**
     * Adds the overlay to the parent and fades the panel in from transparent over 200 ms.
     */
    void showInLayout(ViewGroup parentLayout, String title){
        parentLayout.addView(this);
        titleTextView.setText(title);
        mainLayout.setAlpha(0);
        mainLayout.animate().alpha(1).setDuration(200);
    }

    /**
     * Closes a color popup if one is open, then notifies the listener while the view is still
     * attached, and last removes the view from its parent.
     */
    public void dismiss(){
        if(colorMatrixView!=null){
            colorMatrixView.dismiss();
        }
        setVisibility(INVISIBLE);
        if(listener !=null) {
            listener.popupSliderViewDidDismissed(PopupSliderView.this);
        }
        ((ViewGroup)getParent()).removeView(PopupSliderView.this);
    }

    /**
     * Uses the layout-param size, so the panel needs explicit pixel dimensions for the result to
     * be its real center.
     */
    void setCenter(float x, float y){
        ViewGroup.LayoutParams lp = mainLayout.getLayoutParams();
        mainLayout.setX(x - lp.width/2);
        mainLayout.setY(y - lp.height/2);
    }

    /**
     * With the usual max of 100*maxValue, progress is value*100 cut down to an int: 0.375 gives
     * 37.5, which becomes 37. In speed mode the max is 6, so progress is 6*value/maxValue.
     */
    void _setValue(float value){
        int progress = (int) (seekBar.getMax()*value/ maxValue);
        seekBar.setProgress(progress);
    }

    /**
     * Inverse of _setValue, clamped to [minValue, maxValue]. With progress 37 and max 100*maxValue
     * it gives 0.37 for any maxValue, so the value resolves to hundredths.
     */
    float _getValue(){
        float value = seekBar.getProgress()* maxValue /seekBar.getMax();
        if (value < minValue) {
            value = minValue;
        }
        if (value > maxValue) {
            value = maxValue;
        }
        return value;
    }

    void _doSliderValueChanged(){
        if(forSpeedValues) {
        }
        // Speed mode labels the seek bar position directly through this fixed seven-entry table.
        // Other modes show one decimal when maxValue exceeds 1 and two decimals otherwise.
        if(forSpeedValues){
            switch (seekBar.getProgress()){
                case 0:
                    leftTextView.setText("0.25X");
                    break;
                case 1:
                    leftTextView.setText("0.50X");
                    break;
                case 2:
                    leftTextView.setText("0.75X");
                    break;
                case 3:
                    leftTextView.setText("1.00X");
                    break;
                case 4:
                    leftTextView.setText("2.00X");
                    break;
                case 5:
                    leftTextView.setText("3.00X");
                    break;
                case 6:
                    leftTextView.setText("4.00X");
                    break;
            }
        }else {
            if (maxValue > 1.0) {
                leftTextView.setText(String.format("%.1f", _getValue()));
            } else {
                leftTextView.setText(String.format("%.2f", _getValue()));
            }
        }
        // In the shadow variant the slider value becomes the opacity of the shadow back layout,
        // which gives a live preview.
        if(shadowTopLayout!=null){
            shadowBackLayout.setAlpha(_getValue());
        }
        if(listener !=null) {
            listener.popupSliderViewValueChanging(this, _getValue());
        }
    }

    /**
     * Sends the final "changed" callback. Called on seek bar release and from the delayed check
     * after an up/down button is let go.
     */
    void _doSliderReleased(){
        if(listener !=null) {
            listener.popupSliderViewValueChanged(this, _getValue());
        }
    }

    /**
     * Counts scheduled final reports. Each new schedule makes earlier pending ones no-ops.
     */
    private long valueChangeNumber;
    void _valueChanged(long number){
        // only the most recently issued change is reported
        if(number==valueChangeNumber){
            _doSliderReleased();
        }
    }
    /**
     * Each call captures the next number and posts a check 350 ms later. If the user presses and
     * releases again within that time, only the last post finds its number still current.
     */
    void _issueValueChange(){
        final long currentValueChangeNumber;
        valueChangeNumber++;
        currentValueChangeNumber = valueChangeNumber;
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            public void run() {
                _valueChanged(currentValueChangeNumber);
            }
        }, 350);
    }

    /**
     * valueButtonTouchDown: 0 when no value button is held, non-zero while one is.
     * valueChangeDelay: the next repeat interval (0, 500, then 50). valueRepeatNumber: identifies
     * the current press.
     */
    private int valueButtonTouchDown;
    private int valueChangeDelay;
    private long valueRepeatNumber;
    /**
     * Steps the value while a button is held, then schedules itself again. The chain ends when the
     * button is released, when a newer press changes valueRepeatNumber, or when clamping leaves
     * the value unchanged at minValue or maxValue.
     */
    void _valueChangeByOffset(final float offset){
        if (valueButtonTouchDown !=0){
            float oldValue= _getValue();
            float newValue = oldValue + offset;
            // snap the new value onto a multiple of the step, using integer arithmetic
            float step = valueStep;
            // roundFactor is the smallest power of ten that makes step at least 1. Step 0.1 gives
            // 10 and stepInt 1, so 0.53+0.1 scales to 6.3, rounds to 6 and yields 0.6. Step 5
            // gives factor 1: 12+5=17 counts up to 20, so the value moves up to the next multiple.
            int roundFactor = 1;
            while (roundFactor*step < 1){
                roundFactor *= 10;
            }
            int newValueInt = (int) ((roundFactor*newValue)+0.5);
            int stepInt = (int) (roundFactor*step);
            while (newValueInt%stepInt !=0){
                newValueInt++;
            }
            newValue = (float)newValueInt/roundFactor;
            if (newValue < minValue) {
                newValue = minValue;
            }
            if (newValue > maxValue) {
                newValue = maxValue;
            }
            // The slider and label are updated and listeners get "changing" only when the value
            // really moved; there is no "changed" until release.
            if(oldValue != newValue){
                _setValue(newValue);
                _doSliderValueChanged();
                // repeat while the button is held: slow first, then fast
                if(valueChangeDelay == 0){
                    valueChangeDelay = 500;
                }else if(valueChangeDelay == 500){
                    valueChangeDelay = 50;
                }
                // Captured so that a post from an earlier press does nothing once a newer press
                // has bumped the counter.
                final long repeatNumber = valueRepeatNumber;
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    public void run() {
                        if (repeatNumber == valueRepeatNumber) {
                            _valueChangeByOffset(offset);
                        }
                    }
                }, valueChangeDelay);
            }
        }
    }

    /**
     * These helpers read layout-param sizes, not measured ones, so the shadow views and panel need
     * fixed pixel sizes for the centers to be right.
     */
    int _getViewWidth(View v){
        ViewGroup.LayoutParams lp = v.getLayoutParams();
        return lp.width;
    }
    int _getViewHeight(View v){
        ViewGroup.LayoutParams lp = v.getLayoutParams();
        return lp.height;
    }
    void _setViewCenter(View v, float x, float y){
        v.setX(x - _getViewWidth(v)/2);
        v.setY(y - _getViewHeight(v)/2);
    }

    Util.Point _getViewCenter(View v){
        return new Util.Point(v.getX() + _getViewWidth(v)/2, v.getY() + _getViewHeight(v)/2);
    }

    /**
     * Reports the offset computed from the current view positions, so it must run after the top
     * layout has moved.
     */
    void _shadowOffsetChanged(){
        Util.Size offset = shadowOffset();
        if(listener !=null) {
            listener.popupSliderViewShadowOffsetChanged(this,offset);
        }
    }

    /**
     * Same roles as the value repeat fields, for the four shadow arrow buttons.
     */
    private int shadowButtonTouchDown;
    private int shadowChangeDelay;
    private long shadowRepeatNumber;
    /**
     * Moves the top shadow view by the given pixels and reposts itself for as long as a button is
     * held. Unlike the value chain it reposts even when clamping blocks movement, and it stops
     * only on release or when shadowRepeatNumber changes.
     */
    void _shadowMoveByOffset(final float offsetX, final float offsetY){
        if (shadowButtonTouchDown !=0) {
            final Util.Point curPoint = _getViewCenter(shadowTopLayout);
            float newX = curPoint.x + offsetX;
            float newY = curPoint.y + offsetY;
            // keep the shadow center at least 10 pixels inside the main layout
            Util.Point newPointInMainLayout = Util.convertPoint(new Util.Point(newX, newY),
                    (View) shadowTopLayout.getParent(),
                    mainLayout);
            boolean pointAdjusted = false;
            if (newPointInMainLayout.x < 10) {
                newPointInMainLayout.x = 10;
                pointAdjusted = true;
            }
            if (newPointInMainLayout.x > (mainLayout.getMeasuredWidth() - 10)) {
                newPointInMainLayout.x = mainLayout.getMeasuredWidth() - 10;
                pointAdjusted = true;
            }
            if (newPointInMainLayout.y < 10) {
                newPointInMainLayout.y = 10;
                pointAdjusted = true;
            }
            if (newPointInMainLayout.y > (mainLayout.getMeasuredHeight() - 10)) {
                newPointInMainLayout.y = mainLayout.getMeasuredHeight() - 10;
                pointAdjusted = true;
            }
            if (pointAdjusted) {
                Util.Point newPt = Util.convertPoint(newPointInMainLayout, mainLayout,
                        (View) shadowTopLayout.getParent());
                newX = newPt.x;
                newY = newPt.y;
            }
            _setViewCenter(shadowTopLayout, newX, newY);
            _shadowOffsetChanged();
            if(shadowChangeDelay == 0){
                shadowChangeDelay = 500;
            }else if(shadowChangeDelay == 500){
                shadowChangeDelay = 50;
            }
            // The same 500 ms then 50 ms acceleration as the value buttons.
            final long repeatNumber = shadowRepeatNumber;
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                public void run() {
                    if (repeatNumber == shadowRepeatNumber) {
                        _shadowMoveByOffset(offsetX, offsetY);
                    }
                }
            }, shadowChangeDelay);
        }
    }

    /**
     * Sets the slider from outside without telling the listener. Out-of-range values are ignored
     * and leave the slider as it was. This is why the factories must set min and max before
     * calling it.
     */
    void setValue(float value){
        if(value < minValue || value > maxValue){
            return;
        }
        _setValue(value);
        if(forSpeedValues){
            switch (seekBar.getProgress()){
                case 0:
                    leftTextView.setText("0.25X");
                    break;
                case 1:
                    leftTextView.setText("0.50X");
                    break;
                case 2:
                    leftTextView.setText("0.75X");
                    break;
                case 3:
                    leftTextView.setText("1.00X");
                    break;
                case 4:
                    leftTextView.setText("2.00X");
                    break;
                case 5:
                    leftTextView.setText("3.00X");
                    break;
                case 6:
                    leftTextView.setText("4.00X");
                    break;
            }
        }else {
            if (maxValue > 1.0) {
                leftTextView.setText(String.format("%.1f", _getValue()));
            } else {
                leftTextView.setText(String.format("%.2f", _getValue()));
            }
        }
        if(shadowTopLayout!=null){
            shadowBackLayout.setAlpha(_getValue());
        }
    }

    /**
     * Paints the color button as a pill whose corner radius is half its layout height. The field
     * is stored even when the button is absent.
     */
    void setColor(int color){
        this.color = color;
        if(colorButton != null){
            ViewGroup.LayoutParams lp = colorButton.getLayoutParams();
            colorButton.setBackground(new BitmapDrawable(getContext().getResources(),
                    _getColoredRoundCornersImage(color, lp.width, lp.height, lp.height / 2)));
        }
    }

    /**
     * Returns 0 for layouts with no color button.
     */
    int color(){
        return colorButton==null ? 0 : color;
    }

    /**
     * Places the top view at the back center minus the offset. Back center (100,80) and offset
     * (4,-6) give the top center (96,86), and shadowOffset then returns (4,-6) again.
     */
    void setShadowOffset(Util.Size offset){
        if(shadowTopLayout != null) {
            Util.Point pt = _getViewCenter(shadowBackLayout);
            pt.x -= offset.width;
            pt.y -= offset.height;
            _setViewCenter(shadowTopLayout, pt.x, pt.y);
        }
    }

    /**
     * Returns a default-constructed Size when the layout has no shadow views.
     */
    Util.Size shadowOffset(){
        Util.Size size;
        if(shadowTopLayout == null){
            size = new Util.Size();
        }else {
            Util.Point pt = _getViewCenter(shadowBackLayout);
            Util.Point pt2 = _getViewCenter(shadowTopLayout);
            size = new Util.Size(pt.x-pt2.x, pt.y-pt2.y);
        }
        return size;
    }

    /**
     * Puts the panel centered horizontally over position and 10 dp above it, then clamps it into
     * the parent with a 2 dp margin. In the shadow variant on a landscape non-pad screen, x starts
     * at the parent width, so the clamp pins the panel to the right edge. With parent 1000 px,
     * panel 300 px and 2 dp = 4 px, that gives x = 696.
     */
    public void reposition(Context context, ViewGroup parentLayout, Util.Point position){
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) mainLayout.getLayoutParams();
        float x = position.x - lp.width/2;
        float y = position.y - lp.height - Util.dip2px(context, 10);
        if(shadowTopLayout != null){
            if(Util.isLandscape(context) && !Util.isPad(context)) {
                x = parentLayout.getMeasuredWidth();
            }
        }
        if(x + lp.width > parentLayout.getMeasuredWidth()){
            x = parentLayout.getMeasuredWidth() - lp.width - Util.dip2px(context, 2);
        }
        if(x<0){
            x = Util.dip2px(context, 2);
        }
        if(y + lp.height > parentLayout.getMeasuredHeight()){
            y = parentLayout.getMeasuredHeight() - lp.height - Util.dip2px(context, 2);
        }
        if(y<0){
            y = Util.dip2px(context, 2);
        }
        lp.leftMargin = (int) x;
        lp.topMargin = (int) y;
        // In right-to-left layouts the start margin is measured from the right edge. With parent
        // 1000, x 100 and width 300, the start margin is 600. The plain left margin still holds
        // the left-based x.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            if (parentLayout.getLayoutDirection() == LAYOUT_DIRECTION_RTL) {
                x = parentLayout.getMeasuredWidth() - (x + lp.width);
            }
            lp.setMarginStart((int) x);
        }
        mainLayout.setLayoutParams(lp);
        // Keeps an open color popup centered on the panel's new position.
        if(colorMatrixView!=null){
            Util.Point pos = new Util.Point(
                    lp.leftMargin + mainLayout.getMeasuredWidth()/2,
                    lp.topMargin + mainLayout.getMeasuredHeight()/2);
            colorMatrixView.reposition(context, parentLayout, pos,
                    Util.isLandscape(context));
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        int action = ev.getAction();
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                if(shadowTopLayout != null){
                    if(Util.isTouchPointInView(shadowTopLayout,
                            ev.getRawX(), ev.getRawY(),
                            0,0,0,0)){
                        draggingShadowTop = true;
                        draggingPointX = ev.getRawX();
                        draggingPointY = ev.getRawY();
                        break;
                    }
                }
                if(!Util.isTouchPointInView(mainLayout,
                        ev.getRawX(), ev.getRawY(),
                        0,0,0,0)){
                    dismiss();
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (draggingShadowTop) {
                    Util.Point curPoint = _getViewCenter(shadowTopLayout);
                    // Raw screen coordinates are used so that the drag delta does not depend on
                    // where the views sit.
                    float newX = curPoint.x + ev.getRawX()-draggingPointX;
                    float newY = curPoint.y + ev.getRawY()-draggingPointY;
                    draggingPointX = ev.getRawX();
                    draggingPointY = ev.getRawY();
                    // Keeps the dragged center at least 10 px inside the panel, checked in panel
                    // coordinates, in the same way as the arrow-button moves.
                    Util.Point newPointInMainLayout = Util.convertPoint(new Util.Point(newX,newY),
                            (View) shadowTopLayout.getParent(),
                            mainLayout);
                    boolean pointAdjusted = false;
                    if(newPointInMainLayout.x < 10){
                        newPointInMainLayout.x = 10;
                        pointAdjusted = true;
                    }
                    if(newPointInMainLayout.x > (mainLayout.getMeasuredWidth()-10)){
                        newPointInMainLayout.x = mainLayout.getMeasuredWidth()-10;
                        pointAdjusted = true;
                    }
                    if(newPointInMainLayout.y < 10){
                        newPointInMainLayout.y = 10;
                        pointAdjusted = true;
                    }
                    if(newPointInMainLayout.y > (mainLayout.getMeasuredHeight()-10)){
                        newPointInMainLayout.y = mainLayout.getMeasuredHeight()-10;
                        pointAdjusted = true;
                    }
                    if(pointAdjusted) {
                        Util.Point newPt = Util.convertPoint(newPointInMainLayout, mainLayout,
                                (View) shadowTopLayout.getParent());
                        newX = newPt.x;
                        newY = newPt.y;
                    }
                    // set shadowTopLayout center
                    _setViewCenter(shadowTopLayout, newX, newY);
                    _shadowOffsetChanged();
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if(draggingShadowTop) {
                    draggingShadowTop = false;
                }
                break;
        }
        return true;
    }

    /**
     * The listener is set before showInLayout so it exists before any touch arrives. The range and
     * seek bar max are set before setValue, which needs both for the range check and the progress
     * mapping. reposition runs last, once the view is in the parent.
     */
    public static PopupSliderView popupSliderViewInLayout(Context context, ViewGroup parentLayout,
                                                          String title, Util.Point position,
                                                    float value,
                                                    PopupSliderViewListener listener,
                                                    float minValue, float maxValue,
                                                          boolean forSpeed, float step){
        PopupSliderView popupView;
        LayoutInflater inflater = LayoutInflater.from(context);
        popupView = (PopupSliderView) inflater.inflate(R.layout.popup_slider_layout, null);
        popupView.listener = listener;
        popupView.showInLayout(parentLayout, title);
        popupView.minValue = minValue;
        popupView.maxValue = maxValue;
        popupView.forSpeedValues = forSpeed;
        popupView.valueStep = step;
        // Speed mode uses seven fixed positions. Otherwise the max is 100*maxValue, so each
        // progress unit is 0.01.
        if(forSpeed){
            popupView.seekBar.setMax(6);
        }else {
            popupView.seekBar.setMax((int) (100 * maxValue));
        }
        popupView.setValue(value);
        popupView.reposition(context, parentLayout, position);
        return popupView;
    }

    /**
     * Same setup as the plain factory with the color layout, no speed mode, and the initial color
     * painted onto the button.
     */
    public static PopupSliderView popupSliderColorViewInLayout(Context context, ViewGroup parentLayout,
                                                          String title, Util.Point position,
                                                          float value,
                                                          int color,
                                                          PopupSliderViewListener listener,
                                                          float minValue, float maxValue, float step){
        PopupSliderView popupView;
        LayoutInflater inflater = LayoutInflater.from(context);
        popupView = (PopupSliderView) inflater.inflate(R.layout.popup_slider_color_layout, null);
        popupView.listener = listener;
        popupView.showInLayout(parentLayout, title);
        popupView.minValue = minValue;
        popupView.maxValue = maxValue;
        popupView.valueStep = step;
        popupView.seekBar.setMax((int) (100*maxValue));
        popupView.setValue(value);
        popupView.setColor(color);
        popupView.reposition(context, parentLayout, position);
        return popupView;
    }

    /**
     * Same setup with the shadow layout. The initial pixel offset is applied before positioning.
     */
    public static PopupSliderView popupSliderShadowViewInLayout(Context context, ViewGroup parentLayout,
                                                                String title, Util.Point position,
                                                                float value,
                                                                Util.Size pixelOffset,
                                                                PopupSliderViewListener listener,
                                                                float minValue, float maxValue, float step){
        PopupSliderView popupView;
        LayoutInflater inflater = LayoutInflater.from(context);
        popupView = (PopupSliderView) inflater.inflate(R.layout.popup_slider_shadow_layout, null);
        popupView.listener = listener;
        popupView.showInLayout(parentLayout, title);
        popupView.minValue = minValue;
        popupView.maxValue = maxValue;
        popupView.valueStep = step;
        popupView.seekBar.setMax((int) (100*maxValue));
        popupView.setValue(value);
        popupView.setShadowOffset(pixelOffset);
        popupView.reposition(context, parentLayout, position);
        return popupView;
    }

    @Override
    public void colorMatrixViewDidColorSelected(PopupColorMatrixView popupView, int color) {
        setColor(color);
        popupView.dismiss();
        colorMatrixView = null;
        if(listener !=null) {
            listener.popupSliderViewColorChanged(this, color);
        }
    }

    @Override
    public void colorMatrixViewDidDismissed(PopupColorMatrixView popupView) {
        colorMatrixView = null;
    }

    @Override
    public void colorMatrixViewMoreColorNeeded(PopupColorMatrixView popupView) {
        ColorPickerDialogFragment f = ColorPickerDialogFragment.newInstance(
                0, null,
                getContext().getString(R.string.ok_text),
                color(), false);
        f.setListener(this);
        f.setStyle(ColorPickerDialogFragment.STYLE_NORMAL, R.style.DarkPickerDialogTheme);
        f.show(listener.popupSliderViewGetFragmentManager(this), "d");
    }

    @Override
    public void onColorSelected(int dialogId, int color) {
        if(dialogId == 0) {
            setColor(color);
            colorMatrixView.addRecentColor(color);
            colorMatrixView.dismiss();
            colorMatrixView = null;
            if(listener !=null) {
                listener.popupSliderViewColorChanged(this, color);
            }
        }
    }

    @Override
    public void onDialogDismissed(int dialogId) {
    }

    /**
     * Draws a fully transparent ARGB_8888 bitmap and fills it with an anti-aliased rounded
     * rectangle in the given color.
     */
    private Bitmap _getColoredRoundCornersImage(int color, int width, int height, int radiusPixels) {
        Bitmap output = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);
        final Paint paint = new Paint();
        final RectF rectF = new RectF(0, 0, width, height);
        final float roundPx = radiusPixels;
        paint.setAntiAlias(true);
        canvas.drawARGB(0, 0, 0, 0);
        paint.setColor(color);
        canvas.drawRoundRect(rectF, roundPx, roundPx, paint);
        return output;
    }
}
