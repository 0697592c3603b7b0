/*
 * Runs the info screen, which shows the version with its pro or free status, a pro-upgrade entry,
 * homepage and help links, feedback options and a switch that re-arms the beginner tips. The
 * upgrade dialog calls _purchaseProUpgrade or _restorePurchase. Each first records the requested
 * action in purchaseOrRestore, and if no IabHelper exists yet it calls _startIabHelper instead;
 * that setup callback calls the same method again, so the action runs once billing is ready. The
 * purchase and inventory listeners store the pro flag through Util and refresh the version label
 * and the upgrade entry. Crash logs from the crash log folder can be reviewed, annotated and
 * posted on a background thread, and they are deleted after a successful send.
 */
package com.mirelia.android.cutecut;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.bigkoo.svprogresshud.SVProgressHUD;
import com.mirelia.android.cutecut.iabutil.IabHelper;
import com.mirelia.android.cutecut.iabutil.IabResult;
import com.mirelia.android.cutecut.iabutil.Inventory;
import com.mirelia.android.cutecut.iabutil.Purchase;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Locale;

public class InfoActivity extends CommonActicity
{
    public static final String LOG_TAG = "CC-Info";

    private TextView versionTextView;
    private TextView proUpgradeTextView;
    private TextView infoTextView;

    /**
     * Holds the pending billing action: 1 means purchase and 2 means restore. The setup callback
     * in _startIabHelper reads it to resume the action the user chose.
     */
    private int purchaseOrRestore;
    /**
     * Created lazily on the first purchase or restore request and disposed in onDestroy. The
     * billing listeners treat null as a sign that the activity has been torn down.
     */
    private IabHelper iabHelper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_info);

        versionTextView = (TextView)findViewById(R.id.version_textview_id);
        _updateVersion();

        Button doneButton = (Button)findViewById(R.id.done_button_id);
        Util.setAutoSizeTextInButton(getString(R.string.project_done_button_text), doneButton);

        ImageView tipImageView = (ImageView)findViewById(R.id.tip_imageview_id);
        tipImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Points the shared tip manager at this activity, resets it so the tips show
                // again, and confirms this with a short message.
                TipManager.sharedTipManager().setContext(InfoActivity.this);
                TipManager.sharedTipManager().reset();
                Util.showTextMessage(InfoActivity.this, R.string.info_view_beginner_help_tip_activated_text);
            }
        });

        proUpgradeTextView = (TextView)findViewById(R.id.pro_upgrade_textview_id);
        proUpgradeTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Does nothing once pro is purchased. Otherwise the message includes the price
                // when Util returns one, and uses the text without a price when the price is null
                // or empty.
                if (!Util.isProPurchased(InfoActivity.this)) {
                    String txt;
                    String price = Util.getProUpgradePrice();
                    if (price == null || price.length() <= 0) {
                        txt = getString(R.string.main_pro_upgrade_info_text);
                    } else {
                        String fmt = getString(R.string.main_pro_upgrade_info_format_text);
                        txt = String.format(fmt, price);
                    }

                    // Above API level 22, buy is the positive button, restore the negative one and
                    // cancel the neutral one. On older levels, buy moves to neutral, restore to
                    // positive and cancel to negative. Both branches run the same actions.
                    if (Build.VERSION.SDK_INT > 22) {
                        AlertDialog.Builder alertDialog = new AlertDialog.Builder(InfoActivity.this);
                        alertDialog.setTitle(getString(R.string.main_pro_upgrade_info_title_text));
                        alertDialog.setMessage(txt);
                        alertDialog.setPositiveButton(R.string.main_pro_upgrade_info_buy_now_text, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                _purchaseProUpgrade();
                            }
                        });
                        alertDialog.setNegativeButton(R.string.main_pro_upgrade_info_restore_purchase_text, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                _restorePurchase();
                            }
                        });
                        alertDialog.setNeutralButton(R.string.cancel_text, null);
                        alertDialog.show();
                    } else {
                        AlertDialog.Builder alertDialog = new AlertDialog.Builder(InfoActivity.this);
                        alertDialog.setTitle(getString(R.string.main_pro_upgrade_info_title_text));
                        alertDialog.setMessage(txt);
                        alertDialog.setNeutralButton(R.string.main_pro_upgrade_info_buy_now_text, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                _purchaseProUpgrade();
                            }
                        });
                        alertDialog.setPositiveButton(R.string.main_pro_upgrade_info_restore_purchase_text, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                _restorePurchase();
                            }
                        });
                        alertDialog.setNegativeButton(R.string.cancel_text, null);
                        alertDialog.show();
                    }
                }
            }
        });
        // Hides the upgrade entry at once if pro was already purchased before this screen opened.
        _showHideProUpgrade();

        infoTextView = (TextView)findViewById(R.id.info_textview_id);

        Button homeButton = (Button)findViewById(R.id.home_button_id);
        Util.setAutoSizeTextInButton(getString(R.string.info_view_homepage_text), homeButton);

        Button feedbackButton = (Button)findViewById(R.id.feedback_button_id);
        Util.setAutoSizeTextInButton(getString(R.string.info_view_feedback_text), feedbackButton);

        Button tutorialButton = (Button)findViewById(R.id.tutorial_button_id);
        Util.setAutoSizeTextInButton(getString(R.string.info_view_help_text), tutorialButton);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        // Runs on every focus change rather than once in onCreate, so the text is fitted again
        // each time the window gains or loses focus.
        Util.adjustTextSizeToFitMultilinesTextViewSize(infoTextView);
    }

    public void onDoneClicked(View view) {
        // Goes through onBackPressed so that closing by the done button also plays the slide-out
        // exit animation.
        onBackPressed();
    }

    public void onHomepageClicked(View view) {
        Uri uri = Uri.parse("http://home.vendor.example");
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        startActivity(intent);
    }

    public void onFeedbackClicked(View view) {
        PopupMenu popupMenu = new PopupMenu(this, view);
        popupMenu.getMenu().add(0, 0, 0, getString(R.string.info_view_feedback_send_by_email));
        popupMenu.getMenu().add(0, 1, 1, getString(R.string.info_view_feedback_send_from_webpage));

        // The crash-report entry is added only when the crash log folder lists at least one file.
        // If the folder is missing, listFiles returns null and the entry stays hidden.
        File[] fs = new File(CrashHandler.getCrashLogPath(this)).listFiles();
        boolean showCrashMenu = (fs != null && fs.length > 0);
        if (showCrashMenu) {
            popupMenu.getMenu().add(0, 2, 2, getString(R.string.info_view_feedback_send_crash_report));
        }

        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                switch (item.getItemId()) {
                    case 0:
                    {
                        // Item 0 opens a mail composer whose subject and body are prefilled, with
                        // the app version, device and OS string placed at the end of the body.
                        Intent intent = new Intent(Intent.ACTION_SENDTO);
                        intent.setData(Uri.parse("mailto:support@vendor.example"));
                        intent.putExtra(Intent.EXTRA_SUBJECT, "Movie Maker Feedback");
                        String text = String.format("How do you think about Movie Maker? What features do you want to see in the next version of Movie Maker? Or do you want to report a bug? All about Movie Maker, please tell us.\n\n\n\n<From Movie Maker v%s on %s with Android %s>", Util.getPackageVersionString(InfoActivity.this), Util.getDeviceString(), Util.getOSString());
                        intent.putExtra(Intent.EXTRA_TEXT, text);
                        startActivity(intent);
                        break;
                    }
                    case 1:
                    {
                        String dev = Util.getDeviceString();
                        String os = Util.getOSString();
                        String ver = Util.getPackageVersionString(InfoActivity.this);
                        // Device, OS and version are URL-encoded before they go into the query
                        // string. If UTF-8 encoding threw, the raw values would be used instead.
                        try {
                            dev = URLEncoder.encode(dev, "UTF-8");
                            os = URLEncoder.encode(os, "UTF-8");
                            ver = URLEncoder.encode(ver, "UTF-8");
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                        }
                        String urlString = String.format(Locale.ENGLISH, "http://www.vendor.example/cgi-bin/android-feedback-v2.pl?product=cutecut&dev=%s&os=%s&ver=%s", dev, os, ver);
                        Uri uri = Uri.parse(urlString);
                        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                        startActivity(intent);
                        break;
                    }
                    case 2:
                    {
                        // The folder is listed again at click time because its files may have
                        // changed since the menu was built.
                        File[] fs = new File(CrashHandler.getCrashLogPath(InfoActivity.this)).listFiles();
                        if (fs != null && fs.length > 0) {
                            // Newest crash logs first
                            Arrays.sort(fs, new Comparator<File>() {
                                @Override
                                public int compare(File file, File file2) {
                                    return (file.lastModified() - file2.lastModified() > 0) ? -1 : 1;
                                }
                            });

                            String crashText = "";

                            // Each file is read whole into a buffer sized by its length and
                            // appended as UTF-8 text, newest first. A file that fails to open or
                            // read is skipped, and the others are still joined.
                            for (File f : fs) {
                                try {
                                    FileInputStream fis = new FileInputStream(f);
                                    byte[] data = new byte[(int) f.length()];
                                    fis.read(data);
                                    fis.close();
                                    crashText += new String(data, "UTF-8");
                                } catch (FileNotFoundException e) {
                                    e.printStackTrace();
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                            }

                            // The dialog opens only when at least one log produced text. Empty
                            // files alone show nothing.
                            if (crashText.length() > 0) {
                                _showCrashReportDialog(crashText);
                            }
                        }
                        break;
                    }

                    default:
                        break;
                }
                // Returns true for every item id, so each click counts as handled.
                return true;
            }
        });
        popupMenu.show();
    }

    public void onHelpClicked(View view) {
        String dev = Util.getDeviceString();
        String os = Util.getOSString();
        String ver = Util.getPackageVersionString(this);
        String country = Util.getCountryCode();
        String lang = Util.getLanguageCode();
        // The pro flag sent to the help page is fixed at 0 here, whatever Util.isProPurchased
        // reports.
        int proVersion = 0;
        try {
            dev = URLEncoder.encode(dev, "UTF-8");
            os = URLEncoder.encode(os, "UTF-8");
            ver = URLEncoder.encode(ver, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        // Locale.ENGLISH keeps the %d values as ASCII digits whatever the device locale is. The
        // pad parameter is 1 when Util.isPad is true and 0 otherwise.
        String urlString = String.format(Locale.ENGLISH, "http://www.vendor.example/cgi-bin/android-help-cc.pl?product=cutecut&dev=%s&os=%s&ver=%s&from=%s&lang=%s&pd=%d&pad=%d", dev, os, ver, country, lang, proVersion, (Util.isPad(this) ? 1 : 0));
        Uri uri = Uri.parse(urlString);
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        startActivity(intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Pairs the finish with an exit animation in which this screen slides out toward the
        // bottom while the screen below stays put.
        overridePendingTransition(R.anim.stay, R.anim.slide_out_bottom);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results from the billing purchase flow are offered to the helper first. Only results it
        // does not claim reach the default handling.
        if (iabHelper != null) {
            // Pass on the activity result to the helper for handling
            if (iabHelper.handleActivityResult(requestCode, resultCode, data)) {
                return;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Disposing the helper and setting it to null makes any billing callback still pending
        // return early through its null check.
        if (iabHelper != null) {
            iabHelper.disposeWhenFinished();
            iabHelper = null;
        }
    }

    private void _showHideProUpgrade() {
        if (Util.isProPurchased(this)) {
            proUpgradeTextView.setVisibility(View.GONE);
        } else {
            proUpgradeTextView.setVisibility(View.VISIBLE);
        }
    }

    private void _updateVersion() {
        // Builds the label from the package version and the stored pro flag. For version 1.2
        // without pro, this gives "v1.2 free".
        String text = "v"+Util.getPackageVersionString(this) + (Util.isProPurchased(this) ? " pro" : " free");
        versionTextView.setText(text);
    }

    private void _purchaseProUpgrade() {
        // Records the purchase intent before anything else. If the helper has to be set up first,
        // the setup callback calls this method again, and with the helper now present it takes the
        // else branch.
        purchaseOrRestore = 1;
        if (iabHelper == null) {
            _startIabHelper();
        } else {
            try {
                String payload = Util.getGooglePlayPayload();
                // Starts the purchase of the pro SKU with request code 10001 and the payload from
                // Util. The result comes back through onActivityResult to the helper, which then
                // calls iabPurchaseFinishedListener.
                iabHelper.launchPurchaseFlow(InfoActivity.this, "com.mirelia.android.cutecut.pro_upgrade", 10001,
                        iabPurchaseFinishedListener, payload);
            } catch (IabHelper.IabAsyncInProgressException e) {
                // An operation already in progress is only logged. Any other exception shows a
                // setup-failed message to the user.
                Log.e(LOG_TAG, "Error launching purchase flow. Another async operation in progress.");
            } catch (Exception e) {
                e.printStackTrace();
                Util.showTextMessage(InfoActivity.this, "In-app billing setup failed");
            }
        }
    }

    // Listener that's called when a purchase flow finishes
    IabHelper.OnIabPurchaseFinishedListener iabPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
        public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
            Log.d(LOG_TAG, "Purchase finished: " + result + ", purchase: " + purchase);

            // A null helper means onDestroy has run, so the result is ignored.
            if (iabHelper == null) return;

            // A failed purchase shows the helper's message. A purchase whose payload differs from
            // the one sent is rejected with an alert. Only a success for the pro SKU stores the
            // pro flag and refreshes the label and the upgrade entry.
            if (result.isFailure()) {
                Log.e(LOG_TAG, "Error purchasing: " + result);
                Util.showTextMessage(InfoActivity.this, result.getMessage());
                return;
            }
            else if (!_verifyDeveloperPayload(purchase)) {
                Log.e(LOG_TAG, "Error purchasing. Authenticity verification failed.");
                Util.showAlertMessage(InfoActivity.this, "Purchase Failed", "Your purchase cannot pass the verification by Google Play. If you have any questions, please contact us. Our support email: support@vendor.example");
                return;
            }

            Log.d(LOG_TAG, "Purchase successful.");
            if (purchase.getSku().equals("com.mirelia.android.cutecut.pro_upgrade")) {
                Log.d(LOG_TAG, "Purchase is premium upgrade. Congratulating user.");
                Util.setProPurchased(InfoActivity.this, true);
                _updateVersion();
                _showHideProUpgrade();
                Util.showTextMessage(InfoActivity.this, R.string.main_pro_upgrade_purchased_ok_text);
            }
        }
    };

    /**
     * A purchase counts as valid only when its developer payload equals the value Util supplied
     * when the purchase flow was launched.
     */
    private boolean _verifyDeveloperPayload(Purchase p) {
        String payload = p.getDeveloperPayload();

        return payload.equals(Util.getGooglePlayPayload());
    }

    private void _restorePurchase() {
        // Follows the same lazy-setup pattern as _purchaseProUpgrade, with 2 marking a restore for
        // the setup callback.
        purchaseOrRestore = 2;
        if (iabHelper == null) {
            _startIabHelper();
        } else {
            try {
                // Queries owned items asynchronously. The answer arrives in
                // iabGotInventoryListener.
                iabHelper.queryInventoryAsync(iabGotInventoryListener);
            } catch (IabHelper.IabAsyncInProgressException e) {
                Log.e(LOG_TAG, "Error querying inventory. Another async operation in progress.");
            } catch (Exception e) {
                e.printStackTrace();
                Util.showTextMessage(InfoActivity.this, "In-app billing setup failed");
            }
        }
    }

    // Listener that's called when we finish querying the items and subscriptions we own
    private IabHelper.QueryInventoryFinishedListener iabGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
        public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
            Log.d(LOG_TAG, "Iab Query inventory finished.");

            // Have we been disposed of in the meantime? If so, quit.
            if (iabHelper == null) return;

            // Is it a failure?
            if (result.isFailure()) {
                Log.e(LOG_TAG, "Iab Failed to query inventory: " + result);
                return;
            }

            Log.d(LOG_TAG, "Iab Query inventory was successful.");

            // Do we have the premium upgrade?
            Purchase proPurchase = inventory.getPurchase("com.mirelia.android.cutecut.pro_upgrade");
            // Pro is granted only if the inventory holds a purchase for the pro SKU. The flag is
            // stored either way, so a restore that finds nothing sets it to false.
            boolean proPurchased = (proPurchase != null && proPurchase.getSku().equals("com.mirelia.android.cutecut.pro_upgrade"));

            Util.setProPurchased(InfoActivity.this, proPurchased);
            Log.d(LOG_TAG, (proPurchased ? "Iab Restore Purchase success" : "Iab Restore Purchase failed"));
            _updateVersion();
            _showHideProUpgrade();

            if (proPurchased) {
                Util.showTextMessage(InfoActivity.this, R.string.main_pro_upgrade_restored_ok_text);
            } else {
                Util.showTextMessage(InfoActivity.this, R.string.main_pro_upgrade_no_item_to_restore_text);
            }
        }
    };

    private void _startIabHelper() {
        // Creates the helper at most once. Setup runs asynchronously, and its callback resumes
        // whichever action purchaseOrRestore names.
        if (iabHelper != null) return;

        iabHelper = new IabHelper(this, Util.getGooglePlayProductPublicKey());

        iabHelper.enableDebugLogging(true);

        iabHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
            public void onIabSetupFinished(IabResult result) {
                Log.d(LOG_TAG, "Iab Setup finished.");

                // On setup failure the helper stays assigned, so later purchase or restore
                // requests take the else branch and call into it directly.
                if (!result.isSuccess()) {
                    Log.e(LOG_TAG, "Problem setting up in-app billing: " + result);
                    Util.showTextMessage(InfoActivity.this, "In-app billing setup failed");
                    return;
                }

                // Have we been disposed of in the meantime? If so, quit.
                if (iabHelper == null) return;

                // IAB is fully set up; resume the pending purchase or restore.
                Log.d(LOG_TAG, "Iab Setup successful. Querying inventory.");
                // Any other value, such as the initial 0, starts no action after setup.
                if (purchaseOrRestore == 1) {
                    _purchaseProUpgrade();
                } else if (purchaseOrRestore == 2) {
                    _restorePurchase();
                }
            }
        });
    }

    /**
     * Shows the collected crash text in an editable field, together with fields for a comment and
     * an email. Send forwards the original text passed in, not the field's contents, plus whatever
     * comment and email were typed.
     */
    private void _showCrashReportDialog(final String text) {
        AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        final View dialogView = LayoutInflater.from(this).inflate(R.layout.dialog_crash_report_layout, null);

        EditText detailEdit = (EditText)dialogView.findViewById(R.id.crash_edit_id);
        detailEdit.setText(text);

        dialog.setTitle(R.string.info_view_feedback_send_crash_report);
        dialog.setView(dialogView);
        dialog.setPositiveButton(R.string.info_view_crash_report_dlg_send_text, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                EditText commentEdit = (EditText)dialogView.findViewById(R.id.comment_edit_id);
                EditText emailEdit = (EditText)dialogView.findViewById(R.id.email_edit_id);
                String commentText = commentEdit.getText().toString();
                if (commentText == null) commentText = "";
                String emailText = emailEdit.getText().toString();
                if (emailText == null) emailText = "";

                _doSendCrashReport(text, commentText, emailText);
            }
        });
        dialog.setNegativeButton(R.string.cancel_text, null);
        dialog.show();
    }

    private void _doSendCrashReport(final String text, final String comment, final String email) {
        // A progress overlay stays up while the report is posted on a new thread. The outcome is
        // handed back to the UI thread, which dismisses the overlay and shows a success or failure
        // message.
        final SVProgressHUD progressHUD = new SVProgressHUD(this);
        progressHUD.showWithStatus(getString(R.string.info_view_crash_report_sending_text), SVProgressHUD.SVProgressHUDMaskType.Clear);

        new Thread() {
            @Override
            public void run() {
                boolean ok = false;
                try {
                    String dev = Util.getDeviceString();
                    String os = Util.getOSString();
                    String ver = Util.getPackageVersionString(InfoActivity.this);
                    dev = URLEncoder.encode(dev, "UTF-8");
                    os = URLEncoder.encode(os, "UTF-8");
                    ver = URLEncoder.encode(ver, "UTF-8");
                    String encodeText = URLEncoder.encode(text, "UTF-8");
                    String encodeComment = URLEncoder.encode(comment, "UTF-8");
                    String encodeEmail = URLEncoder.encode(email, "UTF-8");
                    String productName = URLEncoder.encode("Movie Maker", "UTF-8");

                    // Every value is URL-encoded and joined into one form body, for example
                    // ver=1.2&dev=...&text=..., so that the crash text and the comment cannot
                    // break the field separators.
                    String paramString = String.format(Locale.ENGLISH, "ver=%s&dev=%s&os=%s&product=%s&email=%s&comment=%s&text=%s",
                            ver, dev, os, productName, encodeEmail, encodeComment, encodeText);

                    String urlString = "http://www.vendor.example/cgi-bin/crash_report_form.pl";
                    URL url = new URL(urlString);

                    HttpURLConnection conn = (HttpURLConnection)url.openConnection();
                    conn.setRequestMethod("POST");
                    conn.setRequestProperty("Accept-Charset", "utf-8");
                    conn.setRequestProperty("Content-Type","application/x-www-form-urlencoded");
                    conn.setRequestProperty("Content-Length", String.valueOf(paramString.length()));

                    conn.setUseCaches(false);
                    OutputStream os_stream = conn.getOutputStream();
                    OutputStreamWriter writer = new OutputStreamWriter(os_stream);
                    writer.write(paramString);
                    writer.flush();

                    // Reading the response code sends the request and blocks this background
                    // thread until the server replies.
                    int respCode = conn.getResponseCode();

                    // Only a 200 response with a readable body counts as success. Only then are
                    // all files in the crash log folder deleted, so they are not offered again.
                    if (respCode == 200) {
                        String result = Util.readStream(conn.getInputStream());
                        if (result != null) {
                            Log.d(LOG_TAG, "Send crash report result: "+result);
                            ok = true;

                            File[] fs = new File(CrashHandler.getCrashLogPath(InfoActivity.this)).listFiles();
                            if (fs != null && fs.length > 0) {
                                for (File f : fs) {
                                    f.delete();
                                }
                            }
                        }
                    } else {
                        Log.e(LOG_TAG, "Send crash report error "+respCode);
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }

                // ok is copied into a final local so that the UI runnable can capture it.
                final boolean okF = ok;
                InfoActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        progressHUD.dismiss();
                        if (okF) {
                            Util.showTextMessage(InfoActivity.this, R.string.info_view_crash_report_send_ok_text);
                        } else {
                            Util.showTextMessage(InfoActivity.this, R.string.info_view_crash_report_send_failed_text);
                        }
                    }
                });
            }
        }.start();
    }
}
