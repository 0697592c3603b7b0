/*
 * Shows a five-star rating dialog over an Activity and ends that Activity whatever the user picks.
 * showRate is the entry point: it reads a stored "already rated" flag and a call counter through
 * SharedPreferencesUtil, then either shows the dialog or finishes the Activity at once. In the
 * dialog, one to three stars lead to exitRate, which opens an email chooser. Four or five stars
 * lead to openRate, which opens the market listing and sets the flag so that showRate stops
 * offering the dialog. Both paths call finish() on the Activity that was passed in.
 */
package com.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.utils.Blocker;
import com.utils.ModUtils;
import com.utils.SharedPreferencesUtil;
import com.utils.Utils;

import java.io.File;

public class DialogRateApp extends Dialog {
    /**
     * These key strings are the same ones DialogRateAppNew passes to SharedPreferencesUtil.
     */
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
    /**
     * This is the Activity given to showRate; every star choice ends by finishing it.
     */
    private Activity mActivity;

    public DialogRateApp(Activity context) {
        super(context);
        mActivity = context;
        // The layout id is looked up through ModUtils from the name "dialog_5_star". It must be
        // set before findViews runs, because findViewById only searches the content view set here.
        setContentView(ModUtils.getIdLayout(mActivity, "dialog_5_star"));
        findViews();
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
        // Each star id is resolved by name. If the layout has no such view, findViewById returns
        // null and the setOnClickListener call below throws.
        star1 = findViewById(ModUtils.findViewId(mActivity, "star_1"));
        star2 = findViewById(ModUtils.findViewId(mActivity, "star_2"));
        star3 = findViewById(ModUtils.findViewId(mActivity, "star_3"));
        star4 = findViewById(ModUtils.findViewId(mActivity, "star_4"));
        star5 = findViewById(ModUtils.findViewId(mActivity, "star_5"));

        // Stars one to three go to exitRate first. The drawable swaps after that call still run,
        // because finish() only asks the Activity to close and does not stop this handler.
        star1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                exitRate();
                star1.setImageResource(ModUtils.getIdDrawable(mActivity, "ic_star_select"));
                star2.setImageResource(ModUtils.getIdDrawable(mActivity, "ic_star_unselect"));
                star3.setImageResource(ModUtils.getIdDrawable(mActivity, "ic_star_unselect"));
                star4.setImageResource(ModUtils.getIdDrawable(mActivity, "ic_star_unselect"));
                star5.setImageResource(ModUtils.getIdDrawable(mActivity, "ic_star_unselect"));

            }
        });
        star2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                exitRate();
                star1.setImageResource(ModUtils.getIdDrawable(mActivity, "ic_star_select"));
                star2.setImageResource(ModUtils.getIdDrawable(mActivity, "ic_star_select"));
                star3.setImageResource(ModUtils.getIdDrawable(mActivity, "ic_star_unselect"));
                star4.setImageResource(ModUtils.getIdDrawable(mActivity, "ic_star_unselect"));
                star5.setImageResource(ModUtils.getIdDrawable(mActivity, "ic_star_unselect"));
            }
        });
        star3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                exitRate();
                star1.setImageResource(ModUtils.getIdDrawable(mActivity, "ic_star_select"));
                star2.setImageResource(ModUtils.getIdDrawable(mActivity, "ic_star_select"));
                star3.setImageResource(ModUtils.getIdDrawable(mActivity, "ic_star_select"));
                star4.setImageResource(ModUtils.getIdDrawable(mActivity, "ic_star_unselect"));
                star5.setImageResource(ModUtils.getIdDrawable(mActivity, "ic_star_unselect"));
            }
        });
        // Stars four and five call openRate instead, and openRate also records that the user
        // rated.
        star4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openRate();
                star1.setImageResource(ModUtils.getIdDrawable(mActivity, "ic_star_select"));
                star2.setImageResource(ModUtils.getIdDrawable(mActivity, "ic_star_select"));
                star3.setImageResource(ModUtils.getIdDrawable(mActivity, "ic_star_select"));
                star4.setImageResource(ModUtils.getIdDrawable(mActivity, "ic_star_select"));
                star5.setImageResource(ModUtils.getIdDrawable(mActivity, "ic_star_unselect"));
            }
        });
        star5.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openRate();
                star1.setImageResource(ModUtils.getIdDrawable(mActivity, "ic_star_select"));
                star2.setImageResource(ModUtils.getIdDrawable(mActivity, "ic_star_select"));
                star3.setImageResource(ModUtils.getIdDrawable(mActivity, "ic_star_select"));
                star4.setImageResource(ModUtils.getIdDrawable(mActivity, "ic_star_select"));
                star5.setImageResource(ModUtils.getIdDrawable(mActivity, "ic_star_select"));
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
        // ACTION_SENDTO with a mailto URI limits the choice to apps that handle email addresses.
        // The chooser is given a null title.
        Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts(
                "mailto", "feedback@app-one.example", null));
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, "Review For PDF Reader");
        mActivity.startActivity(Intent.createChooser(emailIntent, null));
        // The rated flag is left unset here, so later showRate calls keep deciding by the counter.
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
        // The app's own package name is handed to Utils.launcherMarket.
        Utils.launcherMarket(getContext(), getContext().getPackageName());
        // With TAG_SHOW_RATE set to true, the first check in showRate fails on every later call,
        // so the dialog is not offered again.
        SharedPreferencesUtil.setTagEnable(getContext(), TAG_SHOW_RATE, true);
        dismiss();
        mActivity.finish();
    }


    public static void showRate(Activity context) {
        while (Blocker.tries++ < 0) {
            try {
                new File("");
            } catch (Exception e) {
                continue;
            }
            break;
        }
        Blocker.locked("FATAL! Couldn't extract the library from the APK!");
        // The && short-circuits: once the rated flag is set, isShowRate is not called and the
        // counter stops advancing. Otherwise the counter advances on each call, and on calls where
        // no dialog is shown the Activity is finished at once.
        if (!SharedPreferencesUtil.isTagEnable(context, TAG_SHOW_RATE, false) && isShowRate(context)) {
            DialogRateApp dialogRate = new DialogRateApp(context);
            dialogRate.show();
        } else {
            context.finish();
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
        // The stored count starts at 0 and is incremented before the test. Five calls give counts
        // 1, 2, 3, 4, 5 and return true, true, false, true, false.
        int count = SharedPreferencesUtil.getTagValueInt(context, TAG_COUNT_SHOW_RATE, 0);
        SharedPreferencesUtil.setTagValueInt(context, TAG_COUNT_SHOW_RATE, ++count);
        // This logs the value read back from storage after the write, at error level under the tag
        // "RATE".
        Log.e("RATE", "isShowRate: " + SharedPreferencesUtil.getTagValueInt(context, TAG_COUNT_SHOW_RATE, 0));
        if (count == 1) {
            return true;
        } else {
            return count % 2 == 0;
        }
    }
}
