package com.cynelia.realcatsoundsoffline;

final class AudioActivity$16 implements InfoCallback {

    final AudioActivity      activity;
    final AudioItem    item;

        AudioActivity$16(AudioActivity audioActivity, AudioItem audioItem)
        {
            activity = audioActivity;
            item     = audioItem;
        }

        @Override
        public final void onResult(TrackInfo trackinfo)
        {
            // Dialog 3 is removed before dialog 2 is shown with the collected details.
            activity.removeDialog(3);
            AudioActivity.access$4600(activity);
            activity.infoTitle = item.title;
            if (trackinfo != null)
            {
                activity.infoArtist = trackinfo.artist;
                activity.infoAlbum = trackinfo.album;
                activity.infoYear = trackinfo.year;
            } else
            {
                // With no track info these fields become empty, so values from an earlier item are
                // not shown.
                activity.infoArtist = "";
                activity.infoAlbum = "";
                activity.infoYear = "";
            }
            activity.infoComment = "";
            activity.infoDescription = item.description;
            AudioActivity.access$4400(activity);
            // Set before showDialog(2) so the dialog sees the info as loaded.
            activity.infoLoaded = true;
            AudioActivity.access$4800(activity);
            activity.showDialog(2);
        }
    }
