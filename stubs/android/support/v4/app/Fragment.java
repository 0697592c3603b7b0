// Stand-in for android.support.v4.app.Fragment (support-v4): the framework Fragment, so a host
// Activity adds it through getFragmentManager().
package android.support.v4.app;

public class Fragment extends android.app.Fragment {
}
