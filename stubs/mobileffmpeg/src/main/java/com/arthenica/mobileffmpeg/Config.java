// Stand-in for mobile-ffmpeg's Config: the one log callback and statistics callback that every execution reports to.
package com.arthenica.mobileffmpeg;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Config {
    private static final Pattern TIME = Pattern.compile("time=(\\d+):(\\d+):(\\d+(?:\\.\\d+)?)");

    private static volatile LogCallback logCallback;
    private static volatile StatisticsCallback statisticsCallback;

    public static void enableLogCallback(LogCallback callback) {
        logCallback = callback;
    }

    public static void enableStatisticsCallback(StatisticsCallback callback) {
        statisticsCallback = callback;
    }

    /** Hands one line to the log callback, and its "time=" progress (if any) to the statistics callback. */
    static void log(Level level, String text) {
        LogCallback log = logCallback;
        if (log != null) {
            log.apply(new LogMessage(level, text));
        }
        StatisticsCallback statistics = statisticsCallback;
        Matcher m = TIME.matcher(text);
        if (statistics != null && m.find()) {
            double seconds = Integer.parseInt(m.group(1)) * 3600 + Integer.parseInt(m.group(2)) * 60 + Double.parseDouble(m.group(3));
            statistics.apply(new Statistics((int) Math.round(seconds * 1000)));
        }
    }
}
