/*
 * A list-row layout holding save, load and back buttons. Each button's click is forwarded to a
 * single listener, if one is set. onFinishInflate finds the buttons by id and gives the row a
 * fixed list-row height. updateSaveButton and showHideButtons then need those buttons, so they may
 * only be called after inflation.
 */
package com.mirelia.android.cutecut;

import android.content.Context;
import android.graphics.Color;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.LinearLayout;

public class PopupColorsViewCommandsItemView extends LinearLayout {

    private Button saveButton;
    private Button loadButton;
    private Button backButton;

    private PopupColorsViewCommandsItemViewListener listener;

    public PopupColorsViewCommandsItemView(Context context) {
        super(context);
        init(context);
    }

    public PopupColorsViewCommandsItemView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public PopupColorsViewCommandsItemView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    void init(Context context) {

    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // The inflated layout must contain all three button ids, or the click wiring that follows
        // fails.
        saveButton = (Button)findViewById(R.id.save_button_id);
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (listener != null) {
                    listener.popupColorsViewCommandsItemViewSavePressed(PopupColorsViewCommandsItemView.this);
                }
            }
        });

        loadButton = (Button)findViewById(R.id.load_button_id);
        loadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (listener != null) {
                    listener.popupColorsViewCommandsItemViewLoadPressed(PopupColorsViewCommandsItemView.this);
                }
            }
        });

        backButton = (Button)findViewById(R.id.back_button_id);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (listener != null) {
                    listener.popupColorsViewCommandsItemViewBackPressed(PopupColorsViewCommandsItemView.this);
                }
            }
        });

        // AbsListView.LayoutParams lets the row sit directly inside a ListView at the fixed
        // command-row height.
        AbsListView.LayoutParams lp = new AbsListView.LayoutParams(
                AbsListView.LayoutParams.MATCH_PARENT,
                getResources().getDimensionPixelSize(R.dimen.main_popup_colors_commands_height));
        setLayoutParams(lp);
    }

    /**
     * A disabled save button is also greyed, and an enabled one is shown white.
     */
    void updateSaveButton(boolean canSave) {
        saveButton.setEnabled(canSave);
        if (canSave) {
            saveButton.setTextColor(Color.WHITE);
        } else {
            saveButton.setTextColor(Color.GRAY);
        }
    }

    /**
     * True shows only the back button, and false shows only save and load.
     */
    void showHideButtons(boolean shouldShowBackButton) {
        saveButton.setVisibility((shouldShowBackButton) ? GONE : VISIBLE);
        loadButton.setVisibility((shouldShowBackButton) ? GONE : VISIBLE);
        backButton.setVisibility((shouldShowBackButton) ? VISIBLE : GONE);
    }

    public void setListener(PopupColorsViewCommandsItemViewListener listener) {
        this.listener = listener;
    }

    /**
     * Receives the row's button clicks, with the row itself passed as the source.
     */
    interface PopupColorsViewCommandsItemViewListener {
        void popupColorsViewCommandsItemViewSavePressed(PopupColorsViewCommandsItemView view);
        void popupColorsViewCommandsItemViewLoadPressed(PopupColorsViewCommandsItemView view);
        void popupColorsViewCommandsItemViewBackPressed(PopupColorsViewCommandsItemView view);
    }
}
