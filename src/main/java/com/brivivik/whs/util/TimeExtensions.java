/*
 * Formats signed durations as mm:ss or h:mm:ss clock strings, given either milliseconds or whole
 * seconds.
 */
package com.brivivik.whs.util;

import java.util.Date;

public class TimeExtensions
{
    public static String getTime(long milliseconds)
    {
        boolean negative = false;
        if (milliseconds < 0)
        {
            negative = true;
            milliseconds *= -1;
        }
        // Leftover milliseconds are dropped, so 59,999 ms prints 00:59.
        int totalSeconds = (int)(milliseconds / 1000);
        int seconds = totalSeconds % 60;
        int totalMinutes = totalSeconds / 60;
        int hours =  totalMinutes / 60;
        int minutes = totalMinutes % 60;

        // Hours appear only when nonzero and are not zero-padded: 3,725,000 ms is 3725 s, giving
        // 1:02:05, while -65,000 ms gives -01:05.
        return hours==0 ?
                String.format("%s%02d:%02d", (!negative)? "" : "-", minutes, seconds) :
                String.format("%s%d:%02d:%02d", (!negative)? "" : "-",hours,minutes, seconds);
    }

    public static String getTimeSeconds(long seconds)
    {
        boolean negative = false;
        if (seconds < 0)
        {
            negative = true;
            seconds *= -1;
        }
        // Same arithmetic as getTime without the division by 1000, so 90 s gives 01:30.
        int totalSeconds = (int)(seconds);
        int remainSeconds = totalSeconds % 60;
        int totalMinutes = totalSeconds / 60;
        int hours =  totalMinutes / 60;
        int minutes = totalMinutes % 60;

        return hours==0 ?
                String.format("%s%02d:%02d", (!negative)? "" : "-", minutes, remainSeconds) :
                String.format("%s%d:%02d:%02d", (!negative)? "" : "-",hours,minutes, remainSeconds);
    }

    public static Date getTimeDate(long milliseconds)
    {
        return null;
    }
}
