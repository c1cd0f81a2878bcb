/*
 * Resolves theme attributes into resource ids and colours. A caller gets the toolbar style id with
 * getAttrResourceId and wraps the context with getThemedContext. It then reads text colours from
 * the wrapped context, so they come from the overlaid style rather than the base theme.
 */
package com.Mivorio.suara.mobilelegend;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.support.annotation.AttrRes;
import android.support.annotation.StyleRes;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * Theme lookups for the screens' colours: the toolbar theme (R.attr.toolbar_theme) is resolved to a
 * style, wrapped in a context, and its text colours tint the music controls.
 */
public final class ThemeUtils {

    private ThemeUtils() {
    }

    /** The resource id an attribute of the context's theme points to, or 0 if it is not set. */
    public static int getAttrResourceId(Context context, @AttrRes int attr) {
        TypedValue value = new TypedValue();
        // Passing true follows references so resourceId is the final resource; false means the
        // theme has no such attribute, returned as 0, an id no resource has.
        if (!context.getTheme().resolveAttribute(attr, value, true)) {
            return 0;
        }
        return value.resourceId;
    }

    /** The context with a style (such as the toolbar theme) laid over its theme. */
    public static Context getThemedContext(Context context, @StyleRes int style) {
        // Each call makes a new wrapper whose style attributes take precedence over the base
        // theme's.
        return new ContextThemeWrapper(context, style);
    }

    /** The primary text colour of a (themed) context. */
    public static int getPrimaryColor(Context themed) {
        // Falls back to black when the theme defines no primary text colour.
        return getColor(themed, android.R.attr.textColorPrimary, Color.BLACK);
    }

    /** The secondary text colour of a (themed) context, or fallback if its theme has none. */
    public static int getSecondaryColor(Context themed, int fallback) {
        return getColor(themed, android.R.attr.textColorSecondary, fallback);
    }

    /** The colour an attribute of the context's theme gives (such as R.attr.colorPrimary), or 0. */
    public static int getAttrColor(Context context, @AttrRes int attr) {
        return getColor(context, attr, 0);
    }

    /** Reads a colour or colour-state-list attribute; a list gives its default colour. */
    private static int getColor(Context context, @AttrRes int attr, int fallback) {
        // A one-element attribute array is resolved against the context's theme, so index 0 below
        // is that attribute.
        TypedArray array = context.obtainStyledAttributes(new int[] {attr});
        try {
            return array.getColor(0, fallback);
        } finally {
            // TypedArrays are pooled, so recycle runs in finally even when getColor throws for a
            // value that is not a colour.
            array.recycle();
        }
    }
}
