// Stand-in for the SVProgressHUD library: a modal HUD (spinner or ring progress plus text) laid
// over the activity's content view; the Clear mask lets no touch through to the views below.
package com.bigkoo.svprogresshud;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bigkoo.svprogresshud.view.SVCircleProgressBar;

public class SVProgressHUD {

    /**
     * Only Clear exists here, and both show calls ignore the type passed, always blocking touches
     * behind a see-through backing; the library offers further mask types, such as Black and
     * Gradient.
     */
    public enum SVProgressHUDMaskType {
        Clear
    }

    private final Context context;
    private final FrameLayout overlay;
    private final ProgressBar spinner;
    private final SVCircleProgressBar progressBar;
    private final TextView textView;

    public SVProgressHUD(Context context) {
        this.context = context;
        float density = context.getResources().getDisplayMetrics().density;

        overlay = new FrameLayout(context) {
            @Override
            public boolean onTouchEvent(MotionEvent event) {
                return true;
            }
        };
        overlay.setClickable(true);

        LinearLayout box = new LinearLayout(context);
        box.setOrientation(LinearLayout.VERTICAL);
        box.setGravity(Gravity.CENTER_HORIZONTAL);
        int padding = (int) (16 * density);
        box.setPadding(padding, padding, padding, padding);
        GradientDrawable background = new GradientDrawable();
        background.setColor(0xCC000000);
        background.setCornerRadius(8 * density);
        box.setBackground(background);

        int size = (int) (48 * density);
        spinner = new ProgressBar(context);
        box.addView(spinner, new LinearLayout.LayoutParams(size, size));
        progressBar = new SVCircleProgressBar(context);
        box.addView(progressBar, new LinearLayout.LayoutParams(size, size));

        textView = new TextView(context);
        textView.setTextColor(Color.WHITE);
        textView.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams textParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        textParams.topMargin = (int) (8 * density);
        box.addView(textView, textParams);

        overlay.addView(box, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
    }

    public void showWithStatus(String status, SVProgressHUDMaskType maskType) {
        spinner.setVisibility(View.VISIBLE);
        progressBar.setVisibility(View.GONE);
        show(status);
    }

    public void showWithProgress(CharSequence status, SVProgressHUDMaskType maskType) {
        spinner.setVisibility(View.GONE);
        progressBar.setVisibility(View.VISIBLE);
        show(status);
    }

    private void show(CharSequence status) {
        setText(status);
        if (overlay.getParent() == null) {
            ViewGroup content = contentView();
            if (content != null) {
                overlay.animate().cancel();
                overlay.setAlpha(1f);
                content.addView(overlay, new FrameLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            }
        }
    }

    public void setText(CharSequence text) {
        textView.setText(text);
        textView.setVisibility(text == null || text.length() == 0 ? View.GONE : View.VISIBLE);
    }

    public SVCircleProgressBar getProgressBar() {
        return progressBar;
    }

    public boolean isShowing() {
        return overlay.getParent() != null;
    }

    /**
     * Fades out, then removes the HUD.
     */
    public void dismiss() {
        if (overlay.getParent() == null) {
            return;
        }
        overlay.animate().alpha(0f).setDuration(200).withEndAction(new Runnable() {
            @Override
            public void run() {
                dismissImmediately();
            }
        });
    }

    public void dismissImmediately() {
        overlay.animate().cancel();
        ViewGroup parent = (ViewGroup) overlay.getParent();
        if (parent != null) {
            parent.removeView(overlay);
        }
    }

    private ViewGroup contentView() {
        Context c = context;
        while (c instanceof ContextWrapper && !(c instanceof Activity)) {
            c = ((ContextWrapper) c).getBaseContext();
        }
        if (c instanceof Activity) {
            return (ViewGroup) ((Activity) c).findViewById(android.R.id.content);
        }
        return null;
    }
}
