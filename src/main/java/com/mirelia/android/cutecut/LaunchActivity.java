/*
 * Shows the launch screen, makes sure write access to external storage is granted, then runs
 * one-time and per-launch setup on a worker thread before handing over to ProjectActivity. If
 * permission is already held, onCreate posts _prepareForLaunchFinish after SHOW_TIME_MIN.
 * Otherwise it asks for permission, and onRequestPermissionsResult either calls the same method or
 * closes the activity on denial. The worker copies example projects on the first launch, loads
 * system and user fonts, picks the default text font and prepares UserHabits, plus emojis below
 * Marshmallow. It then pads its run to SHOW_TIME_MIN and starts the next screen and finishes on
 * the UI thread.
 */
package com.mirelia.android.cutecut;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.ProgressBar;

import com.mirelia.android.cutecut.aveditor.ProjectManager;
import com.mirelia.android.cutecut.aveditor.TextSegment;
import com.mirelia.android.cutecut.aveditor.UserHabits;
import com.mirelia.android.cutecut.emoji.EmojiManager;
import com.mirelia.android.cutecut.fontmanager.FontManager;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;

public class LaunchActivity extends AppCompatActivity {
    private static final String LOG_TAG = "CC-Launch";

    /**
     * Request code checked in onRequestPermissionsResult; results for any other code are ignored
     * there.
     */
    private static final int REQUEST_WRITE_EXTERNAL_STORAGE = 1;

    // minimum time in ms the launch screen is shown
    private static final int SHOW_TIME_MIN = 500;

    private ProgressBar progressBar;
    /**
     * True when onCreate had no saved state; only then is ProjectActivity started when setup ends,
     * while a recreated instance just finishes.
     */
    private boolean newLaunch;
    /**
     * Set on the UI thread before the worker starts and read by the worker, which is why
     * _prepareForLaunchFinish assigns it before thread.start().
     */
    private int launchCount;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        CrashHandler.install(this);
        setContentView(R.layout.activity_launch);

        // transparent status and nav bar
        if (Build.VERSION.SDK_INT >= 19) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        } else {
            // full screen, layout without limits
            WindowManager.LayoutParams attrs = getWindow().getAttributes();
            // Older APIs lack the translucent status flag, so the window is made full screen and
            // allowed to extend past the screen instead.
            attrs.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
            getWindow().setAttributes(attrs);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
        }

        progressBar = (ProgressBar) findViewById(R.id.progressbar_id);

        newLaunch = (savedInstanceState == null);
        // Launch count; 1 marks the first launch, the only time the progress bar is shown and
        // examples are copied. A launch counts once setup runs, so one closed by a denied
        // permission does not.
        launchCount = Util.getAppLaunchCount(this, false) + 1;
        if (launchCount == 1) {
            // first time launch
            progressBar.setVisibility(View.VISIBLE);
        }

        // With permission already held, setup starts after SHOW_TIME_MIN on the main thread's
        // Handler; otherwise it waits for the answer to the permission dialog.
        if (ActivityCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED) {

            // Permission has already been granted
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    _prepareForLaunchFinish();
                }
            }, SHOW_TIME_MIN);
        } else {
            _requestWriteExternalStoragePermission();
        }

        // device info
        Log.d(LOG_TAG, "Device: " + Util.toUpperCaseFirstOne(Build.MANUFACTURER) + " " + Build.MODEL +
                ", API " + Build.VERSION.SDK_INT + ", Android " + Build.VERSION.RELEASE);
    }

    private void _prepareForLaunchFinish() {
        // Calling with true replaces the value predicted in onCreate; the worker reads this value
        // to decide whether to copy the examples.
        launchCount = Util.getAppLaunchCount(this, true);
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                // Loading time is measured from here, not from onCreate; for example, if loading
                // takes 120 ms the thread later sleeps 380 ms.
                final long startTime = System.currentTimeMillis();

                // copy examples
                if (launchCount == 1) {
                    // first launch
                    String projectsPath = ProjectManager.projectsDirectory(LaunchActivity.this);
                    // Copy example projects to Projects folder
                    Util.copyAssetsToPath(LaunchActivity.this, "examples", projectsPath);
                    Log.d(LOG_TAG, "Copy exmaple projects done");

                    // create a .nomedia so example folder cannot be scanned by
                    // gallery, file explorer, ...
                    try {
                        // The .nomedia file goes in the projects folder itself and an existing one
                        // is left alone; a failure is only logged and setup continues.
                        File nomediaFile = new File(projectsPath, ".nomedia");
                        if (!nomediaFile.exists()) {
                            if (!nomediaFile.createNewFile()) {
                                Log.e(LOG_TAG, "Create .nomedia failed");
                            } else {
                                Log.d(LOG_TAG, "Create .nomedia ok");
                            }
                        }
                    } catch (IOException e) {
                        Log.e(LOG_TAG, "Create .nomedia failed");
                    }
                }

                final long startLoadFontTime = System.currentTimeMillis();
                // read fonts
                HashMap<String, String> fonts = FontManager.theFonts();
                // A null font table is only logged, and launch still proceeds.
                if (fonts != null) {
                    Log.d(LOG_TAG, "" + fonts.size() + " fonts loaded in " + (System.currentTimeMillis() - startLoadFontTime) + " ms");
                } else {
                    Log.e(LOG_TAG, "Load fonts failed");
                }

                // enumerate user fonts
                FontManager.enumerateUserFonts(ProjectManager.productDirectory(LaunchActivity.this));
                HashMap<String, String> userFonts = FontManager.userFonts();
                if (userFonts != null) {
                    Log.d(LOG_TAG, "" + userFonts.size() + " user font(s) loaded");
                } else {
                    Log.d(LOG_TAG, "No user fonts");
                }

                // set default font name
                // Default to Roboto Regular first. If really cannot open
                // roboto-regular font, use Roboto font instead
                TextSegment.setDefaultFontName("Roboto Regular");
                // If neither Roboto Regular nor Roboto is found, the default name stays Roboto
                // Regular.
                String defaultFontPath = FontManager.findAccurateFont("Roboto Regular");
                if (defaultFontPath == null && FontManager.findAccurateFont("Roboto") != null) {
                    TextSegment.setDefaultFontName("Roboto");
                }
                Log.d(LOG_TAG, "Default font is " + TextSegment.getDefaultFontName());

                // create a userhabit instance and initialize it ahead
                UserHabits.getInstance(LaunchActivity.this);

                // emojis are loaded here only before Marshmallow
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                    EmojiManager.loadEmojis(LaunchActivity.this);
                }

                // move to projects view
                final long loadingTime = System.currentTimeMillis() - startTime;
                // Pads only when loading was faster than SHOW_TIME_MIN; an interrupted sleep is
                // printed and launch continues at once.
                if (loadingTime < SHOW_TIME_MIN) {
                    try {
                        Thread.sleep(SHOW_TIME_MIN - loadingTime);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }

                // startActivity, finish and the transition override must run on the UI thread,
                // hence the hop back from the worker.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (newLaunch) {
                            Intent intent = new Intent(LaunchActivity.this, ProjectActivity.class);
                            startActivity(intent);
                        }
                        // finish runs for recreated instances too, so the launch screen closes
                        // whether or not ProjectActivity was started.
                        finish();
                        // Replaces the default animation for the finish and start just requested
                        // with a fade.
                        overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
                    }
                });
            }
        });

        thread.start();
    }

    private void _requestWriteExternalStoragePermission() {
        ActivityCompat.requestPermissions(this,
                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                REQUEST_WRITE_EXTERNAL_STORAGE);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        switch (requestCode) {
            // An empty grantResults from a cancelled dialog fails the length check and is handled
            // as a denial, which closes the activity without running setup.
            case REQUEST_WRITE_EXTERNAL_STORAGE: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length == 1
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    _prepareForLaunchFinish();
                } else {
                    // permission denied
                    Log.e(LOG_TAG, "User denied permission to write external storage");

                    // The denial is passed to the superclass before the activity finishes.
                    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                    finish();
                }
            }
        }
    }
}
