// Stand-in for mobile-ffmpeg's LogCallback: receives every line ffmpeg writes.
package com.arthenica.mobileffmpeg;

public interface LogCallback {
    void apply(LogMessage message);
}
