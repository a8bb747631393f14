package apprunner;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

/**
 * The device's MediaMetadataRetriever: a file's length, picture size and rotation as Debian's ffprobe reads them, and its
 * frames as ffmpeg decodes them (what a test gave Robolectric's retriever for the file comes first).
 */
@Implements(MediaMetadataRetriever.class)
public class ProbedRetriever extends ShadowMediaMetadataRetriever {
    private String path;
    private Map<Integer, String> probed;

    @Implementation
    @Override
    protected void setDataSource(String path) {
        this.path = path;
        probed = null;
        super.setDataSource(path);
    }

    @Implementation
    @Override
    protected String extractMetadata(int keyCode) {
        String given = super.extractMetadata(keyCode);
        if (given != null || path == null) return given;
        if (probed == null) probed = probe(path);
        return probed.get(keyCode);
    }

    @Implementation
    @Override
    protected Bitmap getFrameAtTime(long timeUs, int option) {
        Bitmap given = super.getFrameAtTime(timeUs, option);
        if (given != null || path == null) return given;
        byte[] png = run("ffmpeg", "-v", "error", "-ss", String.valueOf(Math.max(timeUs, 0) / 1e6), "-i", path, "-frames:v", "1",
                "-f", "image2pipe", "-c:v", "png", "-");
        return png.length == 0 ? null : BitmapFactory.decodeByteArray(png, 0, png.length);
    }

    @Implementation
    @Override
    protected Bitmap getFrameAtTime() {
        return getFrameAtTime(-1, MediaMetadataRetriever.OPTION_CLOSEST_SYNC);
    }

    /** A media file's (or address's) length in ms as ffprobe reads it, 0 if it reads none. */
    static int duration(String path) {
        String ms = probe(path).get(MediaMetadataRetriever.METADATA_KEY_DURATION);
        return ms == null ? 0 : Integer.parseInt(ms);
    }

    private static Map<Integer, String> probe(String path) {
        Map<Integer, String> found = new HashMap<>();
        String out = new String(run("ffprobe", "-v", "error", "-select_streams", "v:0", "-show_entries",
                "stream=width,height:stream_tags=rotate:format=duration", "-of", "default=nw=1", path));
        for (String line : out.split("\n")) {
            String[] kv = line.trim().split("=", 2);
            if (kv.length < 2 || kv[1].equals("N/A")) continue;
            switch (kv[0]) {
                case "width":
                    found.put(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, kv[1]);
                    found.putIfAbsent(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION, "0");
                    break;
                case "height": found.put(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, kv[1]); break;
                case "TAG:rotate": found.put(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION, kv[1]); break;
                case "duration":
                    found.put(MediaMetadataRetriever.METADATA_KEY_DURATION, String.valueOf((long) (Double.parseDouble(kv[1]) * 1000)));
                    break;
                default:
            }
        }
        return found;
    }

    private static byte[] run(String... command) {
        try {
            // read to its end, not waited for: the device's retriever is not stopped by an interrupt of its thread (the
            // app's voice workers are interrupted when a newer voicing of the part starts)
            Process p = new ProcessBuilder(command).redirectError(ProcessBuilder.Redirect.DISCARD).start();
            try (InputStream in = p.getInputStream()) { return in.readAllBytes(); }
        } catch (Exception e) {
            return new byte[0];
        }
    }
}
