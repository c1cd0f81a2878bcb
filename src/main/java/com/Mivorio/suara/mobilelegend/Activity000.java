/*
 * Builds the home list from the app's own manifest. It asks the PackageManager for every declared
 * activity and skips this one. It keeps each remaining ActivityInfo and its label in two lists
 * that grow in step, so list position N always names screens.get(N). A ListView shows the labels
 * through a plain ArrayAdapter, and a tap starts the entry at the tapped position.
 */
package com.Mivorio.suara.mobilelegend;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

/**
 * The home screen and launcher: lists the audio screens the manifest declares, by title, and
 * opens the one tapped. Every screen names it as its parent through R.array.activity_000_classes.
 */
public class Activity000 extends MivorioActivity {

    @Override
    protected void setContentView() {
        setContentView(R.layout.activity_000);
        final List<ActivityInfo> screens = new ArrayList<>();
        List<CharSequence> titles = new ArrayList<>();
        try {
            PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_ACTIVITIES);
            for (ActivityInfo activity : info.activities) {
                // Compared by class name so the home screen never lists itself.
                if (!activity.name.equals(getClass().getName())) {
                    screens.add(activity);
                    titles.add(activity.loadLabel(getPackageManager()));
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            // Looking up this app's own package is not expected to fail; if it does, the screen
            // stops with an unchecked exception instead of showing an empty list.
            throw new IllegalStateException(e);
        }
        ListView list = (ListView) findViewById(R.id.list);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, titles));
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Starts the screen by explicit class name, so any declared activity can be opened
                // without an intent filter.
                startActivity(new Intent().setClassName(Activity000.this, screens.get(position).name));
            }
        });
    }
}
