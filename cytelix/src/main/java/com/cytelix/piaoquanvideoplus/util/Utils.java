/*
 * Static helpers that keep no data between calls, apart from the notification channel the system
 * stores. Text goes through String.format or SimpleDateFormat with a fixed Locale, so digits and
 * separators don't follow the device language. The RecyclerView helpers answer only for managers
 * they recognise and give RecyclerView.NO_POSITION for the rest instead of throwing.
 * showNotification creates its channel before posting, so callers need no setup step.
 */
package com.cytelix.piaoquanvideoplus.util;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Build;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.core.app.NotificationCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.cytelix.piaoquanvideoplus.R;
import com.cytelix.piaoquanvideoplus.bean.VideoBean;
import com.cytelix.piaoquanvideoplus.database.model.VideoCacheModel;

import java.util.List;
import java.util.Locale;
import java.util.UUID;

/** Small helpers of the screens: counts, lists, text style, screen-on and notifications. */
public class Utils {
    /**
     * One channel id for every notification posted here, so all of them share one user-facing
     * channel and its settings.
     */
    private static final String CHANNEL_ID = "piaoquan_default";

    public static void keepScreenOn(Activity activity, boolean keepOn) {
        if (keepOn) {
            // The flag holds only while this window is shown; clearing it brings back the normal
            // screen timeout.
            activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else {
            activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }

    public static String generateShareId() {
        // A random UUID without its four hyphens, so 32 hex characters; getGUID keeps them and
        // gives 36.
        return UUID.randomUUID().toString().replace("-", "");
    }

    public static String getGUID() {
        return UUID.randomUUID().toString();
    }

    public static PendingIntent createPendingIntent(Context context, Class<?> clazz) {
        Intent intent = new Intent(context, clazz);
        // Intents for different classes differ in component, so each class gets its own
        // PendingIntent despite the shared request code 0; FLAG_IMMUTABLE states mutability, which
        // Android 12 and later require.
        return PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    public static void showNotification(Context context, String title, String text, PendingIntent pendingIntent, int id) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= 26) {
            // Creating an existing channel again only updates its name and keeps its importance,
            // so this may run on every notification.
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, context.getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT));
        }
        // Auto-cancel removes the notification once it is tapped; the small icon is the app's own
        // icon.
        Notification notification = new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(context.getApplicationInfo().icon)
                .setContentTitle(title)
                .setContentText(text)
                .setContentIntent(pendingIntent)
                .setAutoCancel(true)
                .build();
        // Posting again with an id already shown replaces that notification instead of adding
        // another.
        manager.notify(id, notification);
    }

    /** Amount in fen as yuan, e.g. 1234 gives "12.34". */
    public static String formatMoneyDisplay(long amount) {
        // Double division keeps the fen as decimals; a negative amount such as -5 gives "-0.05".
        return String.format(Locale.CHINA, "%.2f", amount / 100.0);
    }

    /** Counts from ten thousand on in units of unit, e.g. 12345 with "万" gives "1.2万". */
    public static String formatCountFor(int count, String unit) {
        // The cast selects the long overload; without it this call would pick itself and recurse.
        return formatCountFor((long) count, unit);
    }

    /** A count as the screens show it, 万 from ten thousand on. */
    public static String formatCount(int count) {
        return formatCountFor(count, "万");
    }

    /** Puts text on the clipboard. */
    public static void copyText(android.content.Context context, String text) {
        // The label "text" only describes the clip; the content is the text argument.
        android.content.ClipboardManager clipboard = (android.content.ClipboardManager) context.getSystemService(android.content.Context.CLIPBOARD_SERVICE);
        clipboard.setPrimaryClip(android.content.ClipData.newPlainText("text", text));
    }

    public static String formatCountFor(long count, String unit) {
        // Counts under ten thousand, negatives included, are shown unchanged.
        if (count < 10000) {
            return String.valueOf(count);
        }
        // %.1f rounds rather than truncates, so 99960 gives "10.0万", not "9.9万".
        return String.format(Locale.CHINA, "%.1f", count / 10000.0) + unit;
    }

    /** Counts from a thousand on in thousands, e.g. 1234 gives "1.2k". */
    public static String formatCountWithK(int count) {
        // Same scheme as formatCountFor with a base of 1000: 999 stays "999", 1999 rounds to
        // "2.0k".
        if (count < 1000) {
            return String.valueOf(count);
        }
        return String.format(Locale.CHINA, "%.1fk", count / 1000.0);
    }

    /** A GIF's play time in ms (0 when it can't be read). */
    public static long getGifDuration(String path) {
        try {
            // decodeFile returns null for a file it cannot decode, which maps to 0 like any thrown
            // exception.
            android.graphics.Movie movie = android.graphics.Movie.decodeFile(path);
            return movie == null ? 0 : movie.duration();
        } catch (Exception e) {
            return 0;
        }
    }

    public static boolean isListEmpty(List<?> list) {
        // null counts as empty, so callers need no separate null check; listNotEmpty is its exact
        // negation.
        return list == null || list.isEmpty();
    }

    public static boolean listNotEmpty(List<?> list) {
        return list != null && !list.isEmpty();
    }

    public static void setTextViewBold(TextView textView, boolean bold) {
        // Replaces the whole typeface with the default family, so a custom font set earlier on the
        // view is dropped.
        textView.setTypeface(bold ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
    }

    /** The ids as the backend takes a list of them: "1,2,3". */
    public static String getVideoIds(List<VideoBean> videos) {
        StringBuilder builder = new StringBuilder();
        if (videos != null) {
            for (VideoBean video : videos) {
                // The comma goes before each id but the first, so there is no trailing comma; a
                // null or empty list gives an empty string.
                if (builder.length() > 0) builder.append(',');
                builder.append(video.getId());
            }
        }
        return builder.toString();
    }

    public static String getVideoIdsFromCache(List<VideoCacheModel> videos) {
        StringBuilder builder = new StringBuilder();
        // Expects a non-null list; an empty one gives an empty string.
        for (VideoCacheModel video : videos) {
            if (builder.length() > 0) builder.append(',');
            builder.append(video.getVideoId());
        }
        return builder.toString();
    }

    public static int findFirstVisibleItemPosition(RecyclerView.LayoutManager layoutManager) {
        // Covers LinearLayoutManager and its subclasses such as GridLayoutManager; any other
        // manager, or null, gives NO_POSITION (-1).
        return layoutManager instanceof LinearLayoutManager ? ((LinearLayoutManager) layoutManager).findFirstVisibleItemPosition() : RecyclerView.NO_POSITION;
    }

    public static int findLastVisibleItemPosition(RecyclerView.LayoutManager layoutManager) {
        return layoutManager instanceof LinearLayoutManager ? ((LinearLayoutManager) layoutManager).findLastVisibleItemPosition() : RecyclerView.NO_POSITION;
    }

    /** Now as "yyyy-MM-dd HH:mm:ss". */
    public static String getCurDate() {
        return getDateByTimestamp("yyyy-MM-dd HH:mm:ss", System.currentTimeMillis());
    }

    /** The ms timestamp in the given pattern, e.g. "MM月dd日 HH:mm". */
    public static String getDateByTimestamp(String pattern, long timestamp) {
        // A new formatter on each call, so no SimpleDateFormat is shared between threads; the
        // device's default time zone applies.
        return new java.text.SimpleDateFormat(pattern, Locale.CHINA).format(new java.util.Date(timestamp));
    }

    /** Whether a service of this class runs in this app now. */
    public static boolean isServiceRunning(Context context, String className) {
        android.app.ActivityManager manager = (android.app.ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // Since Android 8 this list holds only the caller's own services; className must be the
        // fully qualified name, matched exactly.
        for (android.app.ActivityManager.RunningServiceInfo info : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (info.service.getClassName().equals(className)) return true;
        }
        return false;
    }

    /** A 0..100 volume as a gain within min..max, e.g. 80 gives 0.8 for 0..1. */
    public static float range(int volume, float min, float max) {
        // The volume is scaled before clamping, so min and max bound the gain: with 0..1, 150
        // gives 1.0 and -10 gives 0.0.
        return Math.max(min, Math.min(max, volume / 100f));
    }

    /** A ms time as ffmpeg takes it: "HH:mm:ss.SSS". */
    public static String toDataFormat(long ms) {
        // Example: 3723004 ms is 1 h, 2 min, 3 s and 4 ms, so "01:02:03.004"; hours don't wrap, so
        // 100 h or more prints three digits.
        return String.format(Locale.US, "%02d:%02d:%02d.%03d", ms / 3600000, ms / 60000 % 60, ms / 1000 % 60, ms % 1000);
    }

    /** Seconds as "mm:ss", e.g. 75 gives "01:15". */
    public static String formatSeconds(long seconds) {
        // Minutes don't wrap into hours: 3600 seconds gives "60:00".
        return String.format(Locale.US, "%02d:%02d", seconds / 60, seconds % 60);
    }

    public static int findFirstCompletelyVisibleItemPosition(RecyclerView.LayoutManager layoutManager) {
        if (layoutManager instanceof androidx.recyclerview.widget.StaggeredGridLayoutManager) {
            // null lets the manager allocate one entry per span; the entry of the first span is
            // returned, and the last span's in the method below.
            int[] first = ((androidx.recyclerview.widget.StaggeredGridLayoutManager) layoutManager).findFirstCompletelyVisibleItemPositions(null);
            return first.length == 0 ? RecyclerView.NO_POSITION : first[0];
        }
        return layoutManager instanceof LinearLayoutManager ? ((LinearLayoutManager) layoutManager).findFirstCompletelyVisibleItemPosition() : RecyclerView.NO_POSITION;
    }

    public static int findLastCompletelyVisibleItemPosition(RecyclerView.LayoutManager layoutManager) {
        if (layoutManager instanceof androidx.recyclerview.widget.StaggeredGridLayoutManager) {
            int[] last = ((androidx.recyclerview.widget.StaggeredGridLayoutManager) layoutManager).findLastCompletelyVisibleItemPositions(null);
            return last.length == 0 ? RecyclerView.NO_POSITION : last[last.length - 1];
        }
        return layoutManager instanceof LinearLayoutManager ? ((LinearLayoutManager) layoutManager).findLastCompletelyVisibleItemPosition() : RecyclerView.NO_POSITION;
    }

    /** The text cut to maxLength characters, with "..." where it was cut. */
    public static String getEllipsizeText(String text, int maxLength) {
        // null passes through; the result may run to maxLength + 3 characters, e.g. "abcdef" with
        // 4 gives "abcd...".
        if (text == null || text.length() <= maxLength) return text;
        return text.substring(0, maxLength) + "...";
    }
}
