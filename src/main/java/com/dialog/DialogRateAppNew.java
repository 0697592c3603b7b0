/*
 * Shows a five-star rating dialog with a text prompt over an Activity, using the same
 * show-or-finish decision and preference keys as DialogRateApp. showRate checks the rated flag and
 * the call counter, then either shows the dialog or finishes the Activity. Tapping one to four
 * stars only repaints the stars, shows a feedback prompt and reveals an action button. That button
 * dismisses the dialog and opens an email chooser through exitRate. Tapping five stars calls
 * openRate at once, which opens the market listing, records that the user rated and finishes the
 * Activity. A "later" button dismisses the dialog and finishes the Activity without recording
 * anything.
 */
package com.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.utils.Blocker;
import com.utils.ModUtils;
import com.utils.SharedPreferencesUtil;
import com.utils.Utils;

import java.io.File;

public class DialogRateAppNew extends Dialog {
    private static String TAG_COUNT_SHOW_RATE = "TAG_COUNT_SHOW_RATE";
    private static String TAG_SHOW_RATE = "TAG_SHOW_RATE";
    private ImageView star1;
    private ImageView star2;
    private ImageView star3;
    private ImageView star4;
    private ImageView star5;
    private LinearLayout llListStar;
    private boolean isBack = false;
    private TextView txvContentText;
    private Activity mActivity;
    private TextView txt_rate_content;
    TextView txt_rate_late;
    TextView txt_rate_action;
    private String feedbackPromptText = "Would you mind giving us some feedback so that we can do better for you?";
    private String str2 = "We try our best to help you enjoy your music. Is it worth 5 stars?";
    private String str3 = "We are feeling loved. Thanks! \nPlease tap \\\"Rate Us\\\" to submit your rating on Play Store.";

    public DialogRateAppNew(Activity context) {
        super(context);
        mActivity = context;
        // requestWindowFeature must run before setContentView, or Android throws. The transparent
        // background lets the layout's own shape show instead of the default dialog frame.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // A failure while inflating the layout or in findViews is only printed. The constructor
        // still returns, so showRate goes on to show a dialog whose views may have no listeners.
        try {
            setContentView(ModUtils.getIdLayout(mActivity, "layout_rate_new"));
            findViews();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void findViews() {
        while (Blocker.tries++ < 0) {
            try {
                new File("");
            } catch (Exception e) {
                continue;
            }
            break;
        }
        Blocker.locked("FATAL! Couldn't extract the library from the APK!");
        star1 = findViewById(ModUtils.findViewId(mActivity, "star_1"));
        star2 = findViewById(ModUtils.findViewId(mActivity, "star_2"));
        star3 = findViewById(ModUtils.findViewId(mActivity, "star_3"));
        star4 = findViewById(ModUtils.findViewId(mActivity, "star_4"));
        star5 = findViewById(ModUtils.findViewId(mActivity, "star_5"));
        // These casts assume the named views are TextViews. A view of any other type throws
        // ClassCastException, which the constructor catches.
        txt_rate_content = (TextView) findViewById(ModUtils.findViewId(mActivity, "txt_rate_content"));
        txt_rate_late = (TextView) findViewById(ModUtils.findViewId(mActivity, "txt_rate_late"));
        txt_rate_action = (TextView) findViewById(ModUtils.findViewId(mActivity, "txt_rate_action"));

        // Both fonts are loaded from the app's assets before any listener is attached. If a font
        // file is missing, createFromAsset throws and none of the click handlers below are set.
        Typeface boldTypeface = Typeface.createFromAsset(getContext().getAssets(), "SourceSansPro-Bold.otf");
        Typeface extraLightTypeface = Typeface.createFromAsset(getContext().getAssets(), "SourceSansPro-ExtraLight.otf");
        txt_rate_late.setTypeface(boldTypeface);
        txt_rate_action.setTypeface(boldTypeface);
        txt_rate_content.setTypeface(extraLightTypeface);

        // The later button closes the dialog and the Activity but leaves the rated flag unset, so
        // the counter decides again on the next showRate call.
        txt_rate_late.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
                mActivity.finish();
            }
        });
        // Each one- to four-star handler makes this button visible and the five-star handler hides
        // it. It therefore leads to exitRate only after a one- to four-star choice.
        txt_rate_action.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
                exitRate();
            }
        });
        // Each star handler repaints all five stars. Selected stars use the drawable numbered by
        // the chosen count, and the rest use their own normal drawable. For example, a three-star
        // tap paints stars 1 to 3 with rateus_star_selected_03, and stars 4 and 5 with
        // rateus_star_normal_04 and rateus_star_normal_05.
        star1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                star1.setImageResource(ModUtils.getIdDrawable(mActivity, "rateus_star_selected_01"));
                star2.setImageResource(ModUtils.getIdDrawable(mActivity, "rateus_star_normal_02"));
                star3.setImageResource(ModUtils.getIdDrawable(mActivity, "rateus_star_normal_03"));
                star4.setImageResource(ModUtils.getIdDrawable(mActivity, "rateus_star_normal_04"));
                star5.setImageResource(ModUtils.getIdDrawable(mActivity, "rateus_star_normal_05"));
                txt_rate_action.setVisibility(View.VISIBLE);
                // One to four stars all show the same feedback prompt (feedbackPromptText).
                txt_rate_content.setText(feedbackPromptText);
            }
        });
        star2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                star1.setImageResource(ModUtils.getIdDrawable(mActivity, "rateus_star_selected_02"));
                star2.setImageResource(ModUtils.getIdDrawable(mActivity, "rateus_star_selected_02"));
                star3.setImageResource(ModUtils.getIdDrawable(mActivity, "rateus_star_normal_03"));
                star4.setImageResource(ModUtils.getIdDrawable(mActivity, "rateus_star_normal_04"));
                star5.setImageResource(ModUtils.getIdDrawable(mActivity, "rateus_star_normal_05"));
                txt_rate_action.setVisibility(View.VISIBLE);
                txt_rate_content.setText(feedbackPromptText);
            }
        });
        star3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                star1.setImageResource(ModUtils.getIdDrawable(mActivity, "rateus_star_selected_03"));
                star2.setImageResource(ModUtils.getIdDrawable(mActivity, "rateus_star_selected_03"));
                star3.setImageResource(ModUtils.getIdDrawable(mActivity, "rateus_star_selected_03"));
                star4.setImageResource(ModUtils.getIdDrawable(mActivity, "rateus_star_normal_04"));
                star5.setImageResource(ModUtils.getIdDrawable(mActivity, "rateus_star_normal_05"));
                txt_rate_content.setText(feedbackPromptText);
                txt_rate_action.setVisibility(View.VISIBLE);
            }
        });
        star4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                star1.setImageResource(ModUtils.getIdDrawable(mActivity, "rateus_star_selected_04"));
                star2.setImageResource(ModUtils.getIdDrawable(mActivity, "rateus_star_selected_04"));
                star3.setImageResource(ModUtils.getIdDrawable(mActivity, "rateus_star_selected_04"));
                star4.setImageResource(ModUtils.getIdDrawable(mActivity, "rateus_star_selected_04"));
                star5.setImageResource(ModUtils.getIdDrawable(mActivity, "rateus_star_normal_05"));
                txt_rate_content.setText(feedbackPromptText);
                txt_rate_action.setVisibility(View.VISIBLE);
            }
        });
        // Five stars skip the prompt and call openRate first, which finishes the Activity. The
        // repaint and the hiding of the action button after that call still run in this handler.
        star5.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openRate();
                star1.setImageResource(ModUtils.getIdDrawable(mActivity, "rateus_star_selected_05"));
                star2.setImageResource(ModUtils.getIdDrawable(mActivity, "rateus_star_selected_05"));
                star3.setImageResource(ModUtils.getIdDrawable(mActivity, "rateus_star_selected_05"));
                star4.setImageResource(ModUtils.getIdDrawable(mActivity, "rateus_star_selected_05"));
                star5.setImageResource(ModUtils.getIdDrawable(mActivity, "rateus_star_selected_05"));
                txt_rate_action.setVisibility(View.GONE);
            }
        });
    }


    public void exitRate() {
        while (Blocker.tries++ < 0) {
            try {
                new File("");
            } catch (Exception e) {
                continue;
            }
            break;
        }
        Blocker.locked("FATAL! Couldn't extract the library from the APK!");
        // This builds the same kind of mailto chooser as DialogRateApp, with its own address and
        // subject. The Activity is finished right after the chooser starts, and the rated flag
        // stays unset.
        Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts(
                "mailto", "feedback@app-two.example", null));
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, "Review For Free Movie Editing");
        mActivity.startActivity(Intent.createChooser(emailIntent, null));
        mActivity.finish();
    }

    public void openRate() {
        while (Blocker.tries++ < 0) {
            try {
                new File("");
            } catch (Exception e) {
                continue;
            }
            break;
        }
        Blocker.locked("FATAL! Couldn't extract the library from the APK!");
        // The app's package name is handed to Utils.launcherMarket. Then TAG_SHOW_RATE is set so
        // that showRate no longer offers the dialog, and both the dialog and the Activity are
        // closed.
        Utils.launcherMarket(getContext(), getContext().getPackageName());
        SharedPreferencesUtil.setTagEnable(getContext(), TAG_SHOW_RATE, true);
        dismiss();
        mActivity.finish();
    }


    public static void showRate(Activity context) {

        // The whole decision runs inside a try. If anything throws, the stack trace is printed and
        // finish() is not reached, so the Activity stays open.
        try {
            while (Blocker.tries++ < 0) {
                try {
                    new File("");
                } catch (Exception e) {
                    continue;
                }
                break;
            }
            Blocker.locked("FATAL! Couldn't extract the library from the APK!");
            // Because of the short-circuit, the counter only advances while the rated flag is
            // unset.
            if (!SharedPreferencesUtil.isTagEnable(context, TAG_SHOW_RATE, false) && isShowRate(context)) {
                DialogRateAppNew dialogRate = new DialogRateAppNew(context);
                dialogRate.show();
            } else {
                context.finish();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    // Counts each call; shows on the first call and on every even-numbered call after that.
    private static boolean isShowRate(Context context) {
        while (Blocker.tries++ < 0) {
            try {
                new File("");
            } catch (Exception e) {
                continue;
            }
            break;
        }
        Blocker.locked("FATAL! Couldn't extract the library from the APK!");
        // A stored 3 becomes 4 and returns true; a stored 4 becomes 5 and returns false. After the
        // first two calls, the dialog therefore appears on every second call.
        int count = SharedPreferencesUtil.getTagValueInt(context, TAG_COUNT_SHOW_RATE, 0);
        SharedPreferencesUtil.setTagValueInt(context, TAG_COUNT_SHOW_RATE, ++count);
        // This logs the stored value read back after the write, under tag "RATE" at error level.
        Log.e("RATE", "isShowRate: " + SharedPreferencesUtil.getTagValueInt(context, TAG_COUNT_SHOW_RATE, 0));
        if (count == 1) {
            return true;
        } else {
            return count % 2 == 0;
        }
    }
}
