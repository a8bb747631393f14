/*
 * Holds the arguments of one ffmpeg command as strings; each append adds one argument and returns
 * this list, so calls chain.
 */
package com.cytelix.piaoquanvideoplus.bean;

import java.util.ArrayList;

/** The arguments of one ffmpeg command, built fluently. */
public class AVCmdList extends ArrayList<String> {

    public AVCmdList append(String arg) {
        add(arg);
        return this;
    }

    public AVCmdList append(int arg) {
        add(String.valueOf(arg));
        return this;
    }

    /**
     * A float such as 2f becomes "2.0".
     */
    public AVCmdList append(float arg) {
        add(String.valueOf(arg));
        return this;
    }
}
