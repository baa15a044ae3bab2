/*
 * Stand-in for the web UI bundle server at https://bundles.example, which can't be had here.
 * It serves a folder's files at https://bundles.example/PATH, and at /manifest.json a manifest that
 * it computes from those files when it starts (each file's path, size and sha256). It binds
 * 127.0.0.1:443, the only port the app allows: stubs/hosts points bundles.example there, and its
 * TLS key is target/bundles.p12, which the build makes with keytool and the tests trust.
 * By hand, as root from the project folder: java stubs/BundleServer.java FOLDER VERSION
 */
package stubs;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.HexFormat;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class BundleServer implements AutoCloseable {
    private final HttpsServer server;

    public BundleServer(Path folder, int version) throws Exception {
        Path root = folder.toAbsolutePath().normalize();
        byte[] manifest = manifest(root, version).getBytes(StandardCharsets.UTF_8);
        char[] password = "changeit".toCharArray();
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(
                Path.of(System.getProperty("javax.net.ssl.trustStore", "target/bundles.p12")))) {
            store.load(in, password);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(store, password);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keys.getKeyManagers(), null, null);

        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath().substring(1);
            Path file = root.resolve(path).normalize();
            byte[] body = path.equals("manifest.json") ? manifest
                    : file.startsWith(root) && Files.isRegularFile(file) ? Files.readAllBytes(file) : null;
            exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
            if (body != null) {
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body);
                }
            }
            exchange.close();
        });
        server.start();
    }

    /** The folder's own manifest.json, if any, is left out: the served one stands in its place. */
    static String manifest(Path root, int version) throws Exception {
        List<Path> files;
        try (Stream<Path> walk = Files.walk(root)) {
            files = walk.filter(Files::isRegularFile).sorted().collect(Collectors.toList());
        }
        StringBuilder entries = new StringBuilder();
        for (Path file : files) {
            String path = root.relativize(file).toString().replace(File.separatorChar, '/');
            if (path.equals("manifest.json")) continue;
            byte[] bytes = Files.readAllBytes(file);
            String hash = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(bytes));
            entries.append(entries.length() == 0 ? "" : ",").append(String.format(
                    "{\"path\":\"%s\",\"size\":%d,\"sha256\":\"%s\"}", path, bytes.length, hash));
        }
        return String.format("{\"schemaVersion\":1,\"minBridgeVersion\":1,\"maxBridgeVersion\":1,"
                + "\"entry\":\"index.html\",\"version\":%d,\"files\":[%s]}", version, entries);
    }

    @Override
    public void close() {
        server.stop(0);
    }

    public static void main(String[] args) throws Exception {
        new BundleServer(Path.of(args[0]), Integer.parseInt(args[1]));
        System.out.println("Serving " + args[0] + " as web UI " + args[1] + " at https://bundles.example/");
    }
}
