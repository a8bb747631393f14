/*
 * Packs a string into a single-entry ZIP stream and Base64-encodes it, and reverses this by
 * decoding the Base64 and reading the first entry back as UTF-8 text.
 */
package com.cytelix.piaoquanvideoplus.util;

import android.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

public class Base64ZipUtils {

    private static final String CHARSET = "UTF-8";

    /**
     * 压缩
     */
    public static String compressData(String str) {
        // Null or empty input, and any IOException, return the input unchanged, so the result can
        // be either encoded or plain text.
        if (null == str || str.length() == 0) {
            return str;
        }
        ZipOutputStream zip = null;

        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            zip = new ZipOutputStream(out);
            // The entry is named "0"; decompressData does not check the name.
            ZipEntry entry = new ZipEntry("0");
            zip.putNextEntry(entry);
            zip.write(str.getBytes(Charset.forName(CHARSET)));
            zip.closeEntry();

            // base64编码
            return Base64.encodeToString(out.toByteArray(), Base64.DEFAULT);
        } catch (IOException err) {
            // ignore
        } finally {
            try {
                if (zip != null) {
                    zip.close();
                }
            } catch (IOException e){
                // ignore
            }
        }
        return str;
    }

    /**
     * 解压字符串
     */
    public static String decompressData(String zipString) {
        if (zipString == null) {
            return null;
        }

        ByteArrayOutputStream out = null;
        try {
            byte[] base64Decoded = Base64.decode(zipString, Base64.DEFAULT);
            out = new ByteArrayOutputStream();
            ByteArrayInputStream in = new ByteArrayInputStream(base64Decoded);
            ZipInputStream zin = new ZipInputStream(in);
            // Only the first entry is read, and reading ends at that entry's end.
            zin.getNextEntry();
            byte[] buff = new byte[1024];
            int readLen = -1;
            while (-1 != (readLen = zin.read(buff))) {
                out.write(buff, 0, readLen);
            }
            return out.toString(CHARSET);
        } catch (Exception e ) {
            return null;
        } finally {
            try {
                if (out != null) {
                    out.close();
                }
            } catch (Exception ex) {
                // ignore
            }
        }

    }


    public static void main(String[] args) {
    }

}
