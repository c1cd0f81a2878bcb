/*
 * Checks the launcher entry of the app and the up navigation of MivorioActivity screens. The first
 * test finds the package's only MAIN/LAUNCHER activity and opens it. It then taps every row and
 * matches the started activity's class and label against the activities declared in the manifest.
 * The second test uses ChildScreen, whose first parent name is not a class of this app, to show
 * that up goes to the next name in the list.
 */
package com.Mivorio.suara.mobilelegend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.view.MenuItem;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class HomeScreenTest {

    @Test
    public void launcherOpensHomeListingEveryOtherManifestActivity() throws Exception {
        PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        // setPackage limits the query to this app's activities.
        List<ResolveInfo> launchers = pm.queryIntentActivities(main, 0);
        assertEquals(1, launchers.size());
        assertEquals(Activity000.class.getName(), launchers.get(0).activityInfo.name);

        Activity000 home = Robolectric.buildActivity(Activity000.class).setup().get();
        ListView list = home.findViewById(R.id.list);
        ActivityInfo[] declared = pm.getPackageInfo(home.getPackageName(), PackageManager.GET_ACTIVITIES).activities;
        // Every declared activity except the home screen itself has a row.
        assertEquals(declared.length - 1, list.getAdapter().getCount());
        // in the manifest's order, which lists the screens by number
        assertEquals(home.getString(R.string.Audio440793_activity_title), String.valueOf(list.getAdapter().getItem(0)));
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Each click starts one activity, and getNextStartedActivity takes it off the queue.
            list.performItemClick(null, i, i);
            Intent started = shadowOf(home).getNextStartedActivity();
            String title = String.valueOf(list.getAdapter().getItem(i));
            boolean found = false;
            for (ActivityInfo info : declared) {
                // A row passes only if one declared activity has both the started class and a
                // label equal to the row's title.
                found |= info.name.equals(started.getComponent().getClassName())
                        && title.equals(String.valueOf(info.loadLabel(pm)));
            }
            assertTrue(title, found);
        }
        // The home screen has no parent to go up to.
        assertFalse(home.isParentReachable());
    }

    /** A screen whose first named parent is not an activity of this app. */
    public static class ChildScreen extends MivorioActivity {
        @Override
        protected void setContentView() {
            setContentView(R.layout.activity_000);
        }

        @Override
        public String[] getParentClassNamesArray() {
            return new String[] {"com.Mivorio.suara.mobilelegend.NoSuchActivity", Activity000.class.getName()};
        }

        @Override
        protected boolean isParentReachable() {
            // Reachability is left to ParentChecker; the test expects true because the second name
            // is an activity of this app.
            return new ParentChecker().isReachable(this, "material");
        }
    }

    @Test
    public void upGoesToTheFirstParentThatIsAnActivityOfThisApp() {
        ChildScreen screen = Robolectric.buildActivity(ChildScreen.class).setup().get();
        assertTrue(screen.isParentReachable());
        // An item other than home is not handled and returns false.
        assertFalse(screen.onOptionsItemSelected(new RoboMenuItem(R.id.list)));

        // The home item is handled: it starts Activity000 and finishes this screen.
        assertTrue(screen.onOptionsItemSelected(new RoboMenuItem(android.R.id.home)));
        Intent up = shadowOf(screen).getNextStartedActivity();
        assertEquals(Activity000.class.getName(), up.getComponent().getClassName());
        // FLAG_ACTIVITY_CLEAR_TOP brings an existing Activity000 forward and closes the activities
        // above it.
        assertTrue((up.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        assertTrue(screen.isFinishing());
    }
}
