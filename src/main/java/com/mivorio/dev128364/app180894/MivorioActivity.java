/*
 * Subclasses supply the layout through setContentView() and override the protected hooks. onCreate
 * applies an optional theme from the intent before super.onCreate, inflates the layout, installs
 * the toolbar with its Up button and may tint the status bar. onPostCreate then reports the
 * theme's primary colour through onToolbarSwatchReady and calls onDelayedAdLoad when AdLoader
 * allows it. onResume logs a screen view.
 */
package com.mivorio.dev128364.app180894;

import android.app.Activity;
import android.content.Intent;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;

/**
 * Base of every screen: theme from the intent, the screen's own layout, its toolbar as the action bar
 * with Up, the analytics screen view and the ad and toolbar-colour callbacks.
 */
public abstract class MivorioActivity extends AppCompatActivity {

    public static class ActivityHelper {
        /**
         * Whether Up can reach a parent: the screen is listed in its parent class list, or it is a
         * detail screen. "material" is the only navigation style of this app.
         */
        public boolean isParentReachable(Activity activity, String style) {
            // Any other style, or a screen that is not a MivorioActivity, has no parent list to
            // check.
            if (!"material".equals(style) || !(activity instanceof MivorioActivity)) {
                return false;
            }
            MivorioActivity screen = (MivorioActivity) activity;
            if (screen.isDetailActivity()) {
                return true;
            }
            // Parent names are listed without the package, so each one is prefixed before it is
            // compared with the screen's own class: in package a.b, "Foo" matches only a.b.Foo.
            String prefix = activity.getPackageName() + ".";
            for (String className : screen.getParentClassNamesArray()) {
                if (activity.getClass().getName().equals(prefix + className)) {
                    return true;
                }
            }
            return false;
        }
    }

    /** Inflates the screen's layout; called from onCreate before the toolbar is set up. */
    protected abstract void setContentView();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme must be set before super.onCreate so that the window and the inflated views
        // use it. A value of 0, the default for a missing extra, keeps the manifest theme.
        int themeResId = getIntent().getIntExtra("ThemeResourceId", 0);
        if (themeResId != 0) {
            setTheme(themeResId);
        }
        super.onCreate(savedInstanceState);
        // This runs before the toolbar lookup, because findViewById can only find the toolbar once
        // the layout is inflated.
        setContentView();

        if (isToolbarEnabled()) {
            Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
            // A layout without R.id.toolbar gets no action bar setup, so getSupportActionBar is
            // only dereferenced after setSupportActionBar.
            if (toolbar != null) {
                setSupportActionBar(toolbar);
                // This uses the screen's own isParentReachable(), which is false unless a subclass
                // overrides it.
                getSupportActionBar().setDisplayHomeAsUpEnabled(isParentReachable());
            }
        }
        if (getHandleCustomWindowColor()) {
            // The status bar takes the theme's colorPrimaryDark only when a subclass opts in.
            getWindow().setStatusBarColor(getThemeColor(R.attr.colorPrimaryDark));
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // The accent is always -1 here, and the colour is -1 for screens that disable the toolbar.
        onToolbarSwatchReady(isToolbarEnabled() ? getThemeColor(R.attr.colorPrimary) : -1, -1);
        if (AdLoader.mayLoadAds()) {
            onDelayedAdLoad();
        }
    }

    @Override
    protected void onResume() {
        // super.onResume runs first. The log line then runs on every resume, so coming back to a
        // screen counts as another view.
        super.onResume();
        // Analytics stand-in: the screen view is one log line.
        Log.i("Analytics", "screen view: " + getActivityTypeForAnalytics() + " / " + getActivityTitleForAnalytics());
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Non-detail screens go back to Activity000. CLEAR_TOP closes the screens above an
            // Activity000 that is already in the task.
            if (!isDetailActivity()) {
                startActivity(new Intent(this, Activity000.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
            }
            // Both paths finish this screen, so detail screens simply return to whatever is below
            // them.
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    public void setToolbarTitle(int resId) {
        setTitle(resId);
    }

    public void setToolbarTitle(String title) {
        setTitle(title);
    }

    /** -1 when the theme does not set the attribute. */
    private int getThemeColor(int attr) {
        // obtainStyledAttributes resolves the attribute against the current theme. The TypedArray
        // is recycled because it is pooled.
        TypedArray values = obtainStyledAttributes(new int[] { attr });
        int color = values.getColor(0, -1);
        values.recycle();
        return color;
    }

    protected String getActivityTitleForAnalytics() {
        // String.valueOf turns a null title into "null" rather than throwing.
        return String.valueOf(getTitle());
    }

    protected String getActivityTypeForAnalytics() {
        return getClass().getSimpleName();
    }

    protected boolean isDetailActivity() {
        return false;
    }

    protected boolean isToolbarEnabled() {
        return true;
    }

    protected boolean isParentReachable() {
        return false;
    }

    public String[] getParentClassNamesArray() {
        return new String[0];
    }

    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /** Called once the ad service lets ads load; screens load their banner again here. */
    public void onDelayedAdLoad() {
    }

    /** The toolbar colour and accent, -1 where there is none. */
    protected void onToolbarSwatchReady(int color, int accent) {
    }
}
