// Stand-in for the rating dialogs' resource helper: finds layout, view and drawable ids by name
// in the app's own resources.
package com.utils;

import android.content.Context;

public class ModUtils {
    public static int getIdLayout(Context context, String name) {
        return getId(context, name, "layout");
    }

    public static int findViewId(Context context, String name) {
        return getId(context, name, "id");
    }

    public static int getIdDrawable(Context context, String name) {
        return getId(context, name, "drawable");
    }

    private static int getId(Context context, String name, String type) {
        return context.getResources().getIdentifier(name, type, context.getPackageName());
    }
}
