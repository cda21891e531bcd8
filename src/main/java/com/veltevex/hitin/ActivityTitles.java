package com.veltevex.hitin;

import android.content.Context;

public final class ActivityTitles {
    private ActivityTitles() {
    }

    /**
     * The title of the activity at this index of R.array.activity_000_classes (its string
     * "<class>_activity_title"), or the app's name for an index out of range.
     */
    public static String getTitle(Context context, int index) {
        String[] classes = context.getResources().getStringArray(R.array.activity_000_classes);
        if (index >= 0 && index < classes.length) {
            int id = context.getResources().getIdentifier(classes[index] + "_activity_title", "string",
                    context.getPackageName());
            if (id != 0) {
                return context.getString(id);
            }
        }
        return context.getString(R.string.app_name);
    }
}
