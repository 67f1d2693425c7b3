package com.mitavia.qimen.stubs;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in for the app's update server, which can't be reached here: a small HTTPS server on this
 * machine's loopback address that serves the files of one folder (200 with Content-Length and the
 * body, 404 for anything else). Its certificate is the self-signed one for localhost that the build
 * makes in target/update-server.p12, which the JVM of the tests and of the start command trusts.
 * <p>
 * Run: {@code java -cp target/test-classes com.mitavia.qimen.stubs.UpdateServer FOLDER PORT}
 */
public final class UpdateServer {

    public static final String KEYSTORE = "target/update-server.p12";
    private static final char[] PASSWORD = "qimen-stand-in".toCharArray();

    private UpdateServer() {
    }

    /** Starts serving folder on the port (0: any free port). */
    public static HttpsServer start(Path folder, int port) throws Exception {
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(KEYSTORE)) {
            keys.load(in, PASSWORD);
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, PASSWORD);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keyManagers.getKeyManagers(), null, null);

        HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        Path root = folder.toAbsolutePath().normalize();
        server.createContext("/", exchange -> {
            Path file = root.resolve(exchange.getRequestURI().getPath().substring(1)).normalize();
            if (!file.startsWith(root) || !Files.isRegularFile(file)) {
                exchange.sendResponseHeaders(404, -1);
                exchange.close();
                return;
            }
            exchange.sendResponseHeaders(200, Files.size(file));
            try (OutputStream body = exchange.getResponseBody()) {
                Files.copy(file, body);
            }
        });
        server.start();
        return server;
    }

    public static void main(String[] args) throws Exception {
        HttpsServer server = start(Paths.get(args[0]), Integer.parseInt(args[1]));
        System.out.println("serving " + args[0] + " at https://localhost:" + server.getAddress().getPort() + "/");
    }
}
