package com.veltevex.hitin;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.v7.view.ContextThemeWrapper;
import android.util.TypedValue;

public final class ThemeUtils {
    private ThemeUtils() {
    }

    /**
     * The theme resource an attribute of the context's theme points at, or 0 when none.
     */
    public static int getThemeResId(Context context, int attr) {
        TypedValue value = new TypedValue();
        if (context.getTheme().resolveAttribute(attr, value, true)) {
            return value.resourceId;
        }
        return 0;
    }

    public static Context getThemeContext(Context context, int themeId) {
        return new ContextThemeWrapper(context, themeId);
    }

    public static int getTextColor(Context context) {
        return getAttrColor(context, android.R.attr.textColorPrimary);
    }

    public static int getSecondaryColor(Context context, int fallback) {
        TypedArray array = context.obtainStyledAttributes(new int[]{android.R.attr.textColorSecondary});
        try {
            return array.getColor(0, fallback);
        } finally {
            array.recycle();
        }
    }

    /**
     * The colour an attribute of the context's theme resolves to (a colour or a colour state
     * list's default), 0 when it is not set.
     */
    public static int getAttrColor(Context context, int attr) {
        TypedArray array = context.obtainStyledAttributes(new int[]{attr});
        try {
            return array.getColor(0, 0);
        } finally {
            array.recycle();
        }
    }
}
