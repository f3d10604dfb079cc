/*
 * Serves a YAML text once over loopback HTTP under a random path, so something on the device can
 * fetch it by URL. offer binds a port chosen by the system, starts a daemon thread and returns the
 * URL right away. serve accepts connections for up to two minutes and answers only a complete GET
 * for the exact path. After the first successful answer it closes the server, so the URL stops
 * working.
 */
package io.github.dallevio.android;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

final class LocalProfileImport {
    static String offer(String yaml) throws IOException {
        // Port 0 lets the system pick a free port. The socket is bound to loopback only, with a
        // backlog of 4.
        ServerSocket server = new ServerSocket(0, 4, InetAddress.getByName("127.0.0.1"));
        // The 1 s accept timeout wakes the loop regularly to recheck the two-minute limit. The
        // timeout exception is an IOException, caught by the inner catch.
        server.setSoTimeout(1_000);
        // A random UUID in the path means only a caller holding the returned URL gets the body.
        String path = "/" + UUID.randomUUID() + "/ULTRA.yaml";
        int port = server.getLocalPort();
        byte[] body = yaml.getBytes(StandardCharsets.UTF_8);
        Thread thread = new Thread(() -> serve(server, path, body), "profile-import");
        thread.setDaemon(true);
        thread.start();
        return "http://127.0.0.1:" + port + path;
    }

    private static void serve(ServerSocket server, String path, byte[] body) {
        long limit = System.nanoTime() + TimeUnit.MINUTES.toNanos(2);
        // The server socket is closed on every exit: success, timeout or error.
        try (server) {
            while (System.nanoTime() < limit) {
                try (Socket client = server.accept()) {
                    client.setSoTimeout(1_200);
                    InputStream input = client.getInputStream();
                    ByteArrayOutputStream request = new ByteArrayOutputStream();
                    // The last four bytes read; "\r\n\r\n" ends the request headers.
                    int marker = 0;
                    // Reads one byte at a time, capping the request at 8 KB and stopping at the
                    // end of the headers.
                    while (request.size() < 8192 && marker != 0x0d0a0d0a
                            && System.nanoTime() < limit) {
                        int value = input.read();
                        if (value < 0) break;
                        request.write(value);
                        // Shifting by 8 keeps only the last four bytes in the int. After CR LF CR
                        // LF arrives, marker equals 0x0d0a0d0a.
                        marker = (marker << 8) | value;
                    }
                    String first = request.toString(StandardCharsets.US_ASCII.name());
                    // A cut-off, oversized or timed-out request, or a wrong path, closes that
                    // client and goes back to accepting.
                    if (marker != 0x0d0a0d0a || !first.startsWith("GET " + path + " HTTP/1.")) {
                        continue;
                    }
                    OutputStream output = client.getOutputStream();
                    output.write(("HTTP/1.1 200 OK\r\n"
                            + "Content-Type: application/yaml\r\n"
                            + "Cache-Control: no-store\r\n"
                            + "Connection: close\r\n"
                            + "Content-Length: " + body.length + "\r\n\r\n")
                            .getBytes(StandardCharsets.US_ASCII));
                    output.write(body);
                    output.flush();
                    // Returning after the first reply closes both the client and the server.
                    return;
                } catch (IOException ignored) {}
            }
        } catch (IOException ignored) {}
    }
}
