/*
 * Declares one static method taking an Activity, whose body is empty.
 */
package com.obdara;

import android.app.Activity;

public class ActionMain {
    public static void actionMyAnimation(final Activity currentActivity){
    }
}
