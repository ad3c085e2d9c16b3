/*
 * Launches one of the app's launcher activities in Robolectric after registering its two services
 * with a ServiceRunner. The launcher query supplies the candidates, and the chosen activity is
 * built from a launcher-style intent. The main looper is then drained, and the rows are read back
 * from the screen's RecyclerView adapter.
 */
package com.cynelia.realcatsoundsoffline;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/**
 * Starts the app under Robolectric as the launcher does, outside the test run:
 * mvn -q test -Dtest=StartApp [-Dscreen=Audio533338]. Prints the launcher entries, then the
 * started screen's title and rows.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp
{
    @Test
    @SuppressWarnings("unchecked")
    public void start() throws Exception
    {
        // Both services are registered before the activity is built, so they are in place when its
        // setup runs.
        ServiceRunner host = new ServiceRunner();
        host.bind(SoundboardService.class, "com.cynelia.realcatsoundsoffline.soundboard.action.START");
        host.bind(AudioCacheService.class, null);
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(host.app.getPackageName());
        List<ResolveInfo> entries = host.app.getPackageManager().queryIntentActivities(main, 0);
        // With the empty default the first entry stays chosen; -Dscreen=Audio533338 picks an entry
        // whose class name ends in .Audio533338.
        String wanted = System.getProperty("screen", "");
        // get(0) throws if the package declares no launcher activity.
        String chosen = entries.get(0).activityInfo.name;
        for (ResolveInfo entry : entries)
        {
            System.out.println("launcher entry: " + entry.activityInfo.name);
            if (!wanted.isEmpty() && entry.activityInfo.name.endsWith("." + wanted))
                chosen = entry.activityInfo.name;
        }
        Intent launch = new Intent(main).setClassName(host.app, chosen).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // setup() moves the activity through create, start and resume; its class is loaded by
        // reflection from the manifest entry's name.
        Activity screen = Robolectric.buildActivity((Class<? extends Activity>) Class.forName(chosen), launch).setup().get();
        // Runs whatever the screen posted to the main looper during setup, so the title and rows
        // reflect it.
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("screen: " + screen.getTitle());
        // Assumes the chosen screen has R.id.recycler backed by an AudioListAdapter; otherwise a
        // cast fails.
        AudioListAdapter rows = (AudioListAdapter) ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter();
        for (int i = 0; i < rows.getItemCount(); i++)
            System.out.println("  " + rows.getItem(i).title + " - " + rows.getItem(i).description);
    }
}
