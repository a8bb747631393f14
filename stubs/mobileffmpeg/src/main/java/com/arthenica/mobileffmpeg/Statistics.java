// Stand-in for mobile-ffmpeg's Statistics: how far an encoding has got (time in ms of the output written so far).
package com.arthenica.mobileffmpeg;

public class Statistics {
    private final int time;

    public Statistics(int time) {
        this.time = time;
    }

    public int getTime() {
        return time;
    }
}
