/*
 * A stand-in for a ShoutCast server, which can't be had here; no part of the app. On loopback it
 * serves an endless audio byte stream at the stream's path and the status line at /7.html, with a
 * song title that its caller may change (null: no status page). The tests and the start run use it.
 */
package shoutcast;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ShoutCastServer {
    private final HttpServer server;
    private final ExecutorService executor = Executors.newCachedThreadPool(runnable -> {
        Thread thread = new Thread(runnable, "ShoutCast stand-in");
        thread.setDaemon(true);
        return thread;
    });
    private volatile String song;

    /**
     * Listens on loopback at port, 0 for a free one.
     */
    public ShoutCastServer(int port, String streamPath, String song) throws IOException {
        this.song = song;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext(streamPath, this::stream);
        server.createContext("/7.html", this::status);
        server.setExecutor(executor);
        server.start();
    }

    public String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    public void setSong(String song) {
        this.song = song;
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    private void stream(HttpExchange exchange) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
        exchange.sendResponseHeaders(200, 0);
        byte[] frame = new byte[1024];
        try (OutputStream out = exchange.getResponseBody()) {
            while (true) {
                out.write(frame);
                out.flush();
                Thread.sleep(100);
            }
        } catch (IOException | InterruptedException e) {
            exchange.close();
        }
    }

    private void status(HttpExchange exchange) throws IOException {
        String title = song;
        if (title == null) {
            exchange.sendResponseHeaders(404, -1);
        } else {
            byte[] body = ("<html><body>1,1,1,32,1,128," + title + "</body></html>").getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "text/html");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
        }
        exchange.close();
    }
}
