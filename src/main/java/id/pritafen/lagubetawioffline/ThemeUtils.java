/*
 * Resolves theme attributes into style ids and colours, and wraps a context in a theme so that
 * those lookups run against it.
 */
package id.pritafen.lagubetawioffline;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.support.v7.view.ContextThemeWrapper;
import android.util.TypedValue;

/**
 * Colours and styles read from the current theme.
 */
public class ThemeUtils {

    /**
     * The style a theme attribute refers to, 0 when the theme does not set it.
     */
    public static int getThemeResId(Context context, int attr) {
        TypedValue value = new TypedValue();
        // Passing true follows references, so the resource the attribute finally points to is
        // returned.
        if (context.getTheme().resolveAttribute(attr, value, true)) {
            return value.resourceId;
        }
        return 0;
    }

    public static Context getThemedContext(Context context, int themeResId) {
        // Attributes looked up through the wrapper resolve against themeResId applied on top of
        // the context's own theme.
        return new ContextThemeWrapper(context, themeResId);
    }

    /**
     * The primary text colour of the themed context: readable on its background.
     */
    public static int getContrastColor(Context themed) {
        return getAttrColor(themed, android.R.attr.textColorPrimary);
    }

    /**
     * The secondary text colour of the themed context, or primaryColor when it has none.
     */
    public static int getSecondaryTextColor(Context themed, int primaryColor) {
        TypedValue value = new TypedValue();
        // The attribute is checked here because getAttrColor does not check whether it resolved;
        // absence falls back to primaryColor.
        if (themed.getTheme().resolveAttribute(android.R.attr.textColorSecondary, value, true)) {
            return getAttrColor(themed, android.R.attr.textColorSecondary);
        }
        return primaryColor;
    }

    /**
     * A colour attribute of the theme; colour state lists give their default colour.
     */
    public static int getAttrColor(Context context, int attr) {
        TypedValue value = new TypedValue();
        context.getTheme().resolveAttribute(attr, value, true);
        // An inline colour value is returned directly from data.
        if (value.type >= TypedValue.TYPE_FIRST_COLOR_INT && value.type <= TypedValue.TYPE_LAST_COLOR_INT) {
            return value.data;
        }
        // Otherwise the attribute must name a colour or colour state list resource; its default
        // colour is returned.
        return ContextCompat.getColorStateList(context, value.resourceId).getDefaultColor();
    }
}
