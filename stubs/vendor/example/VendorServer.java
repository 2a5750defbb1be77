/*
 * Stand-in for the vendor's HTTPS hosts (erp.vendor.example, demo.vendor.example and
 * vendor.example), compiled into the tests only. It listens on 127.0.0.1:443 with the certificate
 * that build-resources.sh makes; the tests' hosts file points the three names at it. All it sends
 * comes from the folder it is given: GET /api/storage/file?token=T answers with the file named T
 * as an attachment, any other path with the file at that path, and a missing file with 404.
 */
package vendor.example;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class VendorServer implements AutoCloseable {

    private final HttpsServer server;

    public VendorServer(Path folder) throws Exception {
        // The trust store that the tests use also holds the certificate's key.
        char[] password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream input = Files.newInputStream(Path.of(System.getProperty("javax.net.ssl.trustStore")))) {
            keys.load(input, password);
        }
        KeyManagerFactory managers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        managers.init(keys, password);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(managers.getKeyManagers(), null, null);

        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            String query = exchange.getRequestURI().getQuery();
            boolean storage = "/api/storage/file".equals(path);
            String name = storage ? null : path.substring(1);
            if (storage && query != null) {
                for (String parameter : query.split("&")) {
                    if (parameter.startsWith("token=")) name = parameter.substring(6);
                }
            }
            Path file = name == null || name.isEmpty() ? null : folder.resolve(name).normalize();
            if (file == null || !file.startsWith(folder) || !Files.isRegularFile(file)) {
                exchange.sendResponseHeaders(404, -1);
                exchange.close();
                return;
            }
            String type = URLConnection.guessContentTypeFromName(file.getFileName().toString());
            exchange.getResponseHeaders().set("Content-Type", type == null ? "application/octet-stream" : type);
            if (storage) {
                exchange.getResponseHeaders().set(
                    "Content-Disposition", "attachment; filename=\"" + file.getFileName() + "\"");
            }
            exchange.sendResponseHeaders(200, Files.size(file));
            try (OutputStream body = exchange.getResponseBody()) {
                Files.copy(file, body);
            }
        });
        server.start();
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
