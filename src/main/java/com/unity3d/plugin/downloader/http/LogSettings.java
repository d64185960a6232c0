/*
 * Pairs a log tag with a priority level, and both the loggable check and the write use that same
 * pair.
 */
package com.unity3d.plugin.downloader.http;

import android.util.Log;

final class LogSettings
{
    String tag;
    int level;

    boolean isLoggable()
    {
        return Log.isLoggable(this.tag, this.level);
    }

    void println(String message)
    {
        Log.println(this.level, this.tag, message);
    }
}
