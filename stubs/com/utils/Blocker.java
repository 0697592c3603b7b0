// Stand-in for an injected check used by the rating dialogs: `tries` starts at 0 so their
// `while (Blocker.tries++ < 0)` loops end at once, and locked() stops nothing.
package com.utils;

public class Blocker {
    public static int tries;

    public static void locked(String message) {
    }
}
