/*
 * Base class for the app's screens. onCreate sets the subclass's layout and, when the toolbar is
 * enabled and present, makes it the action bar, with the Up arrow only if a parent is reachable.
 * onPostCreate reads the theme's colorPrimary, passes it to the subclass as the toolbar swatch
 * and, if asked, also applies it to the status bar. It then posts one delayed call to
 * onDelayedAdLoad, which onDestroy cancels. Subclasses supply the abstract answers and may call
 * the menu helper to tint icons.
 */
package id.pritafen.lagubetawioffline;

import android.content.Context;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the app's screens: the screen's layout with its toolbar (styled by the theme attribute
 * toolbar_theme), Up to the parent screen, and a delayed second chance to load ads.
 */
public abstract class AndromoActivity extends AppCompatActivity {
    /**
     * Delay in milliseconds between onPostCreate and the call to onDelayedAdLoad.
     */
    private static final long AD_LOAD_DELAY_MS = 3000L;

    /**
     * Created while the activity is being constructed, so it posts to that thread's looper, the
     * main thread, and the delayed call may touch views.
     */
    private final Handler handler = new Handler();
    /**
     * A single Runnable instance, so that onDestroy can remove exactly the callback that
     * onPostCreate posted.
     */
    private final Runnable delayedAdLoad = new Runnable() {
        @Override
        public void run() {
            onDelayedAdLoad();
        }
    };

    /**
     * Tells whether the app's theme (theme attribute theme_name) is the named one.
     */
    public static class ThemeChecker {
        public ThemeChecker() {
        }

        /**
         * Returns false when the current theme does not define theme_name. Otherwise it compares
         * that attribute's string value with the name, exactly and case-sensitively.
         */
        boolean hasTheme(Context context, String themeName) {
            TypedValue value = new TypedValue();
            return context.getTheme().resolveAttribute(R.attr.theme_name, value, true)
                    && themeName.equals(String.valueOf(value.string));
        }
    }

    /**
     * Sets the screen's layout; called from onCreate before anything looks up a view.
     */
    protected abstract void setContentView();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isParentReachable();

    protected abstract boolean isDetailActivity();

    protected abstract boolean isToolbarEnabled();

    protected abstract boolean getHandleCustomWindowColor();

    /**
     * Called once the toolbar colours are known: its background and the colour of its content,
     * -1 for none.
     */
    protected abstract void onToolbarSwatchReady(int swatchColor, int contentColor);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before findViewById below, because the toolbar is part of the subclass's
        // layout.
        setContentView();

        Toolbar toolbar = findViewById(R.id.toolbar);
        // A screen whose toolbar is disabled or missing from its layout gets no support action bar
        // here, and so no Up arrow.
        if (isToolbarEnabled() && toolbar != null) {
            setSupportActionBar(toolbar);
            // getSupportActionBar is non-null right after setSupportActionBar, so this call needs
            // no null check.
            getSupportActionBar().setDisplayHomeAsUpEnabled(isParentReachable());
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        // The screen's own onCreate has run, so its views are in place for the colours.
        if (isToolbarEnabled() && ThemeUtils.getThemeResId(this, R.attr.toolbar_theme) != 0) {
            // The swatch is the theme's colorPrimary, and no separate content colour is worked out
            // here.
            int swatchColor = ThemeUtils.getAttrColor(this, R.attr.colorPrimary);
            // Window.setStatusBarColor exists only from Lollipop (API 21) onward.
            if (getHandleCustomWindowColor() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                getWindow().setStatusBarColor(swatchColor);
            }
            onToolbarSwatchReady(swatchColor, -1);
        }
        // Posted once per activity instance, so a screen recreated on rotation schedules its own
        // delayed call.
        handler.postDelayed(delayedAdLoad, AD_LOAD_DELAY_MS);
    }

    @Override
    protected void onDestroy() {
        // Removed before super.onDestroy, so a pending ad load never runs on a destroyed screen.
        handler.removeCallbacks(delayedAdLoad);
        super.onDestroy();
    }

    /**
     * Does nothing by default; a subclass overrides it to retry loading its ads.
     */
    public void onDelayedAdLoad() {
    }

    protected void setToolbarTitle(int resId) {
        setTitle(resId);
    }

    /**
     * Finishes a screen's options menu; tintIcons gives the item icons the toolbar's content
     * colour.
     */
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean tintIcons) {
        // 0 means the theme names no toolbar style; in that case the icons keep their own colours.
        int styleId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (tintIcons && styleId != 0) {
            int color = ThemeUtils.getContrastColor(ThemeUtils.getThemedContext(this, styleId));
            for (int i = 0; i < menu.size(); i++) {
                Drawable icon = menu.getItem(i).getIcon();
                if (icon != null) {
                    // mutate() lets the filter change only this drawable, not the state it shares
                    // with other uses of the same icon.
                    icon.mutate().setColorFilter(color, PorterDuff.Mode.SRC_IN);
                }
            }
        }
        // Nothing is inflated here, so the caller must fill the menu before calling.
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Up opens the first parent screen named by getParentClassNamesArray(); a detail screen just
     * returns to the screen that opened it.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the Up item is handled, and only when a parent is reachable; every other item goes
        // to the superclass.
        if (item.getItemId() == android.R.id.home && isParentReachable()) {
            String[] parents = getParentClassNamesArray();
            if (!isDetailActivity() && parents.length > 0) {
                Intent intent = new Intent();
                // Only the first parent name is used. CLEAR_TOP brings an existing instance of
                // that screen forward and closes the screens above it.
                intent.setClassName(this, parents[0]);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
            }
            // Reached in both cases. A detail screen, or one with no parent names, just closes and
            // shows the screen beneath it.
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
