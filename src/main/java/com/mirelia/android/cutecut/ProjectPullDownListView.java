/*
 * Adds a pull-down logo header to a sticky-header list. The header starts hidden by a negative top
 * padding equal to its height. While the list shows its first item, a touch listener reveals the
 * header in proportion to a downward drag. On release, a timer slides the header back out of view.
 * onScroll sets isRefreshable, which gates the touch listener; the listener records startY and
 * pulling; changeHeaderViewByState starts a timer whose ticks are posted to handler, which steps
 * currentPadding down until the header is hidden and then cancels the timer.
 */
package com.mirelia.android.cutecut;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.RelativeLayout;

import java.util.Timer;
import java.util.TimerTask;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

public class ProjectPullDownListView extends StickyListHeadersListView implements AbsListView.OnScrollListener {

    /**
     * Pixels the top padding shrinks on each 10 ms tick of the release animation.
     */
    private int step = 10;

    private RelativeLayout headerView;
    /**
     * True only while the first list item is visible; set in onScroll and checked first by the
     * touch listener.
     */
    private boolean isRefreshable;
    private int startY;
    private int headerContentHeight;
    /**
     * The drag distance is divided by this, so a 300 px pull reveals 100 px of header.
     */
    private static final int RATIO = 3;
    /**
     * Whether the current gesture already has a start point; it is cleared on ACTION_UP.
     */
    private boolean pulling;
    /**
     * Top padding being animated; it is read once from the header and then stepped by handler.
     */
    private int currentPadding;
    /**
     * The running release-animation timer, or null once the header is fully hidden.
     */
    private Timer timer;

    public ProjectPullDownListView(Context context) {
        super(context);
        init(context);
    }

    public ProjectPullDownListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        headerView = (RelativeLayout) LayoutInflater.from(context).inflate(R.layout.project_logo_header, null);

        try {
            // The header is not attached yet, so it is measured by hand to learn its height.
            measureView(headerView);
        } catch (Exception e) {
            Log.d("CC-Project", "Measure view exception: " + e.getMessage());
        }

        headerContentHeight = headerView.getMeasuredHeight();
        // Falls back to 100 px when the measurement failed or gave zero, so the header still has a
        // height to hide.
        if (headerContentHeight == 0) {
            headerContentHeight = 100;
        }

        // A negative top padding equal to the height pushes the header fully above the list.
        headerView.setPadding(0, -1 * headerContentHeight, 0, 0);
        headerView.invalidate();

        addHeaderView(headerView, null, false);
        setOnScrollListener(this);

        isRefreshable = false;

        this.setOnTouchListener(new OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                // Every branch returns false, so the list still gets the touch and keeps scrolling
                // normally.
                if (!isRefreshable) {
                    return false;
                }
                switch (event.getAction()) {
                    case MotionEvent.ACTION_UP:
                        // Release starts the slide back, and pulling is cleared so the next
                        // gesture records a new start point.
                        changeHeaderViewByState();
                        pulling = false;
                        break;
                    case MotionEvent.ACTION_DOWN:
                        if (!pulling) {
                            pulling = true;
                            startY = (int) event.getY();
                        }
                        break;
                    case MotionEvent.ACTION_MOVE:
                        int currentY = (int) event.getY();

                        // ACTION_DOWN may not be seen here if the list was not yet at the top, so
                        // a move can also set the start point.
                        if (!pulling) {
                            pulling = true;
                            startY = currentY;
                        }

                        // Upward or no movement keeps the header hidden. For example, a 150 px
                        // downward pull with a 100 px header gives padding 150 / 3 - 100 = -50, so
                        // half of it shows.
                        if (currentY - startY <= 0) {
                            headerView.setPadding(0, -1 * headerContentHeight, 0, 0);
                        } else {
                            headerView.setPadding(0, (currentY - startY) / RATIO - headerContentHeight, 0, 0);
                        }
                        break;
                    default:
                        break;
                }
                return false;
            }
        });
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // Only the top of the list may be pulled.
        if (firstVisibleItem == 0) {
            isRefreshable = true;
        } else {
            isRefreshable = false;
        }
    }

    // Animates the header back to its hidden position in small steps.
    private void changeHeaderViewByState() {
        // The animation starts from wherever the drag left the padding.
        currentPadding = headerView.getPaddingTop();

        // Cancelling an earlier timer stops two animations from stepping the padding at once.
        if (timer != null) {
            timer.cancel();
        }
        timer = new Timer();
        TimerTask task = new TimerTask() {
            public void run() {
                // TimerTask runs on the timer's thread, so it only posts a message, and the view
                // is changed in handler.
                Message message = Message.obtain();
                message.what = 1;
                handler.sendMessage(message);
            }
        };
        // Ticks every 10 ms after a 10 ms delay.
        timer.schedule(task, 10, 10);
    }

    /**
     * A Handler built with no Looper is bound to the thread that constructs the view, so padding
     * changes happen on that thread.
     */
    Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 1) {
                // A tick that arrives after the timer was set to null is ignored.
                if (timer != null) {
                    boolean end = false;
                    currentPadding = currentPadding - step;
                    // The padding is clamped to the hidden position. For example, with height 100
                    // and step 10, padding -95 becomes -105, is clamped to -100, and the timer
                    // stops.
                    if (currentPadding < headerContentHeight * -1) {
                        end = true;
                        currentPadding = headerContentHeight * -1;
                    }
                    headerView.setPadding(0, currentPadding, 0, 0);
                    if (end) {
                        timer.cancel();
                        timer = null;
                    }
                }
            }

            super.handleMessage(msg);
        }

    };

    /**
     * Measures a view with no parent. The width spec comes from its layout params against a
     * zero-size parent with no padding. The height is exact if the params give a positive height;
     * otherwise it is unbounded, so the view reports its natural height.
     */
    private void measureView(View child) {
        ViewGroup.LayoutParams p = child.getLayoutParams();
        if (p == null) {
            p = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }

        int childWidthSpec = ViewGroup.getChildMeasureSpec(0, 0 + 0, p.width);
        int lpHeight = p.height;
        int childHeightSpec;
        if (lpHeight > 0) {
            childHeightSpec = View.MeasureSpec.makeMeasureSpec(lpHeight, View.MeasureSpec.EXACTLY);
        } else {
            childHeightSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        }
        child.measure(childWidthSpec, childHeightSpec);
    }

}
