// Stand-in for the Alibaba NLS SDK's SpeechSynthesizer: start() speaks the (SSML) text with espeak-ng's Mandarin voice
// (a variant of it per speaker name)
// on a worker thread, at the requested speech rate, pitch and volume, turns the WAV into the requested format at the
// requested sample rate with the mobile-ffmpeg stand-in (mp3 by default), and hands the bytes to onBinaryReceived,
// then onSynthesisCompleted (or onTaskFailed) and onChannelClosed. The token and app key are not checked.
package com.alibaba.idst.util;

import com.arthenica.mobileffmpeg.FFmpeg;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

public class SpeechSynthesizer {
    private static final int CHUNK = 3200;
    private static final String[] VARIANTS = {"f1", "f2", "f3", "f4", "f5", "m1", "m2", "m3", "m4", "m5", "m6", "m7"};

    private final SpeechSynthesizerCallback callback;
    private String text;
    private String format = "pcm";
    private String sampleRate = "16000";
    private String voice;
    private int speechRate;
    private int pitchRate;
    private int volume = 50;
    private volatile Process espeak;
    private volatile boolean stopped;

    SpeechSynthesizer(SpeechSynthesizerCallback callback) {
        this.callback = callback;
    }

    public void setToken(String token) {
    }

    public void setAppkey(String appkey) {
    }

    public void setText(String text) {
        this.text = text;
    }

    public void setFormat(String format) {
        this.format = format;
    }

    public void setSampleRate(String sampleRate) {
        this.sampleRate = sampleRate;
    }

    public void setVoice(String voice) {
        this.voice = voice;
    }

    public void setMethod(int method) {
    }

    /** -500 (half speed) .. 500 (double speed). */
    public void setSpeechRate(int speechRate) {
        this.speechRate = speechRate;
    }

    /** -500 .. 500 around the voice's own pitch. */
    public void setPitchRate(int pitchRate) {
        this.pitchRate = pitchRate;
    }

    public void setEnableSubtitle(boolean enable) {
    }

    /** 0 .. 100. */
    public void setVolume(int volume) {
        this.volume = volume;
    }

    /** 0 when the synthesis has begun; negative (and no callback) when there is no text. */
    public int start() {
        if (text == null || text.trim().isEmpty()) {
            return -1;
        }
        stopped = false;
        Thread worker = new Thread(new Runnable() {
            @Override
            public void run() {
                synthesize();
            }
        }, "nls-synthesizer");
        worker.setDaemon(true);
        worker.start();
        return 0;
    }

    public int stop() {
        stopped = true;
        Process process = espeak;
        if (process != null) process.destroy();
        return 0;
    }

    private void synthesize() {
        File wav = null;
        File out = null;
        try {
            callback.onSynthesisStarted("", 0);
            wav = File.createTempFile("nls", ".wav");
            double factor = speechRate >= 0 ? 1 + speechRate / 500.0 : 1 + speechRate / 1000.0;
            int wordsPerMinute = (int) Math.round(175 * factor);
            int pitch = Math.max(0, Math.min(99, 50 + pitchRate / 10));
            int amplitude = Math.max(0, Math.min(200, volume * 2));
            espeak = new ProcessBuilder(Arrays.asList("espeak-ng", "-m", "-v", "cmn" + variant(voice), "-s", String.valueOf(wordsPerMinute),
                    "-p", String.valueOf(pitch), "-a", String.valueOf(amplitude), "-w", wav.getPath(), text))
                    .redirectErrorStream(true).start();
            drain(espeak.getInputStream());
            int rc = espeak.waitFor();
            espeak = null;
            if (stopped) {
                callback.onTaskFailed("stopped", -1);
                return;
            }
            if (rc != 0) {
                callback.onTaskFailed("espeak-ng failed: " + rc, rc);
                return;
            }
            if ("wav".equalsIgnoreCase(format)) {
                out = wav;
            } else {
                boolean mp3 = !"pcm".equalsIgnoreCase(format);
                out = File.createTempFile("nls", mp3 ? ".mp3" : ".pcm");
                int ffrc = mp3
                        ? FFmpeg.execute(new String[]{"-y", "-i", wav.getPath(), "-ar", sampleRate, "-ac", "1", "-codec:a", "libmp3lame", out.getPath()})
                        : FFmpeg.execute(new String[]{"-y", "-i", wav.getPath(), "-ar", sampleRate, "-ac", "1", "-f", "s16le", out.getPath()});
                if (stopped) {
                    callback.onTaskFailed("stopped", -1);
                    return;
                }
                if (ffrc != FFmpeg.RETURN_CODE_SUCCESS) {
                    callback.onTaskFailed("ffmpeg failed: " + ffrc, ffrc);
                    return;
                }
            }
            try (InputStream in = new FileInputStream(out)) {
                byte[] buffer = new byte[CHUNK];
                int n;
                while ((n = in.read(buffer)) > 0) {
                    callback.onBinaryReceived(Arrays.copyOf(buffer, n), 0);
                }
            }
            callback.onSynthesisCompleted("", 0);
        } catch (IOException | InterruptedException e) {
            callback.onTaskFailed(String.valueOf(e.getMessage()), -1);
        } finally {
            if (wav != null) wav.delete();
            if (out != null) out.delete();
            callback.onChannelClosed("", 0);
        }
    }

    /** Each speaker gets one of espeak-ng's voice variants (the same one every time), so speakers sound apart. */
    private static String variant(String voice) {
        if (voice == null || voice.isEmpty()) return "";
        return "+" + VARIANTS[Math.floorMod(voice.hashCode(), VARIANTS.length)];
    }

    private static void drain(InputStream in) throws IOException {
        byte[] buffer = new byte[1024];
        while (in.read(buffer) > 0) {
            // espeak-ng's messages are not needed
        }
    }
}
