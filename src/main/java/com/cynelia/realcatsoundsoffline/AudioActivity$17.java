package com.cynelia.realcatsoundsoffline;

/**
 * Runs when no track info is available. It fills the same fields with the item's own title and
 * description and empty values for the rest.
 */
final class AudioActivity$17 implements Runnable {

    final AudioActivity          activity;
    final AudioItem    item;

    AudioActivity$17(AudioActivity audioActivity, AudioItem audioItem)
        {
            activity = audioActivity;
            item     = audioItem;
        }

        @Override
        public final void run()
        {
            activity.removeDialog(3);
            AudioActivity.access$4600(activity);
            AudioActivity.access$4800(activity);
            activity.infoTitle = item.title;
            activity.infoArtist = "";
            activity.infoAlbum = "";
            activity.infoYear = "";
            activity.infoComment = "";
            activity.infoDescription = item.description;
            AudioActivity.access$4400(activity);
            activity.infoLoaded = true;
            // Shown with infoLoaded already true, just as after a successful lookup.
            activity.showDialog(2);
        }
    }
