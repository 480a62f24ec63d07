/*
 * Stand-in web server for the stand-in LAN and speed-test server (not part of the app): one
 * listening socket on a loopback address, each connection served on a daemon thread with one
 * HTTP/1.1 exchange and then closed. It reads the request line, the headers and a body of
 * Content-Length bytes, and sends what the handler returns.
 */
package com.briravio.wifiwatcher;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.function.Consumer;

final class StandInHttpServer {
    /** Answers one request; the body is what the client sent, empty for a GET. */
    interface Handler {
        Response handle(String method, String target, byte[] body);
    }

    static final class Response {
        final int status;
        final String contentType;
        final byte[] body;

        Response(int status, String contentType, byte[] body) {
            this.status = status;
            this.contentType = contentType;
            this.body = body;
        }

        static Response html(String title) {
            return new Response(200, "text/html; charset=utf-8", ("<html><head><title>" + title
                    + "</title></head><body></body></html>").getBytes(StandardCharsets.UTF_8));
        }
    }

    private StandInHttpServer() {}

    static void start(String ip, int port, final Handler handler) throws IOException {
        accept(ip, port, socket -> daemon(() -> exchange(socket, handler)));
    }

    /** Accepts connections and closes them at once: an open port with no service behind it. */
    static void openPort(String ip, int port) throws IOException {
        accept(ip, port, socket -> {
            try {
                socket.close();
            } catch (IOException ignored) {
                // Already closed by the client.
            }
        });
    }

    /** Listens on a daemon thread and hands each connection on. */
    private static void accept(String ip, int port, final Consumer<Socket> onConnection)
            throws IOException {
        final ServerSocket server = new ServerSocket(port, 50, InetAddress.getByName(ip));
        daemon(() -> {
            while (true) {
                try {
                    onConnection.accept(server.accept());
                } catch (IOException stopped) {
                    return;
                }
            }
        });
    }

    static void daemon(Runnable work) {
        Thread thread = new Thread(work, "stand-in");
        thread.setDaemon(true);
        thread.start();
    }

    private static void exchange(Socket socket, Handler handler) {
        try (Socket client = socket) {
            InputStream input = client.getInputStream();
            String requestLine = readLine(input);
            if (requestLine == null) return;
            int contentLength = 0;
            String header;
            while ((header = readLine(input)) != null && !header.isEmpty()) {
                int colon = header.indexOf(':');
                if (colon > 0 && header.substring(0, colon).trim().toLowerCase(Locale.US)
                        .equals("content-length")) {
                    contentLength = Integer.parseInt(header.substring(colon + 1).trim());
                }
            }
            byte[] body = new byte[contentLength];
            int read = 0;
            while (read < contentLength) {
                int count = input.read(body, read, contentLength - read);
                if (count < 0) break;
                read += count;
            }
            String[] parts = requestLine.split(" ");
            Response response = handler.handle(parts[0], parts.length > 1 ? parts[1] : "/", body);
            OutputStream output = client.getOutputStream();
            output.write(("HTTP/1.1 " + response.status + " " + (response.status == 200 ? "OK" : "Error")
                    + "\r\nContent-Type: " + response.contentType
                    + "\r\nContent-Length: " + response.body.length
                    + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
            output.write(response.body);
            output.flush();
        } catch (IOException | RuntimeException ignored) {
            // The client went away; the next connection is served as usual.
        }
    }

    private static String readLine(InputStream input) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        int value;
        while ((value = input.read()) >= 0 && value != '\n') {
            if (value != '\r') line.write(value);
        }
        return value < 0 && line.size() == 0 ? null : line.toString("ISO-8859-1");
    }
}
