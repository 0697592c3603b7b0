/*
 * Drives one row of a list: a title, a compact and a large value label, a seek bar that stands for
 * an integer range set by setSliderValue, an expand icon, and an expandable area holding step
 * buttons. Dragging the bar or holding a step button updates both labels and sends ValueChanging
 * to the listener with the mapped value. Releasing the bar sends ValueDidChange at once, while
 * releasing a step button sends it 350 ms later, and only if no newer release has happened. Clicks
 * on the title or the icon only ask the listener to expand; setExpanded makes the actual change.
 * The child views are looked up in onFinishInflate, so every setter needs the row inflated from
 * XML first.
 */
package com.mirelia.android.cutecut;

import android.content.Context;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

public class PopupColorsViewOneSliderItemView extends LinearLayout {

    private TextView titleTextView;
    private TextView smallValueTextView;
    private TextView valueTextView;
    private SeekBar seekBar;
    private ImageView expandIcon;
    private LinearLayout expandLayout;
    /**
     * Changing fires for every drag or step update, DidChange once a drag or a burst of step taps
     * ends, and ExpandDidClick from the title and the icon alike.
     */
    interface PopupColorsViewOneSliderItemViewListener {
        void popupColorsViewOneSliderItemViewValueChanging(PopupColorsViewOneSliderItemView source, int value);
        void popupColorsViewOneSliderItemViewValueDidChange(PopupColorsViewOneSliderItemView source, int value);
        void popupColorsViewOneSliderItemViewExpandDidClick(PopupColorsViewOneSliderItemView source);
    }
    private PopupColorsViewOneSliderItemViewListener listener;

    /**
     * Integer range the bar maps onto, 0 to 100 until setSliderValue replaces it; the mapping
     * divides by maxValue - minValue, so the two must differ.
     */
    private int minValue;
    private int maxValue;

    private long valueChangeNumber; // only the latest delayed change callback reports the value
    /**
     * 0 when no step button is held, 1 while up is held and 2 while down is held;
     * _valueChangeByOffset stops repeating once it reads 0.
     */
    private int valueButtonTouchDown;
    /**
     * Wait before the next auto-repeat step: 0 on touch down, then 500 ms for the first repeat and
     * 50 ms for each one after that.
     */
    private int valueChangeDelay;
    /**
     * Bumped on each step-button touch down, so repeat runnables posted for an earlier press see a
     * mismatch and stop.
     */
    private long valueRepeatNumber;

    public PopupColorsViewOneSliderItemView(Context context) {
        super(context);
        init(context);
    }

    public PopupColorsViewOneSliderItemView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public PopupColorsViewOneSliderItemView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    void init(Context context) {
        minValue = 0;
        maxValue = 100;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();


        titleTextView = (TextView)findViewById(R.id.title_textview_id);
        titleTextView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.popupColorsViewOneSliderItemViewExpandDidClick(PopupColorsViewOneSliderItemView.this);
                }
            }
        });

        smallValueTextView = (TextView) findViewById(R.id.small_value_textview_id);
        valueTextView = (TextView) findViewById(R.id.value_textview_id);

        seekBar = (SeekBar)findViewById(R.id.seekbar_id);
        // The bar has positions 0 to 200 whatever range is set, so position 100 is always the
        // middle of the range; _setValue and _getValue scale between the two.
        seekBar.setMax(200);
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser) {
                    // Positions 95 to 105 snap to the exact middle, for example value 0 of a
                    // -100..100 range. The programmatic setProgress reports fromUser false, so it
                    // does not re-enter this branch, and _doSliderValueChanged then reads the
                    // snapped position.
                    if (seekBar.getProgress() >= 95 && seekBar.getProgress() <= 105) {
                        seekBar.setProgress(100);
                    }

                    _doSliderValueChanged();
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Releasing the thumb reports the final value at once, without the 350 ms wait
                // used for the step buttons.
                _doSliderReleased();
            }
        });

        expandIcon = (ImageView)findViewById(R.id.expand_imageview_id);
        expandIcon.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.popupColorsViewOneSliderItemViewExpandDidClick(PopupColorsViewOneSliderItemView.this);
                }
            }
        });

        expandLayout = (LinearLayout)findViewById(R.id.expand_layout_id);

        ImageButton valueUpButton = (ImageButton)findViewById(R.id.value_up_button_id);
        valueUpButton.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent e) {
                switch (e.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                    {
                        // Marks the up button as held and resets the repeat delay; the counter
                        // bump cancels any repeat chain still pending from an earlier press.
                        valueButtonTouchDown = 1;
                        valueChangeDelay = 0;
                        valueRepeatNumber++;

                        // Steps once right away; if the value moved, _valueChangeByOffset
                        // schedules the next step itself.
                        _valueChangeByOffset(1);
                    }
                    break;
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        // Clearing the flag makes the next pending repeat step do nothing.
                        valueButtonTouchDown = 0;

                        // Reports the final value after the 350 ms settle delay instead of on
                        // every tap.
                        _issueValueChange();
                        break;
                }
                // Returning false leaves the button's own touch handling, such as its pressed
                // state, running.
                return false;
            }
        });

        ImageButton valueDownButton = (ImageButton)findViewById(R.id.value_down_button_id);
        valueDownButton.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent e) {
                switch (e.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                    {
                        // Same flow as the up button, with state 2 and a step of -1.
                        valueButtonTouchDown = 2;
                        valueChangeDelay = 0;
                        valueRepeatNumber++;

                        _valueChangeByOffset(-1);
                    }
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
    }

    public void setListener(PopupColorsViewOneSliderItemViewListener value) {
        listener = value;
    }

    void setTitle(String s) {
        titleTextView.setText(s);
    }

    /**
     * The range is stored before _setValue because the bar position is computed from it; the
     * labels show the given value as is, not the value read back from the bar.
     */
    void setSliderValue(int value, int min, int max) {
        minValue = min;
        maxValue = max;

        _setValue(value);
        _setLabelByValue(value);
    }

    void setExpanded(boolean value) {
        // Collapsed rows show the small label and hide the expand area with GONE so it takes no
        // height; expanded rows show the large label and turn the icon by 90 degrees.
        smallValueTextView.setVisibility(value ? View.INVISIBLE : View.VISIBLE);
        valueTextView.setVisibility(value ? View.VISIBLE : View.INVISIBLE);
        expandIcon.setRotation(value ? 90.0f : 0.0f);
        expandLayout.setVisibility(value ? View.VISIBLE : View.GONE);

        if (value) {
            // Reuse existing list params when present, updating only their height for each
            // state.
            AbsListView.LayoutParams lp = (AbsListView.LayoutParams)this.getLayoutParams();
            // The cast requires any existing layout params to be AbsListView.LayoutParams, as they
            // are for a row placed in a list view.
            if (lp == null)
                lp = new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, this.getResources().getDimensionPixelSize(R.dimen.main_popup_colors_one_slider_item_expanded_height));
            else
                lp.height = this.getResources().getDimensionPixelSize(R.dimen.main_popup_colors_one_slider_item_expanded_height);
            this.setLayoutParams(lp);
        }
        else {
            AbsListView.LayoutParams lp = (AbsListView.LayoutParams)this.getLayoutParams();
            // The collapsed height is the row dimension plus Util.dip2px(context, 0.5f), both when
            // new params are created and when existing ones are reused.
            if (lp == null)
                lp = new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, this.getResources().getDimensionPixelSize(R.dimen.main_popup_colors_one_slider_item_height) + Util.dip2px(this.getContext(), 0.5f));
            else
                lp.height = this.getResources().getDimensionPixelSize(R.dimen.main_popup_colors_one_slider_item_height) + Util.dip2px(this.getContext(), 0.5f);
            this.setLayoutParams(lp);
        }
    }

    /**
     * Maps a value in minValue..maxValue to a bar position, truncating toward zero: with range
     * 0..100, value 50 gives 50 * 200 / 100 = 100; with range -100..100, value 0 gives 100 * 200 /
     * 200 = 100. Out-of-range values give positions outside 0..200, which SeekBar clamps.
     */
    void _setValue(float value) {
        int p = (int)((value - minValue) * seekBar.getMax() / (maxValue - minValue));
        seekBar.setProgress(p);
    }

    float _getValue() {
        // Inverse of _setValue: with range 0..100, position 102 gives 0 + 102 * 100 / 200 = 51.
        // Callers cast to int, so a fractional result such as 0.5 from position 1 becomes 0.
        float value = minValue + (float)seekBar.getProgress() * (maxValue - minValue) / seekBar.getMax();
        if (value < minValue)
            value = minValue;
        if (value > maxValue)
            value = maxValue;
        return value;
    }

    void _setLabelByValue(int value) {
        // The same text goes into both labels, so whichever one setExpanded shows is current.
        String s = String.format("%d", value);
        smallValueTextView.setText(s);
        valueTextView.setText(s);
    }

    /**
     * Drag release and the delayed button release both end here, each reading the value back from
     * the bar.
     */
    void _doSliderReleased() {
        if (listener != null)
            listener.popupColorsViewOneSliderItemViewValueDidChange(PopupColorsViewOneSliderItemView.this, (int)_getValue());
    }

    void _doSliderValueChanged() {
        // Labels update on every change, even with no listener set.
        _setLabelByValue((int)_getValue());

        if (listener != null) {
            listener.popupColorsViewOneSliderItemViewValueChanging(PopupColorsViewOneSliderItemView.this, (int) _getValue());
        }
    }

    void _valueChanged(long number) {
        // Only the runnable carrying the newest number reports; older ones fall through silently.
        if (number == valueChangeNumber) {
            _doSliderReleased();
        }
    }

    /**
     * Three taps released within 350 ms bump the counter to n+1, n+2 and n+3; the first two
     * runnables find a newer number when they run, so only the last sends ValueDidChange, once.
     */
    void _issueValueChange() {
        valueChangeNumber++;
        final long currentValueChangeNumber = valueChangeNumber;
        // Handler() binds to the calling thread's looper, here the one delivering touch events, so
        // run() executes on that same thread.
        Handler h = new Handler();
        h.postDelayed(new Runnable() {
            @Override
            public void run() {

                _valueChanged(currentValueChangeNumber);

            }
        }, 350);
    }

    void _valueChangeByOffset(final int offset) {
        // Steps only while a button is held; the first step from touch down and every repeat go
        // through here.
        if (valueButtonTouchDown != 0) {
            int oldValue = (int) _getValue();
            int newValue = oldValue + offset;
            // The new value is clamped to the range, so at a bound oldValue equals newValue and
            // holding a button at the limit ends the repeat chain.
            if (newValue < minValue)
                newValue = minValue;
            if (newValue > maxValue)
                newValue = maxValue;

            if (oldValue != newValue) {
                _setValue(newValue);
                _doSliderValueChanged();

                // Holding up from 10 shows 11 at once, 12 after 500 ms, then one more every 50 ms,
                // since the delay goes 0 to 500 after the first step and then to 50, where it
                // stays.
                if (valueChangeDelay == 0) {
                    valueChangeDelay = 500;
                } else if (valueChangeDelay == 500) {
                    valueChangeDelay = 50;
                }

                // Captures the press counter, so a repeat posted during one press stops once a
                // later touch down has bumped it.
                final long repeatNumber = valueRepeatNumber;
                Handler h = new Handler();
                h.postDelayed(new Runnable() {
                    @Override
                    public void run() {

                        if (repeatNumber == valueRepeatNumber) {
                            _valueChangeByOffset(offset);
                        }

                    }
                }, valueChangeDelay);
            }
        }
    }
}
