package apprunner;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.provider.MediaStore;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import org.robolectric.RuntimeEnvironment;

/**
 * The device's album: pictures and videos made with Debian's ffmpeg (a test pattern), put into the MediaStore with the
 * size, length and picture size the device's media scanner records (read through MediaMetadataRetriever).
 */
public final class Album {
    private Album() { }

    /** A w x h picture under the name (PNG, or JPEG for a .jpg name). */
    public static File picture(String name, int w, int h) throws Exception {
        File made = ffmpeg(name, "-f", "lavfi", "-i", "testsrc=size=" + w + "x" + h, "-frames:v", "1");
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.WIDTH, w);
        values.put(MediaStore.MediaColumns.HEIGHT, h);
        return add(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, name, name.endsWith(".jpg") ? "image/jpeg" : "image/png", made, values);
    }

    /** A 320x240 H.264 video of the given seconds under the name. */
    public static File video(String name, int seconds) throws Exception {
        File made = ffmpeg(name, "-f", "lavfi", "-i", "testsrc=size=320x240:rate=10:duration=" + seconds, "-pix_fmt", "yuv420p");
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        retriever.setDataSource(made.getPath());
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.WIDTH, Integer.parseInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH)));
        values.put(MediaStore.MediaColumns.HEIGHT, Integer.parseInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT)));
        values.put(MediaStore.Video.VideoColumns.DURATION, Long.parseLong(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)));
        retriever.release();
        return add(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, name, "video/mp4", made, values);
    }

    /** A new entry of the MediaStore's table, its file the one made; the file where the MediaStore keeps it. */
    private static File add(Uri table, String name, String mimeType, File made, ContentValues values) throws Exception {
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
        values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType);
        values.put(MediaStore.MediaColumns.SIZE, made.length());
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        try (Cursor c = resolver.query(resolver.insert(table, values), new String[]{MediaStore.MediaColumns.DATA}, null, null, null)) {
            c.moveToFirst();
            File file = new File(c.getString(0));
            file.getParentFile().mkdirs();
            Files.move(made.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
            return file;
        }
    }

    private static File ffmpeg(String name, String... args) throws Exception {
        File out = new File(Files.createTempDirectory("album").toFile(), name);
        String[] command = new String[args.length + 5];
        System.arraycopy(new String[]{"ffmpeg", "-y", "-v", "error"}, 0, command, 0, 4);
        System.arraycopy(args, 0, command, 4, args.length);
        command[command.length - 1] = out.getPath();
        Process p = new ProcessBuilder(command).redirectErrorStream(true).start();
        String said = new String(p.getInputStream().readAllBytes());
        if (p.waitFor() != 0) throw new IllegalStateException(String.join(" ", command) + ": " + said);
        return out;
    }
}
