package com.mivorio.dev137436.app382221;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;

public final class ActivityTitles {

    private ActivityTitles() {
    }

    /**
     * The manifest label of the activity at index of activity_000_classes; "" when the index is
     * out of range or the activity is not declared.
     */
    public static String getTitle(Context context, int index) {
        String[] classes = context.getResources().getStringArray(R.array.activity_000_classes);
        // A bad index returns an empty title instead of throwing.
        if (index < 0 || index >= classes.length) {
            return "";
        }
        PackageManager pm = context.getPackageManager();
        try {
            return pm.getActivityInfo(new ComponentName(context.getPackageName(),
                    context.getPackageName() + "." + classes[index]), 0).loadLabel(pm).toString();
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }
}
