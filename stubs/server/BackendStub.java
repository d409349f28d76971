package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.Map;
import java.util.TreeMap;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in for the company's servers, which can't be had here. It serves HTTPS for the hosts
 * www.driver-platform.example and www.app-backend.example (stubs/hosts points them at this
 * machine) and prints each request with its form fields, one line each:
 * <pre>POST www.driver-platform.example/app/driverPosition/addDriverPosition.htm {lat=.., lon=.., token=..}</pre>
 * fetchVersion.htm answers with the version given at start and the URL where the file given at
 * start is served, under /app/download/.
 *
 * java -cp target/classes server.BackendStub KEYSTORE STOREPASS [VERSION FILE]
 */
public class BackendStub implements HttpHandler {

    private static final String DOWNLOAD = "/app/download/";

    private final PrintStream out;
    private final String version;
    private final File file;
    private HttpsServer server;

    public BackendStub(PrintStream out, String version, File file) {
        this.out = out;
        this.version = version;
        this.file = file;
    }

    public static void main(String[] args) throws Exception {
        File file = args.length > 3 ? new File(args[3]) : null;
        new BackendStub(System.out, args.length > 2 ? args[2] : null, file).start(443, args[0], args[1]);
        System.out.println("listening on port 443");
    }

    public void start(int port, String keystore, String storepass) throws Exception {
        KeyStore keyStore = KeyStore.getInstance("JKS");
        try (InputStream in = new FileInputStream(keystore)) {
            keyStore.load(in, storepass.toCharArray());
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keyStore, storepass.toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keyManagers.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress(port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", this);
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String host = exchange.getRequestHeaders().getFirst("Host");
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        Map<String, String> fields = form(exchange.getRequestURI().getRawQuery());
        fields.putAll(form(body));
        out.println(exchange.getRequestMethod() + " " + host + path + " " + fields);
        out.flush();

        byte[] answer = null;
        if (path.equals("/app/fetchVersion.htm")) {
            if (version != null && file != null) {
                answer = ("{\"version\":\"" + version + "\",\"url\":\"https://www.app-backend.example" + DOWNLOAD
                        + file.getName() + "\"}").getBytes(StandardCharsets.UTF_8);
            }
        } else if (file != null && path.equals(DOWNLOAD + file.getName())) {
            answer = Files.readAllBytes(file.toPath());
        } else if (path.endsWith(".htm")) {
            answer = "success".getBytes(StandardCharsets.UTF_8);
        }
        if (answer == null) {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        exchange.sendResponseHeaders(200, answer.length);
        try (OutputStream response = exchange.getResponseBody()) {
            response.write(answer);
        }
    }

    private static Map<String, String> form(String encoded) {
        Map<String, String> fields = new TreeMap<String, String>();
        if (encoded == null) {
            return fields;
        }
        for (String pair : encoded.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                fields.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return fields;
    }
}
