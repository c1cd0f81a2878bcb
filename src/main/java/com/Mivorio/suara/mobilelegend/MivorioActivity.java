/*
 * Every screen extends this: onCreate calls the subclass's setContentView(), then makes the view
 * with id toolbar the action bar when the toolbar is enabled and present, and finally posts
 * onDelayedAdLoad(). Up is resolved by ParentChecker, which walks getParentClassNamesArray() and
 * keeps the first name this app declares as an activity; the remaining hooks return fixed defaults
 * for subclasses to override.
 */
package com.Mivorio.suara.mobilelegend;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.annotation.StringRes;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of every screen: lays out the screen through its setContentView() hook, sets up the
 * Toolbar and takes Up to the first parent activity of this app that the screen names.
 */
public abstract class MivorioActivity extends AppCompatActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be in place before findViewById below, or the toolbar lookup finds
        // nothing.
        setContentView();
        if (isToolbarEnabled()) {
            Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
            if (toolbar != null) {
                setSupportActionBar(toolbar);
                // The Up arrow shows only when a subclass overrides isParentReachable() to return
                // true; it is false here.
                getSupportActionBar().setDisplayHomeAsUpEnabled(isParentReachable());
            }
        }
        // Posting to the decor view runs the hook after onCreate and the rest of the current
        // main-thread work; a screen that called finish() meanwhile skips it.
        getWindow().getDecorView().post(new Runnable() {
            @Override
            public void run() {
                if (!isFinishing()) {
                    onDelayedAdLoad();
                }
            }
        });
    }

    /** Sets the screen's layout; called by onCreate before the toolbar is set up. */
    protected abstract void setContentView();

    protected void setToolbarTitle(@StringRes int titleResId) {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(titleResId);
        }
    }

    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addBaseItems) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // null when no listed name is an activity of this app, including when the array is
            // empty; Up is then not handled here.
            String parent = ParentChecker.findParent(this);
            if (parent != null) {
                Intent intent = new Intent();
                intent.setClassName(this, parent);
                // CLEAR_TOP removes the screens above an existing instance of the parent in the
                // task, and finish() removes this one, so Up does not stack a new copy on top.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                finish();
                return true;
            }
        }
        // Items other than a resolvable Up are returned as unhandled.
        return false;
    }

    /** Posted once after onCreate. */
    public void onDelayedAdLoad() {
    }

    /** Called with a toolbar colour and its text colour; -1 stands for none. */
    protected void onToolbarSwatchReady(int color, int textColor) {
    }

    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    protected boolean isToolbarEnabled() {
        return true;
    }

    protected boolean isDetailActivity() {
        return false;
    }

    protected boolean isParentReachable() {
        return false;
    }

    /** Fully qualified class names of the parent activities, tried in order. */
    public String[] getParentClassNamesArray() {
        return new String[0];
    }

    protected String getActivityTitleForAnalytics() {
        // getTitle() may be null, which String.valueOf turns into the text "null".
        return String.valueOf(getTitle());
    }

    protected String getActivityTypeForAnalytics() {
        return getClass().getSimpleName();
    }

    /** Tells whether one of an activity's named parents is an activity of this app. */
    public static class ParentChecker {

        public ParentChecker() {
        }

        public boolean isReachable(MivorioActivity activity, String variant) {
            return findParent(activity) != null;
        }

        static String findParent(MivorioActivity activity) {
            PackageManager packageManager = activity.getPackageManager();
            for (String name : activity.getParentClassNamesArray()) {
                try {
                    // The ComponentName takes the package of activity, so only activities declared
                    // by this app resolve; flags 0 asks for no extra metadata.
                    packageManager.getActivityInfo(new ComponentName(activity, name), 0);
                    return name;
                } catch (PackageManager.NameNotFoundException e) {
                    // Not an activity of this app: try the next name.
                }
            }
            return null;
        }
    }
}
