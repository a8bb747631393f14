// Stand-in for mobile-ffmpeg's Level: the ffmpeg log level of a log line.
package com.arthenica.mobileffmpeg;

public enum Level {
    AV_LOG_QUIET, AV_LOG_PANIC, AV_LOG_FATAL, AV_LOG_ERROR, AV_LOG_WARNING, AV_LOG_INFO, AV_LOG_VERBOSE, AV_LOG_DEBUG, AV_LOG_TRACE;

    /** The level of ffmpeg's "[name]" line prefix (-loglevel level+...). */
    static Level fromPrefix(String name) {
        switch (name) {
            case "quiet": return AV_LOG_QUIET;
            case "panic": return AV_LOG_PANIC;
            case "fatal": return AV_LOG_FATAL;
            case "error": return AV_LOG_ERROR;
            case "warning": return AV_LOG_WARNING;
            case "verbose": return AV_LOG_VERBOSE;
            case "debug": return AV_LOG_DEBUG;
            case "trace": return AV_LOG_TRACE;
            default: return AV_LOG_INFO;
        }
    }
}
