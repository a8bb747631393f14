/*
 * Part of the backend stand-in: the server's own placeholder media (solid-colour PNGs made with ImageIO, a tiny MP4 or
 * a stored video's test pattern made with ffmpeg, and a WAV tone, all generated here) under /media/, and the Aliyun OSS
 * object calls of the OSS SDK's uploads (path style /oss/<key>: PUT object, initiate / upload part / complete
 * multipart, GET), storing the bytes in memory.
 */
package stubs.server;

import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;

import javax.imageio.ImageIO;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

final class Media {
    static final String BUCKET = "oss";
    private final BackendServer server;
    /** Stored OSS objects by key; multipart uploads in progress by upload id. */
    final Map<String, byte[]> objects = new HashMap<>();
    private final Map<String, TreeMap<Integer, byte[]>> uploads = new HashMap<>();
    /** The stored videos' files by name, made on their first GET. */
    private final Map<String, byte[]> videos = new ConcurrentHashMap<>();

    Media(BackendServer server) { this.server = server; }

    void serve(HttpExchange ex, String path) throws IOException {
        String[] parts = path.split("/"); // "", "media", kind, name
        String kind = parts.length > 2 ? parts[2] : "", name = parts[parts.length - 1];
        if (name.endsWith(".mp4")) BackendServer.send(ex, 200, "video/mp4", ex.getRequestMethod().equals("HEAD") ? mp4() : video(name));
        else if (name.endsWith(".wav")) BackendServer.send(ex, 200, "audio/wav", wav());
        else if (name.endsWith(".png")) BackendServer.send(ex, 200, "image/png", png(kind, name));
        else if (name.endsWith(".html")) BackendServer.send(ex, 200, "text/html;charset=UTF-8",
                ("<html><body><h3>" + name + "</h3></body></html>").getBytes(StandardCharsets.UTF_8));
        else BackendServer.send(ex, 404, "text/plain", new byte[0]);
    }

    /** One solid colour per name; the kind gives the shape (avatars square, covers 16:9, splash pictures tall). */
    static byte[] png(String kind, String name) throws IOException {
        int w = 64, h = 64;
        if (kind.equals("cover")) { w = 320; h = 180; } else if (kind.equals("splash")) { w = 180; h = 320; }
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(Color.getHSBColor((name.hashCode() & 0xff) / 255f, 0.55f, 0.85f));
        g.fillRect(0, 0, w, h);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return out.toByteArray();
    }

    /**
     * A stored video's file (vN.mp4): ffmpeg's test pattern for its length, at a quarter of its size, made once; any
     * other name (a project's video, a search channel's) gets the placeholder.
     */
    private byte[] video(String name) throws IOException {
        JsonObject v;
        synchronized (server.store) {
            v = server.store.videos.stream().filter(x -> name.equals("v" + x.get("id").getAsLong() + ".mp4")).findFirst().orElse(null);
        }
        if (v == null) return mp4();
        return videos.computeIfAbsent(name, n -> {
            try {
                File out = File.createTempFile("stand-in-", ".mp4");
                int w = v.get("width").getAsInt() / 8 * 2, h = v.get("height").getAsInt() / 8 * 2;
                Process p = new ProcessBuilder("ffmpeg", "-y", "-v", "error", "-f", "lavfi", "-i", "testsrc=size=" + w + "x" + h
                        + ":rate=5:duration=" + v.get("totalTime").getAsInt(), "-pix_fmt", "yuv420p", out.getPath()).redirectError(ProcessBuilder.Redirect.INHERIT).start();
                if (p.waitFor() != 0) throw new IOException("ffmpeg failed for " + n);
                byte[] bytes = Files.readAllBytes(out.toPath());
                out.delete();
                return bytes;
            } catch (IOException | InterruptedException e) {
                throw new IllegalStateException(e);
            }
        });
    }

    /** An MP4 with just its ftyp box and an empty mdat: a file the apps' stand-in player can take. */
    static byte[] mp4() {
        ByteBuffer b = ByteBuffer.allocate(32);
        b.putInt(24).put("ftyp".getBytes(StandardCharsets.US_ASCII)).put("isom".getBytes(StandardCharsets.US_ASCII)).putInt(512)
                .put("isommp41".getBytes(StandardCharsets.US_ASCII)).putInt(8).put("mdat".getBytes(StandardCharsets.US_ASCII));
        return b.array();
    }

    /** Four seconds of a 440 Hz tone, 8 kHz mono 16 bit PCM: music that lasts whole seconds and is heard. */
    static byte[] wav() {
        int data = 4 * 16000;
        ByteBuffer b = ByteBuffer.allocate(44 + data).order(ByteOrder.LITTLE_ENDIAN);
        b.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(36 + data).put("WAVEfmt ".getBytes(StandardCharsets.US_ASCII))
                .putInt(16).putShort((short) 1).putShort((short) 1).putInt(8000).putInt(16000).putShort((short) 2).putShort((short) 16)
                .put("data".getBytes(StandardCharsets.US_ASCII)).putInt(data);
        for (int i = 0; i < data / 2; i++) b.putShort((short) (8000 * Math.sin(2 * Math.PI * 440 * i / 8000)));
        return b.array();
    }

    void oss(HttpExchange ex, String method, String path, String query, byte[] body) throws IOException {
        String key = path.substring(("/" + BUCKET + "/").length());
        Map<String, String> q = new HashMap<>();
        BackendServer.parseForm(query, q);
        String uploadId = q.get("uploadId");
        ex.getResponseHeaders().set("x-oss-request-id", Long.toHexString(System.nanoTime()));
        synchronized (this) {
            if (method.equals("PUT")) {
                if (uploadId != null) {
                    TreeMap<Integer, byte[]> parts = uploads.get(uploadId);
                    if (parts == null) { error(ex, 404, "NoSuchUpload"); return; }
                    parts.put(Integer.parseInt(q.get("partNumber")), body);
                } else {
                    objects.put(key, body);
                }
                ex.getResponseHeaders().set("ETag", etag(body));
                BackendServer.send(ex, 200, "application/xml", new byte[0]);
            } else if (method.equals("POST") && q.containsKey("uploads")) {
                String id = Long.toHexString(System.nanoTime()) + uploads.size();
                uploads.put(id, new TreeMap<>());
                xml(ex, "<InitiateMultipartUploadResult><Bucket>" + BUCKET + "</Bucket><Key>" + key + "</Key><UploadId>" + id
                        + "</UploadId></InitiateMultipartUploadResult>");
            } else if (method.equals("POST") && uploadId != null) {
                TreeMap<Integer, byte[]> parts = uploads.remove(uploadId);
                if (parts == null) { error(ex, 404, "NoSuchUpload"); return; }
                ByteArrayOutputStream all = new ByteArrayOutputStream();
                for (byte[] p : parts.values()) all.write(p);
                objects.put(key, all.toByteArray());
                xml(ex, "<CompleteMultipartUploadResult><Location>" + server.url() + path + "</Location><Bucket>" + BUCKET
                        + "</Bucket><Key>" + key + "</Key><ETag>" + etag(all.toByteArray()) + "</ETag></CompleteMultipartUploadResult>");
            } else if (method.equals("DELETE") && uploadId != null) {
                uploads.remove(uploadId);
                BackendServer.send(ex, 204, "application/xml", new byte[0]);
            } else if ((method.equals("GET") || method.equals("HEAD")) && objects.containsKey(key)) {
                ex.getResponseHeaders().set("ETag", etag(objects.get(key)));
                BackendServer.send(ex, 200, "application/octet-stream", objects.get(key));
            } else {
                System.err.println("[backend] OSS: no " + method + " for " + path + "?" + query);
                error(ex, 404, "NoSuchKey");
            }
        }
    }

    private static void xml(HttpExchange ex, String s) throws IOException {
        BackendServer.send(ex, 200, "application/xml", ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" + s).getBytes(StandardCharsets.UTF_8));
    }

    private static void error(HttpExchange ex, int status, String code) throws IOException {
        BackendServer.send(ex, status, "application/xml", ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<Error><Code>" + code
                + "</Code><Message>" + code + "</Message></Error>").getBytes(StandardCharsets.UTF_8));
    }

    static String etag(byte[] b) {
        try {
            StringBuilder s = new StringBuilder("\"");
            for (byte x : MessageDigest.getInstance("MD5").digest(b)) s.append(String.format("%02X", x));
            return s.append('"').toString();
        } catch (java.security.NoSuchAlgorithmException e) { throw new IllegalStateException(e); }
    }
}
