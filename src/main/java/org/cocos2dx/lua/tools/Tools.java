package org.cocos2dx.lua.tools;

import android.app.Activity;

/**
 * Keeps the running activity for the helpers that need a context.
 */
public class Tools {
    private static Activity activity;

    public static void initTools(Activity activity) {
        Tools.activity = activity;
    }

    public static String getNameOfPackage() {
        return activity.getPackageName();
    }
}
