// Stand-in for android.support.v4.app.Fragment (support-v4): the framework Fragment, so a host
// Activity adds it through getFragmentManager(); onAttach(Context) is also called below API 23.
package android.support.v4.app;

import android.app.Activity;
import android.content.Context;
import android.os.Build;

public class Fragment extends android.app.Fragment {
    @Override
    public void onAttach(Context context) {
        if (Build.VERSION.SDK_INT >= 23) {
            super.onAttach(context);
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (Build.VERSION.SDK_INT < 23) {
            onAttach((Context) activity);
        }
    }
}
