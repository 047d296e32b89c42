/*
 * Stand-in for the portal's download server: HTTPS on this machine at the address that
 * portal.example resolves to (the build's hosts file points it here), port 443, serving the files
 * of one folder by their path and answering 404 for what the folder lacks. The JDK's HttpsServer
 * does the work; its key is the build's server.p12 (-Dportal.keystore, -Dportal.keystore.password).
 */
package mx.rallato.business.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class PortalServer implements AutoCloseable {
    private final HttpsServer server;
    private final Path folder;
    private final List<String> requests = new CopyOnWriteArrayList<>();

    private PortalServer(Path folder) throws Exception {
        this.folder = folder.toAbsolutePath().normalize();
        char[] password = System.getProperty("portal.keystore.password").toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream input = new FileInputStream(System.getProperty("portal.keystore"))) {
            keys.load(input, password);
        }
        KeyManagerFactory managers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        managers.init(keys, password);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(managers.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getByName("portal.example"), 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/", this::serve);
        server.start();
    }

    /** Serves folder at https://portal.example/ until closed. */
    public static PortalServer start(Path folder) throws Exception {
        return new PortalServer(folder);
    }

    /** The paths requested so far, oldest first. */
    public List<String> requests() {
        return requests;
    }

    private void serve(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        requests.add(path);
        Path file = folder.resolve(path.substring(1)).normalize();
        if (!"GET".equals(exchange.getRequestMethod()) || !file.startsWith(folder) || !Files.isRegularFile(file)) {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        exchange.sendResponseHeaders(200, Files.size(file));
        try (OutputStream output = exchange.getResponseBody()) {
            Files.copy(file, output);
        }
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
