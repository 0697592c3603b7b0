// Stand-in for the android-target-tooltip library: a text (or inflated layout) bubble laid over the
// activity's content view next to an anchor view or screen point, closed by its ClosePolicy
// (touch inside/outside, timeout) or by hide(), reporting to its Callback.
package it.sephiroth.android.library.tooltip;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.Point;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

public class Tooltip {

    /**
     * Only three gravities here; the library also offers LEFT and CENTER.
     */
    public enum Gravity {
        TOP, BOTTOM, RIGHT
    }

    public interface Callback {
        void onTooltipClose(TooltipView tooltip, boolean fromUser, boolean containsTouch);

        void onTooltipFailed(TooltipView tooltip);

        void onTooltipShown(TooltipView tooltip);

        void onTooltipHidden(TooltipView tooltip);

        void onTooltipShowing(TooltipView tooltip);
    }

    public interface TooltipView {
        void show();

        void hide();

        void setTextColor(int color);

        View findViewOfId(int id);
    }

    /**
     * What a touch inside or outside the bubble does: close it and/or consume the touch.
     */
    public static class ClosePolicy {
        public static final ClosePolicy TOUCH_ANYWHERE_CONSUME =
                new ClosePolicy().insidePolicy(true, true).outsidePolicy(true, true);

        boolean insideClose;
        boolean insideConsume;
        boolean outsideClose;
        boolean outsideConsume;

        public ClosePolicy insidePolicy(boolean close, boolean consume) {
            insideClose = close;
            insideConsume = consume;
            return this;
        }

        public ClosePolicy outsidePolicy(boolean close, boolean consume) {
            outsideClose = close;
            outsideConsume = consume;
            return this;
        }
    }

    /**
     * Built with no argument, unlike the library's Builder, whose constructor takes the tooltip's
     * id.
     */
    public static class Builder {
        View anchorView;
        Point anchorPoint;
        Gravity gravity = Gravity.TOP;
        ClosePolicy closePolicy = new ClosePolicy();
        long timeout;
        CharSequence text;
        Typeface typeface;
        int styleId;
        boolean fitToScreen;
        int maxWidth;
        Callback callback;
        int layoutId;
        int gap;

        public Builder anchor(View view, Gravity gravity) {
            anchorView = view;
            anchorPoint = null;
            this.gravity = gravity;
            return this;
        }

        /**
         * The point is in screen coordinates.
         */
        public Builder anchor(Point point, Gravity gravity) {
            anchorPoint = point;
            anchorView = null;
            this.gravity = gravity;
            return this;
        }

        /**
         * A timeout of 0 keeps the tooltip until a touch or hide().
         */
        public Builder closePolicy(ClosePolicy policy, long timeout) {
            closePolicy = policy;
            this.timeout = timeout;
            return this;
        }

        public Builder text(String text) {
            this.text = text;
            return this;
        }

        public Builder typeface(Typeface typeface) {
            this.typeface = typeface;
            return this;
        }

        /**
         * The style is applied as the text appearance of the bubble's text.
         */
        public Builder withStyleId(int styleId) {
            this.styleId = styleId;
            return this;
        }

        public Builder fitToScreen(boolean fit) {
            fitToScreen = fit;
            return this;
        }

        public Builder maxWidth(int maxWidth) {
            this.maxWidth = maxWidth;
            return this;
        }

        public Builder withCallback(Callback callback) {
            this.callback = callback;
            return this;
        }

        /**
         * The layout is inflated into the bubble instead of the text; the flag is not used.
         */
        public Builder withCustomView(int layoutId, boolean padding) {
            this.layoutId = layoutId;
            return this;
        }

        /**
         * The stand-in draws no overlay around the anchor; the flag is not used.
         */
        public Builder withOverlay(boolean overlay) {
            return this;
        }

        public Builder gap(int gap) {
            this.gap = gap;
            return this;
        }

        public Builder build() {
            return this;
        }
    }

    public static TooltipView make(Context context, Builder builder) {
        return new TooltipViewImpl(context, builder);
    }

    static class TooltipViewImpl extends FrameLayout implements TooltipView {
        private final Builder builder;
        private final FrameLayout bubble;
        private TextView textView;
        private boolean showing;
        private boolean consumingGesture;

        TooltipViewImpl(Context context, Builder builder) {
            super(context);
            this.builder = builder;
            float density = context.getResources().getDisplayMetrics().density;
            bubble = new FrameLayout(context);
            int padding = (int) (8 * density);
            bubble.setPadding(padding, padding, padding, padding);
            GradientDrawable background = new GradientDrawable();
            background.setColor(0xEE2B2B2B);
            background.setCornerRadius(6 * density);
            bubble.setBackground(background);
            // The bubble is a plain rounded box with no pointer toward the anchor, unlike the
            // library, which can draw an arrow.
            addView(bubble, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        }

        @Override
        public void show() {
            if (showing) {
                return;
            }
            ViewGroup container = findContainer();
            if (container == null || (builder.anchorView != null && builder.anchorView.getWindowToken() == null)) {
                if (builder.callback != null) {
                    builder.callback.onTooltipFailed(this);
                }
                return;
            }
            if (builder.callback != null) {
                builder.callback.onTooltipShowing(this);
            }

            if (builder.layoutId != 0) {
                LayoutInflater.from(getContext()).inflate(builder.layoutId, bubble, true);
            } else {
                textView = new TextView(getContext());
                if (builder.styleId != 0) {
                    textView.setTextAppearance(getContext(), builder.styleId);
                }
                if (builder.typeface != null) {
                    textView.setTypeface(builder.typeface);
                }
                textView.setText(builder.text);
                bubble.addView(textView);
            }

            container.addView(this, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
            showing = true;
            position(container);

            post(new Runnable() {
                @Override
                public void run() {
                    if (showing && builder.callback != null) {
                        builder.callback.onTooltipShown(TooltipViewImpl.this);
                    }
                }
            });
            if (builder.timeout > 0) {
                postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        close(false, false);
                    }
                }, builder.timeout);
            }
        }

        /**
         * Places the bubble beside the anchor by the gravity, the gap away from it, and keeps it
         * inside the container when fitToScreen is set.
         */
        private void position(ViewGroup container) {
            int containerWidth = container.getWidth();
            int containerHeight = container.getHeight();
            if (containerWidth == 0 || containerHeight == 0) {
                containerWidth = getResources().getDisplayMetrics().widthPixels;
                containerHeight = getResources().getDisplayMetrics().heightPixels;
            }
            int maxWidth = builder.maxWidth > 0 ? Math.min(builder.maxWidth, containerWidth) : containerWidth;
            bubble.measure(MeasureSpec.makeMeasureSpec(maxWidth, MeasureSpec.AT_MOST),
                    MeasureSpec.makeMeasureSpec(containerHeight, MeasureSpec.AT_MOST));
            int width = bubble.getMeasuredWidth();
            int height = bubble.getMeasuredHeight();

            int[] origin = new int[2];
            container.getLocationOnScreen(origin);
            int left;
            int top;
            int right;
            int bottom;
            if (builder.anchorView != null) {
                int[] location = new int[2];
                builder.anchorView.getLocationOnScreen(location);
                left = location[0] - origin[0];
                top = location[1] - origin[1];
                right = left + builder.anchorView.getWidth();
                bottom = top + builder.anchorView.getHeight();
            } else {
                left = right = (builder.anchorPoint != null ? builder.anchorPoint.x : 0) - origin[0];
                top = bottom = (builder.anchorPoint != null ? builder.anchorPoint.y : 0) - origin[1];
            }

            int x;
            int y;
            if (builder.gravity == Gravity.RIGHT) {
                x = right + builder.gap;
                y = (top + bottom) / 2 - height / 2;
            } else if (builder.gravity == Gravity.BOTTOM) {
                x = (left + right) / 2 - width / 2;
                y = bottom + builder.gap;
            } else {
                x = (left + right) / 2 - width / 2;
                y = top - height - builder.gap;
            }
            if (builder.fitToScreen) {
                x = Math.max(0, Math.min(x, containerWidth - width));
                y = Math.max(0, Math.min(y, containerHeight - height));
            }

            LayoutParams lp = new LayoutParams(width, height);
            lp.leftMargin = x;
            lp.topMargin = y;
            bubble.setLayoutParams(lp);
        }

        private ViewGroup findContainer() {
            if (builder.anchorView != null) {
                return (ViewGroup) builder.anchorView.getRootView().findViewById(android.R.id.content);
            }
            Context context = getContext();
            while (context instanceof ContextWrapper && !(context instanceof Activity)) {
                context = ((ContextWrapper) context).getBaseContext();
            }
            if (context instanceof Activity) {
                return (ViewGroup) ((Activity) context).findViewById(android.R.id.content);
            }
            return null;
        }

        /**
         * A touch-down decides by the close policy whether the tooltip closes and whether this
         * gesture is kept from the views below.
         */
        @Override
        public boolean dispatchTouchEvent(MotionEvent event) {
            if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
                float x = event.getX();
                float y = event.getY();
                final boolean inside = x >= bubble.getLeft() && x < bubble.getRight()
                        && y >= bubble.getTop() && y < bubble.getBottom();
                ClosePolicy policy = builder.closePolicy;
                if (inside ? policy.insideClose : policy.outsideClose) {
                    post(new Runnable() {
                        @Override
                        public void run() {
                            close(true, inside);
                        }
                    });
                }
                consumingGesture = inside ? policy.insideConsume : policy.outsideConsume;
            }
            return consumingGesture;
        }

        private void close(boolean fromUser, boolean containsTouch) {
            if (!showing) {
                return;
            }
            if (builder.callback != null) {
                builder.callback.onTooltipClose(this, fromUser, containsTouch);
            }
            hide();
        }

        @Override
        public void hide() {
            if (!showing) {
                return;
            }
            // The view is removed at once, with no fade, unlike the library, which fades the
            // tooltip out over its fade duration.
            showing = false;
            ViewGroup parent = (ViewGroup) getParent();
            if (parent != null) {
                parent.removeView(this);
            }
            if (builder.callback != null) {
                builder.callback.onTooltipHidden(this);
            }
        }

        @Override
        public void setTextColor(int color) {
            if (textView != null) {
                textView.setTextColor(color);
            }
        }

        @Override
        public View findViewOfId(int id) {
            return bubble.findViewById(id);
        }
    }
}
