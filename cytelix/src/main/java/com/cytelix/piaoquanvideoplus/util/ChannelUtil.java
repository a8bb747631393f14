/*
 * Looks up the APK's distribution channel from a walle channel, from the analytics SDK, or from a
 * META-INF entry whose name carries the channel, with "office" as the fallback.
 * isToVideoCreateChannel uses the walle value to pick out "store" channels in fixed numeric
 * ranges.
 */
package com.cytelix.piaoquanvideoplus.util;

import android.content.Context;

import com.meituan.android.walle.WalleChannelReader;
import com.umeng.analytics.AnalyticsConfig;

import java.io.IOException;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * 获取渠道号
 */
public class ChannelUtil {
    /**
     * 默认值
     */
    public static final String DEFAULT_CHANNEL = "office";
    /**
     * Holds the last result of getChannel; it is overwritten on every call rather than reused.
     */
    private static String channel = null;
    /**
     * 标明渠道号是否带有首次标签
     */
    public static boolean isFirstChannel = false;
    /**
     * 首次渠道标签后缀
     */
    public static final String CHANNEL_FIRST_TAG = "_first";

    /**
     * 从walle zip comment获取渠道号
     */
    public static String getWalleChannel(Context context) {
        // "defaultChannel" is what the walle reader returns when the APK carries no channel
        // information.
        return WalleChannelReader.getChannel(context, "defaultChannel");
    }

    /**
     * 检查用户是否为制作视频埋点渠道
     *
     * @return true：制作视频埋点渠道；false：不是
     */
    public static Boolean isToVideoCreateChannel(Context context) {
        try {
            String storeTag = "store";
            String channel = ChannelUtil.getWalleChannel(context);
            // "store12" parses to 12 and qualifies, since 3–8 and 10–30 qualify while "store9" or
            // "store31" do not; a non-numeric suffix throws, is caught and gives false.
            if (channel.startsWith(storeTag)) {
                int channelValue = Integer.parseInt(channel.replace(storeTag, ""));
                if ((channelValue >= 3 && channelValue <= 8) || (channelValue >= 10 && channelValue <= 30)) {
                    return true;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * 从APK中读取渠道号
     */
    public static String getChannel(Context context) {
        // The analytics value wins whenever it is non-null, even if empty, and the APK scan is
        // skipped.
        channel = AnalyticsConfig.getChannel(context);
        if (channel != null) {
            return channel;
        }

        // The installed APK is opened as a ZIP file to search its entry names for the channel
        // marker.
        String sourceDir = context.getApplicationInfo().sourceDir;
        String key = "META-INF/channel_";
        ZipFile zipfile = null;
        try {
            zipfile = new ZipFile(sourceDir);
            Enumeration<?> entries = zipfile.entries();
            while (entries.hasMoreElements()) {
                ZipEntry entry = ((ZipEntry) entries.nextElement());
                String entryName = entry.getName();
                // The first entry whose name contains the key is used; e.g.
                // "META-INF/channel_abc_first" gives "abc" and sets isFirstChannel.
                if (entryName.contains(key)) {
                    channel = entryName.replace(key, "");
                    if (channel.endsWith(CHANNEL_FIRST_TAG)) {
                        // replace removes every "_first" in the name, not only the trailing one.
                        channel = channel.replace(CHANNEL_FIRST_TAG, "");
                        isFirstChannel = true;
                    }
                    break;
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (zipfile != null) {
                try {
                    zipfile.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        // No matching entry, or an empty name after stripping, falls back to DEFAULT_CHANNEL.
        if (channel == null || channel.length() <= 0) {
            channel = DEFAULT_CHANNEL;
        }
        return channel;
    }
}
