// Stand-in for mobile-ffmpeg's StatisticsCallback: receives the progress of an encoding.
package com.arthenica.mobileffmpeg;

public interface StatisticsCallback {
    void apply(Statistics statistics);
}
