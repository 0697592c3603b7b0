/*
 * Keeps a vertical column of track icon buttons, one per segment row, stacked at multiples of
 * Segment.segmentHeight inside the public container frame. That container must be assigned before
 * any button is added. Buttons are identified by integer tags rather than positions, and a click
 * reports the tag to the listener. The last button is the empty slot that isAddNewButton and
 * emptyButton refer to. updateTagsAndTypes retags and re-icons the buttons in list order, and the
 * column is scrolled only through updateOffset.
 */
package com.mirelia.android.cutecut;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ScrollView;

import com.mirelia.android.cutecut.aveditor.Segment;

import java.util.ArrayList;
import java.util.List;

public class GutterAreaScrollView extends ScrollView {
    static private final float TRACK_TOP_MARGIN = 0f;

    /**
     * Static, so tags handed out by addEmpty keep rising across every instance. updateTagsAndTypes
     * may set tags outside this counter.
     */
    static private int tagCount = 0;

    interface GutterAreaScrollViewListener {
        void gutterAreaFunctionButtonPressed(int tag);
    }

    private ArrayList<ImageButton> buttons;
    private FrameLayout emptyPlaceholder;
    public FrameLayout container;

    private GutterAreaScrollViewListener listener;

    public GutterAreaScrollView(Context context) {
        super(context);
        init();
    }

    public GutterAreaScrollView(Context context, AttributeSet attrs) {
        super (context, attrs);
        init();
    }

    public GutterAreaScrollView(Context context, AttributeSet attrs, int defStyleAttr) {
        super (context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        buttons = new ArrayList<ImageButton>();
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // Returning false means this view does not handle user drags; its scroll position is meant
        // to follow updateOffset.
        return false;
    }

    void setListener(GutterAreaScrollViewListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onDetachedFromWindow() {
        // Clears the listener on detach so no later click reaches it.
        super.onDetachedFromWindow();
        setListener(null);
    }

    int addEmpty() {
        // The frame is computed from the current count before the button is appended, so the new
        // button lands one row below the last. For example, with 2 buttons and a segment height of
        // 100, its top is 200 + (100 - buttonSize) / 2. The placeholder then moves past the new
        // count, and the new tag is returned.
        ImageButton button = new ImageButton(getContext());

        button.setLayoutParams(Util.layoutParamsByFrame(_newFunctionButtonFrame()));
        button.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.track_empty_icon));
        button.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if (listener != null)
                    listener.gutterAreaFunctionButtonPressed((int)view.getTag());
            }
        });

        container.addView(button);
        buttons.add(button);
        _updateEmptyPlaceholder();

        button.setTag(++tagCount);

        return (int)button.getTag();
    }

    /**
     * Finds the button by tag, removes it, then animates each later button up by one segment
     * height to close the gap. The loop breaks right after removing from the list it is iterating,
     * and an unknown tag changes nothing.
     */
    void removeButton(int tag) {
        int btnIndex = 0;
        for (ImageButton button : buttons) {
            if ((int)button.getTag() != tag) {
                btnIndex++;
                continue;
            }

            button.setVisibility(View.INVISIBLE);
            container.removeView(button);
            buttons.remove(btnIndex);

            if (btnIndex < buttons.size()) {
                for (int i = btnIndex; i < buttons.size(); i++) {
                    ImageButton btn = buttons.get(i);
                    btn.animate().yBy(-Segment.segmentHeight()).setDuration(200);
                }
            }
            break;
        }
    }

    void removeAllButtons() {
        // Leaves the placeholder and tagCount unchanged.
        for (ImageButton button : buttons) {
            container.removeView(button);
        }
        buttons.clear();
    }

    int buttonCount() {
        return buttons.size();
    }

    boolean isAddNewButton(int tag) {
        // True only when the tag belongs to the last button, the empty slot; false when there are
        // no buttons.
        boolean result = false;

        if (buttonCount() > 0) {
            ImageButton lastButton = buttons.get(buttons.size() - 1);
            result = tag == (int)lastButton.getTag();
        }

        return result;
    }

    public ImageButton emptyButton() {
        return buttonCount() <= 0 ? null : buttons.get(buttons.size() - 1);
    }

    void setButtonType(int tag, String type) {
        ImageButton button = _buttonOfTag(tag);
        if (button != null) {
            _setImageByType(button, type);
        }
    }

    void updateOffset(float offset) {
        scrollTo(0, (int)offset);
    }

    /**
     * Pairs tags and types by index up to the shorter list and applies them to buttons in order,
     * so there must be at least that many buttons. If there is exactly one more button than tags,
     * the last one gets lastTag + 1: tags [4, 7] with 3 buttons give it tag 8. With no tags, a
     * single button gets tag 1.
     */
    void updateTagsAndTypes(List<Integer> tags, List<String> types) {
        int lastTag = 0;
        for (int i = 0; i < tags.size() && i < types.size(); i++) {
            ImageButton button = buttons.get(i);
            int tag = tags.get(i);
            String type = types.get(i);
            button.setTag(tag);

            _setImageByType(button, type);
            lastTag = tag;
        }

        if (tags.size() + 1 == buttons.size()) {
            ImageButton button = buttons.get(buttons.size() - 1);
            button.setTag(lastTag + 1);
        }
    }

    ImageButton _buttonOfTag(int tag) {
        ImageButton button = null;
        for (ImageButton btn : buttons) {
            if ((int)(btn.getTag()) == tag) {
                button = btn;
                break;
            }
        }
        return button;
    }

    void _setImageByType(ImageButton button, String type) {
        // An unrecognised type leaves the image as it is. A null type throws, because equals is
        // called on it.
        if (type.equals("MOVIE")) {
            button.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.track_video_icon));
        } else if (type.equals("IMAGE")) {
            button.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.track_photo_icon));
        } else if (type.equals("TEXT")) {
            button.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.track_text_icon));
        } else if (type.equals("MUSIC")) {
            button.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.track_music_icon));
        } else if (type.equals("DRAWING")) {
            button.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.track_draw_icon));
        } else if (type.equals("VOICE")) {
            button.setImageResource(R.drawable.track_voice_icon);
        }
    }

    Util.Rect _newFunctionButtonFrame() {
        // The second value is the top margin, plus one segment height per existing button, plus
        // half the row space left around the button, which centres it in its row. On a pad, 3 dp
        // is added to the third value.
        float buttonLeftMargin = getContext().getResources().getDimensionPixelSize(R.dimen.main_gutter_area_button_left_margin);
        float topMargin = GutterAreaScrollView.TRACK_TOP_MARGIN;
        float buttonSize = getContext().getResources().getDimensionPixelSize(R.dimen.main_gutter_area_button_size);
        return new Util.Rect(buttonLeftMargin, topMargin + buttons.size() * Segment.segmentHeight() + (Segment.segmentHeight() - buttonSize) / 2, buttonSize + (Util.isPad(getContext()) ? Util.dip2px(getContext(), 3.0f) : 0), buttonSize);
    }

    void _updateEmptyPlaceholder() {
        // The placeholder is a 1x1 frame placed 20 dp plus the toolbar height below the last row.
        Util.Rect framePlaceholder =
            new Util.Rect(
                0,
                (Segment.segmentHeight() * buttons.size()) + Util.dip2px(getContext(), 20.0f) + getContext().getResources().getDimensionPixelSize(R.dimen.main_scrollable_toolbar_height),
                1,
                1);

        // Created on the first call and only repositioned after that, so the container holds at
        // most one placeholder.
        if (emptyPlaceholder == null) {
            emptyPlaceholder = new FrameLayout(getContext());
            emptyPlaceholder.setLayoutParams(Util.layoutParamsByFrame(framePlaceholder));
            container.addView(emptyPlaceholder);
        } else {
            emptyPlaceholder.setLayoutParams(Util.layoutParamsByFrame(framePlaceholder));
        }
    }
}
