// Stand-in for android.support.v7.app.AppCompatActivity (appcompat-v7): the framework Activity.
package android.support.v7.app;

import android.app.Activity;

public class AppCompatActivity extends Activity {
}
