/*
 * Shows a popup panel over a parent layout for picking an easing function from three columns of
 * tagged TooltipButtons. The static factory inflates the view and stores the listener and the
 * current easing. Then showInLayout adds the view to the parent, wires each tagged button, sets
 * its images, highlights the current choice and fades the panel in, and reposition places the
 * panel near a point. A click on a tagged button reports the easing parsed from its tag but leaves
 * the popup open. A touch down outside the panel calls dismiss, which hides the view, notifies the
 * listener and removes it from its parent.
 */
package com.mirelia.android.cutecut;

import android.content.Context;
import android.os.Build;
import android.support.annotation.AttrRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mirelia.android.cutecut.aveditor.Segment;

public class PopupEasingFunctionsView extends FrameLayout {

    // Listener
    interface PopupEasingFunctionsViewListener {
        /**
         * Dismissed fires from dismiss; Selected fires from a button click with the tag's integer
         * value.
         */
        void popupEasingFunctionsViewDidDismissed(PopupEasingFunctionsView source);
        void popupEasingFunctionsViewDidEasingFunctionSelected(PopupEasingFunctionsView source, int easing);
    }
    private PopupEasingFunctionsViewListener listener;

    // Views
    private FrameLayout mainLayout;
    /**
     * Filled in onFinishInflate from three fixed column ids; showInLayout walks each column's
     * direct children.
     */
    private LinearLayout[] columns;

    // Params
    private int easingFunction;

    public PopupEasingFunctionsView(@NonNull Context context) {
        super(context);
        init(context);
    }

    public PopupEasingFunctionsView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public PopupEasingFunctionsView(@NonNull Context context, @Nullable AttributeSet attrs, @AttrRes int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    /**
     * Runs in every constructor, before inflation completes, and only allocates the column array
     * so onFinishInflate can fill it.
     */
    void init(Context context) {

        // The three button columns of the popup
        columns = new LinearLayout[3];
    }

    @Override
    protected void onFinishInflate() {

        super.onFinishInflate();

        // findViewById searches descendants, so the columns must sit under button_area_id, inside
        // main_area_id, inside main_layout_id.
        mainLayout = (FrameLayout)this.findViewById(R.id.main_layout_id);
        LinearLayout mainArea = (LinearLayout)mainLayout.findViewById(R.id.main_area_id);
        LinearLayout buttonArea = (LinearLayout)mainArea.findViewById(R.id.button_area_id);

        columns[0] = (LinearLayout)buttonArea.findViewById(R.id.column_1_id);
        columns[1] = (LinearLayout)buttonArea.findViewById(R.id.column_2_id);
        columns[2] = (LinearLayout)buttonArea.findViewById(R.id.column_3_id);

        // Each label is fitted through _autoResizeTextViewText before the popup is shown.
        TextView tv = (TextView)this.findViewById(R.id.linear_textview_id);
        _autoResizeTextViewText(tv);

        tv = (TextView)this.findViewById(R.id.smooth_textview_id);
        _autoResizeTextViewText(tv);

        tv = (TextView)this.findViewById(R.id.circular_textview_id);
        _autoResizeTextViewText(tv);

        tv = (TextView)this.findViewById(R.id.back_textview_id);
        _autoResizeTextViewText(tv);

        tv = (TextView)this.findViewById(R.id.elastic_textview_id);
        _autoResizeTextViewText(tv);

        tv = (TextView)this.findViewById(R.id.bounce_textview_id);
        _autoResizeTextViewText(tv);
    }

    private void _autoResizeTextViewText(TextView tv) {
        // The cast needs the label to sit in a LinearLayout, and lp.width is passed as the width
        // to fit, so the label needs a fixed width rather than a MATCH_PARENT or WRAP_CONTENT
        // constant.
        LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams)tv.getLayoutParams();
        Util.autoSizeTextInTextView(tv.getText().toString(), tv, lp.width, (int)tv.getTextSize());
    }

    void showInLayout(ViewGroup layout) {

        // The popup is added without explicit params, so the parent's default layout params apply;
        // buttons are wired only after it is attached.
        layout.addView(this);

        // Set listener and images of columns' tagged buttons
        for (int i = 0; i < 3; ++i) {
            int buttonCount = columns[i].getChildCount();
            // Only direct children that are TooltipButtons with a non-null tag are wired; other
            // children are skipped.
            for (int j = 0; j < buttonCount; ++j) {

                View child = columns[i].getChildAt(j);
                if (child instanceof TooltipButton) {
                    if (child.getTag() != null) {
                        child.setOnClickListener(buttonOnClickListener);

                        // Tags must be strings holding an integer: a non-string tag throws
                        // ClassCastException and a non-numeric one throws NumberFormatException.
                        int tag = Integer.parseInt((String) child.getTag());
                        // Override button images
                        TooltipButton button = (TooltipButton)child;
                        // Each easing constant gets a normal image and a highlighted one; a tag
                        // matching no case keeps the images from the layout.
                        switch (tag) {
                            case Segment.SEGMENT_TRANSITION_EASING_FUNCTION_LINEAR: button.setNormalImageResource(R.drawable.easing_linear); button.setHighlightedImageResource(R.drawable.easing_linear2); break;
                            case Segment.SEGMENT_TRANSITION_EASING_FUNCTION_IN_DEFAULT: button.setNormalImageResource(R.drawable.easing_in_default); button.setHighlightedImageResource(R.drawable.easing_in_default2); break;
                            case Segment.SEGMENT_TRANSITION_EASING_FUNCTION_OUT_DEFAULT: button.setNormalImageResource(R.drawable.easing_out_default); button.setHighlightedImageResource(R.drawable.easing_out_default2); break;
                            case Segment.SEGMENT_TRANSITION_EASING_FUNCTION_INOUT_DEFAULT: button.setNormalImageResource(R.drawable.easing_inout_default); button.setHighlightedImageResource(R.drawable.easing_inout_default2); break;
                            case Segment.SEGMENT_TRANSITION_EASING_FUNCTION_IN_CIRCULAR: button.setNormalImageResource(R.drawable.easing_in_circular); button.setHighlightedImageResource(R.drawable.easing_in_circular2); break;
                            case Segment.SEGMENT_TRANSITION_EASING_FUNCTION_OUT_CIRCULAR: button.setNormalImageResource(R.drawable.easing_out_circular); button.setHighlightedImageResource(R.drawable.easing_out_circular2); break;
                            case Segment.SEGMENT_TRANSITION_EASING_FUNCTION_INOUT_CIRCULAR: button.setNormalImageResource(R.drawable.easing_inout_circular); button.setHighlightedImageResource(R.drawable.easing_inout_circular2); break;
                            case Segment.SEGMENT_TRANSITION_EASING_FUNCTION_IN_BACK: button.setNormalImageResource(R.drawable.easing_in_back); button.setHighlightedImageResource(R.drawable.easing_in_back2); break;
                            case Segment.SEGMENT_TRANSITION_EASING_FUNCTION_OUT_BACK: button.setNormalImageResource(R.drawable.easing_out_back); button.setHighlightedImageResource(R.drawable.easing_out_back2); break;
                            case Segment.SEGMENT_TRANSITION_EASING_FUNCTION_INOUT_BACK: button.setNormalImageResource(R.drawable.easing_inout_back); button.setHighlightedImageResource(R.drawable.easing_inout_back2); break;
                            case Segment.SEGMENT_TRANSITION_EASING_FUNCTION_IN_ELASTIC: button.setNormalImageResource(R.drawable.easing_in_elastic); button.setHighlightedImageResource(R.drawable.easing_in_elastic2); break;
                            case Segment.SEGMENT_TRANSITION_EASING_FUNCTION_OUT_ELASTIC: button.setNormalImageResource(R.drawable.easing_out_elastic); button.setHighlightedImageResource(R.drawable.easing_out_elastic2); break;
                            case Segment.SEGMENT_TRANSITION_EASING_FUNCTION_INOUT_ELASTIC: button.setNormalImageResource(R.drawable.easing_inout_elastic); button.setHighlightedImageResource(R.drawable.easing_inout_elastic2); break;
                            case Segment.SEGMENT_TRANSITION_EASING_FUNCTION_IN_BOUNCE: button.setNormalImageResource(R.drawable.easing_in_bounce); button.setHighlightedImageResource(R.drawable.easing_in_bounce2); break;
                            case Segment.SEGMENT_TRANSITION_EASING_FUNCTION_OUT_BOUNCE: button.setNormalImageResource(R.drawable.easing_out_bounce); button.setHighlightedImageResource(R.drawable.easing_out_bounce2); break;
                            case Segment.SEGMENT_TRANSITION_EASING_FUNCTION_INOUT_BOUNCE: button.setNormalImageResource(R.drawable.easing_inout_bounce); button.setHighlightedImageResource(R.drawable.easing_inout_bounce2); break;
                        }

                        // The button whose tag equals the easing passed to the factory starts
                        // toggled on; no other button is toggled here.
                        if (tag == easingFunction) {
                            ((TooltipButton) child).setHighlightToggled(true);
                        }
                    }
                }
            }
        }

        // Animation
        this.mainLayout.setAlpha(0.0f);
        // The panel starts fully transparent and fades to opaque over 100 ms; the outer view
        // itself is not animated.
        this.mainLayout.animate().alpha(1.0f).setDuration(100);
    }

    void dismiss() {
        // The view is hidden before the listener runs, then removed; getParent must return a
        // ViewGroup, so dismiss works only while the popup is attached.
        this.setVisibility(View.INVISIBLE);

        if (listener != null)
            listener.popupEasingFunctionsViewDidDismissed(this);

        // Remove
        ViewGroup parentLayout = (ViewGroup)this.getParent();
        parentLayout.removeView(this);
    }

    public void reposition(Context context, ViewGroup layout, Util.Point point) {

        // Positioning reads lp.width and lp.height, so the panel needs fixed sizes in its layout
        // params.
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams)mainLayout.getLayoutParams();

        // Try put above
        float x = point.x - lp.width/2;
        // Example: point (300, 500), a 200 by 150 panel and a 30 px gap give x = 300 - 100 = 200
        // and y = 500 - 150 - 30 = 320, centring the panel above the point.
        float y = point.y - lp.height - Util.dip2px(context, 10.0f);

        // For Pad, put always above
        if (Util.isLandscape(context) && !Util.isPad(context)) { // Special for Phone Landscape case
            // Pushing x to the full width makes the next check pin the panel to the right edge,
            // Util.dip2px(context, 2.0f) in from it.
            x = layout.getMeasuredWidth();
        }

        // If too right
        if (x + lp.width > layout.getMeasuredWidth())
            x = layout.getMeasuredWidth() - lp.width - Util.dip2px(context, 2.0f);

        // If too left
        if (x < 0)
            x = Util.dip2px(context, 2.0f);

        // If too bottom
        if (y + lp.height > layout.getMeasuredHeight())
            y = layout.getMeasuredHeight() - lp.height - Util.dip2px(context, 2.0f);

        // If too top
        if (y < 0)
            y = Util.dip2px(context, 2.0f);

        // The right-edge check runs before the left one, so a panel wider than the layout ends at
        // the left inset instead of overflowing left; the top check likewise runs last vertically.
        lp.leftMargin = (int)x;
        lp.topMargin = (int)y;
        // On API 17 and later the start margin is set too; for right-to-left layouts x is mirrored
        // first, e.g. width 1080, x 200 and a 200-wide panel give a start margin of 1080 - 400 =
        // 680.
        if (Build.VERSION.SDK_INT >= 17) {
            // Right to left support
            if (layout.getLayoutDirection() == View.LAYOUT_DIRECTION_RTL)
                x = layout.getMeasuredWidth() - (x + lp.width);

            lp.setMarginStart((int)x);
        }

        mainLayout.setLayoutParams(lp);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
            {
                // The hit test uses raw screen coordinates against the panel with zero insets; a
                // touch down outside it closes the popup.
                boolean mainLayoutTouched = Util.isTouchPointInView(mainLayout, event.getRawX(), event.getRawY(), 0, 0, 0, 0);
                if (!mainLayoutTouched) {
                    dismiss();
                }
            }
            break;
        }
        // Returning true for every event keeps touches from reaching views beneath the popup while
        // it is shown.
        return true;
    }

    public void setListener(PopupEasingFunctionsViewListener value) {
        listener = value;
    }

    /**
     * easingFunction must be set before showInLayout reads it to pick the highlighted button, and
     * the listener before any click can arrive.
     */
    public static PopupEasingFunctionsView popupEasingFunctionsViewInLayout(Context context, ViewGroup layout, Util.Point point, int easing, PopupEasingFunctionsViewListener listener) {

        // Create PopupEasingFunctionsView
        LayoutInflater factory = LayoutInflater.from(context);
        PopupEasingFunctionsView popupView = (PopupEasingFunctionsView)factory.inflate(R.layout.popup_easing_functions_layout, null);
        popupView.listener = listener;
        popupView.easingFunction = easing;

        // Link it in layout
        popupView.showInLayout(layout);

        // Position
        popupView.reposition(context, layout, point);

        return popupView;
    }

    /**
     * Shared by every tagged button; it parses the tag again on each click and only notifies the
     * listener, without dismissing the popup.
     */
    private View.OnClickListener buttonOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            String tag = (String)v.getTag();
            int easing = Integer.parseInt(tag);

            if (listener != null) {
                listener.popupEasingFunctionsViewDidEasingFunctionSelected(PopupEasingFunctionsView.this, easing);
            }
        }
    };

}
