// Stand-in for android.support.v4.compat.views: not a support-library class but a hook injected
// into the code; it does nothing.
package android.support.v4.compat;

public class views {

    public static void af() {
    }
}
