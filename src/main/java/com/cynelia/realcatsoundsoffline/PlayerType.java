/*
 * Player kinds; STREAM is the only one.
 */
package com.cynelia.realcatsoundsoffline;

public enum PlayerType
{
    STREAM
}
