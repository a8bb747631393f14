/*
 * Scales 16-bit little-endian PCM samples by a volume factor, capping the factor so the buffer's
 * loudest sample cannot clip. The byte overload turns the bytes into shorts, scales them in place
 * and returns a new byte array.
 */
package com.cytelix.piaoquanvideoplus.util;

import android.util.Log;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

public class AudioUtils {
    final static short MAXD = 32767;
    final static short MIND = -32768;


    public static byte[] adjustmentVolume(byte[] audio, int audioSize, float volume) {
        short[] shorts = bytesToShorts(audio);
        // audioSize is a byte count, halved to a sample count; e.g. 4096 bytes give 2048 samples.
        adjustmentVolume(shorts, audioSize / 2, volume);
        return shortsToBytes(shorts);
    }

    public static int adjustmentVolume(short[] audio, int audioSize, float volume) {
        long beginTime = System.currentTimeMillis();
        short max = 0, min = 0;
        // Finds the largest and smallest sample among the first audioSize entries.
        for (int i = 0; i < audioSize; i++) {
            short temp = audio[i];
            if (max <= temp)
                max = temp;
            if (min >= temp)
                min = temp;
        }
        // Headroom factors use integer division: a peak of 16000 gives 32767/16000 = 2 and a
        // trough of -8000 gives -32768/-8000 = 4, so the smaller one, 2, caps a requested volume
        // of 3 to 2; a silent buffer keeps both at 1.
        short vl = 1, vi = 1;
        if (max != 0)
            vl = (short) (MAXD / max);
        if (min != 0)
            vi = (short) (MIND / min);
        float volSet = (vl <= vi) ? vl : vi;
        if (volume > volSet)
            volume = volSet;
        if (volume < 0)
            volume = 0;
        LogUtils.INSTANCE.d(LogUtils.INSTANCE.getTAG(), "volume:" + volume);
        if (volume == 1f) {
            return audioSize;
        }

        // Zero volume clears the whole array, not only the first audioSize samples.
        if (0f == volume) {
            Arrays.fill(audio, (short) 0);
            return audioSize;
        }

        long r;
        for (int i = 0; i < audioSize; i++) {
            // Each product is clamped to the 16-bit range before it is narrowed back to short.
            r = (long) (audio[i] * volume);
            if (r < MIND)
                r = MIND;
            else if (r > MAXD)
                r = MAXD;
            audio[i] = (short) (r & 0xFFFF);
        }
        Log.e("adjustmentVolume", "costTime = " + (System.currentTimeMillis() - beginTime));
        return audioSize;
    }

    public static short[] bytesToShorts(byte[] bytes) {

        if (bytes == null) {
            return null;
        }
        // The length is halved, so an odd trailing byte is dropped; null input gives null.
        short[] shorts = new short[bytes.length / 2];
        ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(shorts);

        return shorts;

    }

    public static byte[] shortsToBytes(short[] shorts) {

        if (shorts == null) {
            return null;
        }
        byte[] bytes = new byte[shorts.length * 2];
        ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().put(shorts);
        return bytes;
    }
}
