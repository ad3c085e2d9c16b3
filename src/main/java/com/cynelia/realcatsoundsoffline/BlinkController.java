package com.cynelia.realcatsoundsoffline;

/** Holds the runnable that blinks the time display; nothing starts it. */
public class BlinkController
{
    private final Runnable blink;

    public BlinkController(Runnable blink)
    {
        this.blink = blink;
    }
}
