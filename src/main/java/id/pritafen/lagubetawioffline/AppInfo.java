/*
 * Gets the application's label resource id from its ApplicationInfo, and turns a string resource
 * id into text.
 */
package id.pritafen.lagubetawioffline;

import android.content.Context;

/**
 * The app's label, as the manifest names it.
 */
public class AppInfo {

    public static int getLabelResId(Context context) {
        return context.getApplicationInfo().labelRes;
    }

    public static String getLabel(Context context, int labelResId) {
        return context.getString(labelResId);
    }
}
