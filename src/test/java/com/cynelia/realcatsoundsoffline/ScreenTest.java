package com.cynelia.realcatsoundsoffline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

/** The jobs that every soundboard screen does, driven as a user drives them; a subclass names the screen. */
public abstract class ScreenTest
{
    final ServiceRunner runner = new ServiceRunner();
    SoundboardService audioService;
    AudioCacheService cacheService;
    ActivityController<? extends AndromoActivity> controller;
    AndromoActivity activity;

    abstract Class<? extends AndromoActivity> screen();

    abstract String number();

    @Before
    public void bindServices()
    {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        audioService = runner.bind(SoundboardService.class, "com.cynelia.realcatsoundsoffline.soundboard.action.START");
        cacheService = runner.bind(AudioCacheService.class, null);
    }

    @After
    public void tearDown()
    {
        if (controller != null)
            controller.pause().stop().destroy();
        runner.destroyAll();
    }

    void open()
    {
        controller = Robolectric.buildActivity(screen()).setup();
        activity = controller.get();
        idle();
    }

    void idle()
    {
        shadowOf(Looper.getMainLooper()).idle();
        runner.runStarted();
        shadowOf(Looper.getMainLooper()).idle();
    }

    String[] array(String kind)
    {
        return activity.getResources().getStringArray(activity.getResources().getIdentifier(
                "Audio" + number() + "_track_" + kind, "array", activity.getPackageName()));
    }

    View row(int position)
    {
        RecyclerView recycler = (RecyclerView) activity.findViewById(R.id.recycler);
        recycler.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        recycler.layout(0, 0, 480, 800);
        return recycler.findViewHolderForAdapterPosition(position).itemView;
    }

    void click(int id)
    {
        activity.findViewById(id).performClick();
        idle();
    }

    /** The row's context menu as the window builds it for a long press. */
    Menu contextMenu(int position)
    {
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        row(position).createContextMenu(menu);
        return menu;
    }

    List<Integer> groups(Menu menu)
    {
        List<Integer> groups = new ArrayList<>();
        for (int i = 0; i < menu.size(); i++)
            groups.add(menu.getItem(i).getGroupId());
        return groups;
    }

    void select(Menu menu, int group)
    {
        for (int i = 0; i < menu.size(); i++)
            if (menu.getItem(i).getGroupId() == group)
            {
                activity.onContextItemSelected(menu.getItem(i));
                idle();
                return;
            }
        throw new AssertionError("no entry of group " + group);
    }

    @Test
    public void theScreenShowsItsTitleAndSounds()
    {
        open();

        assertEquals(activity.getString(activity.getResources().getIdentifier(
                "Audio" + number() + "_activity_title", "string", activity.getPackageName())), activity.getTitle().toString());
        String[] titles = array("titles");
        assertEquals(3, ((RecyclerView) activity.findViewById(R.id.recycler)).getAdapter().getItemCount());
        for (int i = 0; i < 3; i++)
            assertEquals(titles[i], ((TextView) row(i).findViewById(R.id.row_title)).getText().toString());
    }

    @Test
    public void aTappedRowPlaysAndTheButtonsActOnIt()
    {
        open();
        row(1).performClick();
        idle();
        assertTrue(audioService.isPlaying());
        assertEquals(array("titles")[1], audioService.getCurrentItem().title);

        click(R.id.pause);
        assertTrue(audioService.isPaused());
        click(R.id.play);
        assertTrue(audioService.isPlaying());
        click(R.id.next);
        assertEquals(array("titles")[2], audioService.getCurrentItem().title);
        click(R.id.prev);
        assertEquals(array("titles")[1], audioService.getCurrentItem().title);
        assertTrue(audioService.isPlaying());
        click(R.id.stop);
        assertTrue(audioService.isStopped());
    }

    private MenuItem checkedRepeatItem()
    {
        Menu menu = new ContextMenuBuilder(activity);
        activity.onCreateOptionsMenu(menu);
        activity.onPrepareOptionsMenu(menu);
        Menu repeat = menu.findItem(R.id.repeat_mode).getSubMenu();
        for (int i = 0; i < repeat.size(); i++)
            if (repeat.getItem(i).isChecked())
                return repeat.getItem(i);
        return null;
    }

    @Test
    public void theRepeatButtonCyclesAndTheMenuChecksTheMode()
    {
        open();
        assertEquals(R.id.repeat_mode_off, checkedRepeatItem().getItemId());
        click(R.id.indicator_repeat);
        assertEquals(activity.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
        assertEquals(R.id.repeat_mode_single, checkedRepeatItem().getItemId());
        click(R.id.indicator_repeat);
        assertEquals(activity.getString(R.string.repeating_all_songs), ShadowToast.getTextOfLatestToast());
        assertEquals(R.id.repeat_mode_all, checkedRepeatItem().getItemId());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, audioService.getRepeatMode());
        click(R.id.indicator_repeat);
        assertEquals(activity.getString(R.string.repeat_is_off), ShadowToast.getTextOfLatestToast());
        assertEquals(R.id.repeat_mode_off, checkedRepeatItem().getItemId());
    }

    @Test
    public void aRowsContextMenuOffersItsEntriesAndActsOnThePlayingRow()
    {
        open();
        List<Integer> groups = groups(contextMenu(0));
        for (int group : new int[] {6, 14, 1, 2, 3, 4})
            assertTrue("group " + group, groups.contains(group));
        assertEquals(6, groups.size());

        row(0).performClick();
        idle();
        Menu playing = contextMenu(0);
        assertTrue(groups(playing).contains(17));
        select(playing, 16);
        assertTrue(audioService.isPaused());
        select(contextMenu(0), 17);
        assertTrue(audioService.isStopped());
    }
}
