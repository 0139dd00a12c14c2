package releases;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

/**
 * Stand-in for the release server that AppUpdater asks for "<name>.inf" and "<name>.apk": a small
 * HTTPS server on this machine that serves the files of one folder, named by the last segment of
 * the requested path, to GET and POST alike, with their length; 404 for a file the folder lacks.
 * The code names its server's host in a fixed URL: runs and tests reach this stand-in by pointing
 * the JVM's standard proxy settings (https.proxyHost, https.proxyPort) at it, and it tunnels each
 * CONNECT to its HTTPS server. That server's certificate, made by keytool for HOST when the
 * stand-in starts, is in the trust store at getTrustStore() (password PASSWORD); getClientContext()
 * trusts it.
 *
 * Start: java -cp target/classes releases.ReleaseServer FOLDER PORT
 */
public class ReleaseServer {

    public static final String HOST = "releases.example";
    public static final String PASSWORD = "releases";

    private final HttpsServer server;
    private final ServerSocket proxy;
    private final File trustStore;
    private final SSLContext clientContext;

    public ReleaseServer(final File folder, int port) throws Exception {
        File keys = Files.createTempDirectory("release-keys").toFile();
        File keyStore = new File(keys, "server.p12");
        Process keytool = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/keytool").getPath(),
                "-genkeypair", "-alias", HOST, "-keyalg", "RSA", "-dname", "CN=" + HOST, "-ext", "SAN=dns:" + HOST,
                "-validity", "2", "-storetype", "PKCS12", "-keystore", keyStore.getPath(),
                "-storepass", PASSWORD, "-keypass", PASSWORD)
                .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        if (keytool.waitFor() != 0)
            throw new IOException("keytool failed");
        KeyStore keysIn = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keyStore)) {
            keysIn.load(in, PASSWORD.toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509");
        kmf.init(keysIn, PASSWORD.toCharArray());
        SSLContext serverContext = SSLContext.getInstance("TLS", "SunJSSE");
        serverContext.init(kmf.getKeyManagers(), null, null);

        KeyStore trusted = KeyStore.getInstance("PKCS12");
        trusted.load(null, null);
        trusted.setCertificateEntry(HOST, keysIn.getCertificate(HOST));
        trustStore = new File(keys, "trust.p12");
        try (OutputStream out = new FileOutputStream(trustStore)) {
            trusted.store(out, PASSWORD.toCharArray());
        }
        TrustManagerFactory tmf = TrustManagerFactory.getInstance("PKIX");
        tmf.init(trusted);
        clientContext = SSLContext.getInstance("TLS", "SunJSSE");
        clientContext.init(null, tmf.getTrustManagers(), null);

        server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(serverContext));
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

        proxy = new ServerSocket(port, 0, InetAddress.getLoopbackAddress());
        Thread accept = new Thread(() -> {
            while (!proxy.isClosed()) {
                try {
                    tunnel(proxy.accept());
                } catch (IOException closed) {
                }
            }
        });
        accept.setDaemon(true);
        accept.start();
    }

    /** Answers one CONNECT and then copies bytes both ways between the client and the HTTPS server. */
    private void tunnel(final Socket client) throws IOException {
        BufferedReader request = new BufferedReader(new InputStreamReader(client.getInputStream(), "ISO-8859-1"));
        String line;
        while ((line = request.readLine()) != null && !line.isEmpty())
            ;
        final Socket target = new Socket(InetAddress.getLoopbackAddress(), server.getAddress().getPort());
        client.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes("ISO-8859-1"));
        copy(client.getInputStream(), target);
        copy(target.getInputStream(), client);
    }

    private static void copy(final InputStream from, final Socket to) {
        Thread copier = new Thread(() -> {
            try {
                from.transferTo(to.getOutputStream());
                to.shutdownOutput();
            } catch (IOException closed) {
            }
        });
        copier.setDaemon(true);
        copier.start();
    }

    public int getPort() {
        return proxy.getLocalPort();
    }

    public File getTrustStore() {
        return trustStore;
    }

    public SSLContext getClientContext() {
        return clientContext;
    }

    public void stop() {
        server.stop(0);
        try {
            proxy.close();
        } catch (IOException closed) {
        }
    }

    public static void main(String[] args) throws Exception {
        ReleaseServer server = new ReleaseServer(new File(args[0]), Integer.parseInt(args[1]));
        System.out.println("serving " + args[0] + " as " + HOST + " through the proxy 127.0.0.1:" + server.getPort()
                + ", trust store " + server.getTrustStore());
    }
}
