/*
 * Static lookups of single theme attributes, plus wrapping a context in an extra theme. Each
 * lookup requests a one-entry TypedArray and reads index 0 with a fallback. It recycles the array
 * in a finally block, so the array is handed back even when the read throws.
 */
package com.selvario.kou.samo_zaein;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.view.ContextThemeWrapper;

/**
 * Reads attributes of a context's theme, such as the toolbar theme a screen's controls are
 * coloured from.
 */
public final class ThemeAttrs {

    private ThemeAttrs() {
    }

    /**
     * The resource a theme attribute refers to (such as R.attr.toolbar_theme), or 0 when the theme
     * does not set it.
     */
    public static int getResourceId(Context context, int attr) {
        TypedArray values = context.obtainStyledAttributes(new int[] { attr });
        try {
            return values.getResourceId(0, 0);
        } finally {
            values.recycle();
        }
    }

    /**
     * context with the theme themeResId laid over its own.
     */
    public static Context wrapTheme(Context context, int themeResId) {
        return new ContextThemeWrapper(context, themeResId);
    }

    /**
     * The colour a theme attribute gives, or 0 when the theme does not set it.
     */
    public static int getColor(Context context, int attr) {
        TypedArray values = context.obtainStyledAttributes(new int[] { attr });
        try {
            return values.getColor(0, 0);
        } finally {
            values.recycle();
        }
    }

    /**
     * The theme's primary text colour, which controls on its background are drawn in.
     */
    public static int getTextColor(Context context) {
        // Goes through getColor, so a theme without this attribute yields 0, a fully transparent
        // colour.
        return getColor(context, android.R.attr.textColorPrimary);
    }

    /**
     * color as the theme dims inactive controls: its alpha scaled by the theme's disabledAlpha.
     */
    public static int getInactiveColor(Context context, int color) {
        TypedArray values = context.obtainStyledAttributes(new int[] { android.R.attr.disabledAlpha });
        try {
            // The theme's disabledAlpha, or 0.5 when the theme gives none.
            float alpha = values.getFloat(0, 0.5f);
            // Only the top byte changes: 0xFF336699 with alpha 0.5 gives round(255 * 0.5) = 128,
            // so 0x80336699, while the low 24 RGB bits pass through untouched.
            return (Math.round(Color.alpha(color) * alpha) << 24) | (color & 0xFFFFFF);
        } finally {
            values.recycle();
        }
    }
}
