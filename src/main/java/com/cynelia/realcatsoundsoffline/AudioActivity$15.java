package com.cynelia.realcatsoundsoffline;

/**
 * Bound to one item; lookup results and matching stream errors go back to the activity that
 * created it.
 */
final class AudioActivity$15 implements StreamInfoTask.ResultListener {
    final AudioActivity            activity;
    final AudioItem          item;

    AudioActivity$15(AudioActivity audioActivity, AudioItem audioItem)
    {
        activity = audioActivity;
        item = audioItem;
    }

    @Override
    public final void onResult(LookupResult result)
    {
        AudioActivity.access$2700(activity, item, result);
    }

    @Override
    public final void onStatus(String s, int i)
    {
        // Only codes -3 and -1 are kept as the stream error
        if (i == -3 || i == -1)
            activity.streamError = s;
    }
}
