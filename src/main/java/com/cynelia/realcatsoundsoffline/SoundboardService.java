package com.cynelia.realcatsoundsoffline;

/** The AudioService that the screens bind; it answers the soundboard actions. */
public class SoundboardService extends AudioService
{
    @Override
    protected String getActionPrefix()
    {
        return "com.cynelia.realcatsoundsoffline.soundboard.action.";
    }
}
