// Stand-in for the rating dialogs' preference helper: boolean and int values by tag.
package com.utils;

import android.content.Context;
import android.content.SharedPreferences;

public class SharedPreferencesUtil {
    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(context.getPackageName() + "_preferences", Context.MODE_PRIVATE);
    }

    public static boolean isTagEnable(Context context, String tag, boolean defaultValue) {
        return prefs(context).getBoolean(tag, defaultValue);
    }

    public static void setTagEnable(Context context, String tag, boolean value) {
        prefs(context).edit().putBoolean(tag, value).apply();
    }

    public static int getTagValueInt(Context context, String tag, int defaultValue) {
        return prefs(context).getInt(tag, defaultValue);
    }

    public static void setTagValueInt(Context context, String tag, int value) {
        prefs(context).edit().putInt(tag, value).apply();
    }
}
