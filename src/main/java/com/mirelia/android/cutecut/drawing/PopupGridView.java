/*
 * Shows a popup grid of command buttons inside a given ViewGroup and reports the chosen command id
 * to a listener. The static factory inflates the layout and stores the rows. It then creates one
 * TooltipButton per row in a four-column grid, sizes the panel to fit, attaches and fades it in,
 * and positions it near a point. Each row's first entry is the command id, stored as the button's
 * tag; a click forwards that id after a 100 ms delay. A touch down outside the panel dismisses the
 * popup, notifying the listener and detaching it.
 */
package com.mirelia.android.cutecut.drawing;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Handler;
import android.support.annotation.AttrRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.mirelia.android.cutecut.R;
import com.mirelia.android.cutecut.TooltipButton;
import com.mirelia.android.cutecut.Util;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

public class PopupGridView extends FrameLayout {
    private FrameLayout mainLayout;
    /**
     * Index 3 is passed to getString, so it holds a string resource id. When index 1 is 0, an
     * asset image named from index 2 is used instead.
     */
    private List<int[]> gridData; // 0: cmdId, 1: image1Id, 2: image2Id, 3: tooltip text
    private PopupGridViewListener listener;
    /**
     * Number of buttons placed so far. It selects the next cell and only ever grows.
     */
    private int buttonCount;
    /**
     * Side length in pixels of one square grid cell, used for both width and height.
     */
    private float gridWidth;

    interface PopupGridViewListener {
        void popupGridViewDidDismissed(PopupGridView popupGridView);
        void popupGridViewCommandIdDidSelect(PopupGridView popupGridView, int commandId);
    }

    public PopupGridView(@NonNull Context context) {
        super(context);
        this.init(context);
    }

    public PopupGridView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        this.init(context);
    }

    public PopupGridView(@NonNull Context context, @Nullable AttributeSet attrs, @AttrRes int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.init(context);
    }

    void init(Context context) {
        // Default cell size, read from a dimension resource. The factory replaces it only when
        // given a positive width.
        gridWidth = (float) context.getResources().getDimensionPixelSize(com.mirelia.android.cutecut.R.dimen.main_grid_view_drawing_tool_button_bounds_width);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        mainLayout = (FrameLayout) findViewById(R.id.main_layout_id);
    }

    /**
     * Any non-zero roundedMode changes the background. On API 21 and above the panel gets the
     * rounded background drawable and clips its children to its outline; below that it only gets a
     * transparent background.
     */
    void showInLayout(ViewGroup inLayout, int roundedMode) {
        inLayout.addView(this);
        if (roundedMode != 0) {
            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                mainLayout.setBackground(ContextCompat.getDrawable(this.getContext(), R.drawable.popup_grid_layout_bg));
                mainLayout.setClipToOutline(true);
            } else {
                mainLayout.setBackgroundColor(Color.TRANSPARENT);
            }
        }
        mainLayout.setAlpha(0.0f);
        mainLayout.animate().alpha(1.0f).setDuration(100);
    }

    /**
     * The popup must still have a parent here, because after the listener callback it removes
     * itself from that parent.
     */
    void dismiss() {
        this.setVisibility(INVISIBLE);
        if (listener != null) {
            listener.popupGridViewDidDismissed(this);
        }
        ((ViewGroup)this.getParent()).removeView(this);
    }

    /**
     * Centers the panel above the point, 10 dp higher, then clamps it inside the host with 2 dp
     * insets (10 dp at the top). Example at density 1, with a 192×96 panel at point (1000, 50) in
     * a 1080-wide host: x = 1000 - 96 = 904 and y = 50 - 96 - 10 = -56. Since 904 + 192 = 1096 >
     * 1080, x becomes 1080 - 192 - 2 = 886. y is negative, so it becomes 10.
     */
    void reposition(Context context, ViewGroup inLayout, Util.Point point) {
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) mainLayout.getLayoutParams();
        float x = point.x - lp.width/2;
        float y = point.y - lp.height - Util.dip2px(context, 10);
        if (x + lp.width > inLayout.getMeasuredWidth()) {
            x = inLayout.getMeasuredWidth() - lp.width - Util.dip2px(context, 2);
        }
        if (x < 0) {
            x = Util.dip2px(context, 2);
        }
        if (y + lp.height > inLayout.getMeasuredHeight()) {
            y = inLayout.getMeasuredHeight() - lp.height - Util.dip2px(context, 2);
        }
        if (y < 0) {
            y = Util.dip2px(context, 10);
        }
        lp.leftMargin = (int) x;
        lp.topMargin = (int) y;
        // From API 17 the start margin is also set. In an RTL host it is measured from the right
        // edge, so the example above gives 1080 - (886 + 192) = 2.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR1) {
            if (inLayout.getLayoutDirection() == View.LAYOUT_DIRECTION_RTL) {
                x = inLayout.getMeasuredWidth() - (x + lp.width);
            }
            lp.setMarginStart((int) x);
        }
        mainLayout.setLayoutParams(lp);
    }

    /**
     * Each lookup below scans gridData in order, takes the first row whose command id matches, and
     * returns 0 when no row matches.
     */
    int imageIdByCommandId(int commandId) {
        int ret = 0;
        for (int[] v : gridData) {
            int cmdId = v[0];
            if (commandId == cmdId) {
                ret = v[1];
                break;
            }
        }
        return ret;
    }

    int image2IdByCommandId(int commandId) {
        int ret = 0;
        for (int[] v : gridData) {
            int cmdId = v[0];
            if (commandId == cmdId) {
                ret = v[2];
                break;
            }
        }
        return ret;
    }

    int tipTextByCommandId(int commandId) {
        int ret = 0;
        for (int[] v : gridData) {
            int cmdId = v[0];
            if (commandId == cmdId) {
                ret = v[3];
                break;
            }
        }
        return ret;
    }

    /**
     * Reads index 2, the same entry that image2IdByCommandId reads.
     */
    int imageIndexByCommandId(int commandId) {
        int ret = 0;
        for (int[] v : gridData) {
            int cmdId = v[0];
            if (commandId == cmdId) {
                ret = v[2];
                break;
            }
        }
        return ret;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // Returns true for every event, so touches never reach views under the popup.
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                if (!(Util.isTouchPointInView(mainLayout, ev.getRawX(), ev.getRawY(), 0, 0, 0, 0))) {
                    dismiss();
                }
                break;
        }

        return true;
    }

    static PopupGridView popupGridViewInLayout(Context context,
                                               ViewGroup inLayout,
                                               Util.Point point,
                                               List<int[]> gridData,
                                               float _gridWidth,
                                               PopupGridViewListener listener,
                                               int roundedMode) {
        PopupGridView ret = (PopupGridView) LayoutInflater.from(context).inflate(R.layout.popup_grid_layout, null);
        ret.listener = listener;
        ret.gridData = gridData;
        // A non-positive width keeps the resource-based cell size from init. The local variable
        // then takes the same resource value, so the content size below matches the button frames.
        if (_gridWidth > 0) {
            ret.gridWidth = _gridWidth;
        } else {
            _gridWidth = (float) context.getResources().getDimensionPixelSize(com.mirelia.android.cutecut.R.dimen.main_grid_view_drawing_tool_button_bounds_width);
        }
        // Buttons are added before the panel gets its final size. Each call advances buttonCount,
        // so rows fill left to right, top to bottom.
        for (int[] v : gridData) {
            ret._addButton(v);
        }

        Util.Size contentSize = new Util.Size();
        // The width covers at most four columns, and the height gives one cell per started row.
        // With 6 rows and 48 px cells the panel is 192 wide and has (6 + 3) / 4 = 2 rows, so it is
        // 96 tall.
        if (gridData.size() < 4) {
            contentSize.width = gridData.size() * _gridWidth;
        } else {
            contentSize.width = 4 * _gridWidth;
        }
        int line = ((gridData.size() + 3)/4);
        contentSize.height = line * _gridWidth;
        // The layout params are replaced after attaching, and reposition then reads them for the
        // panel's size.
        ret.showInLayout(inLayout, roundedMode);
        ret.mainLayout.setLayoutParams(Util.layoutParamsByFrame(new Util.Rect(0, 0, contentSize.width, contentSize.height)));
        ret.reposition(context, inLayout, point);

        return ret;
    }

    /**
     * The frame depends only on buttonCount, not on the drawable. With 48 px cells, the sixth
     * button (count 5) lands at column 1, row 1, at (48, 48). Each call takes up one cell because
     * the count is incremented.
     */
    Util.Rect _nextButtonFrameByImage(Drawable image) {
        int ix = buttonCount % 4;
        int iy = buttonCount / 4;
        Util.Rect r = new Util.Rect(ix * this.gridWidth, iy * this.gridWidth, this.gridWidth, this.gridWidth);
        buttonCount++;
        return r;
    }

    void _onCommand(int commandId) {
        if (listener != null) {
            listener.popupGridViewCommandIdDidSelect(this, commandId);
        }
    }

    /**
     * Delays the command by 100 ms on a Handler bound to the calling thread's looper. The command
     * id is read back from the Integer tag set in _addButton.
     */
    void _buttonPressed(final TooltipButton button) {
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                _onCommand((Integer) button.getTag());
            }
        }, 100);
    }

    TooltipButton _addButton(int[] buttonInfo) {
        TooltipButton ret;
        int cmdId = buttonInfo[0];
        int imageId = buttonInfo[1];
        int image2Id = buttonInfo[2];
        int tooltipId = buttonInfo[3];

        // An image id of 0 means an asset texture button. Index 2 is formatted to two digits, so 7
        // loads textures/07.jpg, which is shown center-cropped with no padding and no tooltip.
        if (imageId == 0) {
            String imageName = String.format("%02d.jpg", image2Id);
            Bitmap image = _loadBitmapFromAsset(this.getContext(), imageName);
            Util.Rect frame = _nextButtonFrameByImage(null);
            ret = new TooltipButton(this.getContext());
            ret.setLayoutParams(Util.layoutParamsByFrame(frame));
            ret.setNormalImage(image);
            ret.setScaleType(ImageView.ScaleType.CENTER_CROP);
            ret.setPadding(0, 0, 0, 0);
            ret.setTag(cmdId);
            mainLayout.addView(ret);
            ret.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    _buttonPressed((TooltipButton) v);
                }
            });
        } else {
            // Otherwise, indexes 1 and 2 are drawable resources for the normal and highlighted
            // states, and index 3 is the tooltip string resource.
            Util.Rect frame = _nextButtonFrameByImage(ContextCompat.getDrawable(this.getContext(), imageId));
            ret = new TooltipButton(this.getContext());
            ret.setLayoutParams(Util.layoutParamsByFrame(frame));
            ret.setNormalImageResource(imageId);
            ret.setHighlightedImageResource(image2Id);
            ret.setTooltip(this.getContext().getString(tooltipId));
            ret.setTag(cmdId);
            mainLayout.addView(ret);
            ret.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    _buttonPressed((TooltipButton) v);
                }
            });
        }

        return ret;
    }

    /**
     * Reads the asset at textures/<fileName> into a byte array sized by available() and decodes
     * it. Returns null when the asset can't be opened or read, when it reports no bytes, or when
     * decoding fails.
     */
    Bitmap _loadBitmapFromAsset(Context context, String fileName) {
        Bitmap ret = null;
        InputStream fs;
        int len;
        byte[] fbuffer;
        try {
            fs = context.getAssets().open("textures/" + fileName);
            len = fs.available();
            if (len > 0) {
                fbuffer = new byte[len];
                if (fbuffer != null) {
                    fs.read(fbuffer);
                    ret = BitmapFactory.decodeByteArray(fbuffer, 0, fbuffer.length);
                }
            }
        } catch (IOException ex) {
        }

        return ret;
    }

}
