package id.pritafen.lagubetawioffline;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

/**
 * STAND-IN: the ad network is not rebuilt. This class shows no ad: the content ad slot is left
 * empty and hidden, and refresh() has nothing to refresh.
 */
public class AdLoader {

    public static void load(Activity activity, LinearLayout container) {
        container.removeAllViews();
        container.setVisibility(View.GONE);
    }

    public static void refresh() {
    }
}
