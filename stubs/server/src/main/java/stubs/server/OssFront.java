/*
 * Part of the backend stand-in: the HTTP proxy through which the apps reach the OSS host that the STS tokens name. A
 * plain socket in front of the backend's /oss/ calls: JDK's HttpServer writes header names as "Etag", "Content-type",
 * while the Aliyun OSS SDK reads some headers case-sensitively, so each call is handed on to the backend and its answer
 * passed back with OSS's names.
 */
package stubs.server;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

final class OssFront {
    private final ServerSocket socket;
    private final String backend;

    OssFront(String backend, int port) throws IOException {
        this.backend = backend;
        socket = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        Thread accept = new Thread(() -> {
            while (!socket.isClosed()) {
                try {
                    Socket s = socket.accept();
                    new Thread(() -> serve(s), "oss-call").start();
                } catch (IOException e) {
                    return;
                }
            }
        }, "oss-front");
        accept.setDaemon(true);
        accept.start();
    }

    int port() { return socket.getLocalPort(); }

    void stop() {
        try { socket.close(); } catch (IOException ignored) { }
    }

    private void serve(Socket s) {
        try (Socket c = s) {
            InputStream in = new BufferedInputStream(c.getInputStream());
            String[] request = line(in).split(" ");
            HttpURLConnection call;
            int length = 0;
            // As a proxy the call names the whole address ("http://oss.stand-in.invalid/key"), the object alone in its path.
            String target = request[1].replaceFirst("^http://[^/]*", "").replaceFirst("^/+", "");
            call = (HttpURLConnection) new URL(backend + "/" + Media.BUCKET + "/" + target).openConnection();
            call.setRequestMethod(request[0]);
            for (String h = line(in); !h.isEmpty(); h = line(in)) {
                String name = h.substring(0, h.indexOf(':')).trim(), value = h.substring(h.indexOf(':') + 1).trim();
                if (name.equalsIgnoreCase("content-length")) length = Integer.parseInt(value);
                else if (!name.equalsIgnoreCase("host") && !name.equalsIgnoreCase("connection")) call.setRequestProperty(name, value);
            }
            byte[] body = in.readNBytes(length);
            if (request[0].equals("PUT") || request[0].equals("POST")) {
                call.setDoOutput(true);
                try (OutputStream out = call.getOutputStream()) { out.write(body); }
            }
            int status = call.getResponseCode();
            InputStream answer = status >= 400 ? call.getErrorStream() : call.getInputStream();
            byte[] data = answer == null ? new byte[0] : answer.readAllBytes();
            StringBuilder head = new StringBuilder("HTTP/1.1 " + status + (status < 400 ? " OK" : " Error") + "\r\n");
            for (Map.Entry<String, List<String>> e : call.getHeaderFields().entrySet()) {
                String name = e.getKey();
                if (name == null || name.equalsIgnoreCase("content-length") || name.equalsIgnoreCase("connection")
                        || name.equalsIgnoreCase("transfer-encoding")) continue;
                for (String v : e.getValue()) head.append(canonical(name)).append(": ").append(v).append("\r\n");
            }
            head.append("Content-Length: ").append(data.length).append("\r\nConnection: close\r\n\r\n");
            OutputStream out = c.getOutputStream();
            out.write(head.toString().getBytes(StandardCharsets.ISO_8859_1));
            out.write(data);
            out.flush();
        } catch (IOException | RuntimeException e) {
            System.err.println("[backend] OSS front: " + e);
        }
    }

    /** A header name as OSS writes it: "ETag", "x-oss-…" in lower case, others capitalised per word ("Content-Type"). */
    private static String canonical(String name) {
        if (name.equalsIgnoreCase("etag")) return "ETag";
        if (name.toLowerCase().startsWith("x-")) return name.toLowerCase();
        StringBuilder b = new StringBuilder();
        for (String part : name.toLowerCase().split("-")) {
            if (b.length() > 0) b.append('-');
            if (!part.isEmpty()) b.append(Character.toUpperCase(part.charAt(0))).append(part.substring(1));
        }
        return b.toString();
    }

    private static String line(InputStream in) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        for (int x = in.read(); x != -1 && x != '\n'; x = in.read()) if (x != '\r') b.write(x);
        return b.toString(StandardCharsets.ISO_8859_1);
    }
}
