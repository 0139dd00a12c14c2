package releases;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;

/**
 * Stand-in for the release server that AppUpdater asks for "<name>.inf" and "<name>.apk": a small
 * HTTP server on this machine that serves the files of one folder, named by the last segment of
 * the requested path, to GET and POST alike, with their length; 404 for a file the folder lacks.
 * The code names its server's host in a fixed URL: runs and tests reach this stand-in by pointing
 * the JVM's standard proxy settings (http.proxyHost, http.proxyPort) at it.
 *
 * Start: java -cp target/classes releases.ReleaseServer FOLDER PORT
 */
public class ReleaseServer {

    private final HttpServer server;

    public ReleaseServer(final File folder, int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            File file = new File(folder, path.substring(path.lastIndexOf('/') + 1));
            exchange.getRequestBody().readAllBytes();
            if (file.isFile()) {
                byte[] body = Files.readAllBytes(file.toPath());
                exchange.sendResponseHeaders(200, body.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body);
                }
            } else {
                exchange.sendResponseHeaders(404, -1);
            }
            exchange.close();
        });
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        ReleaseServer server = new ReleaseServer(new File(args[0]), Integer.parseInt(args[1]));
        System.out.println("serving " + args[0] + " on 127.0.0.1:" + server.getPort());
    }
}
