/*
 * Stand-in for the servers the stream code names, which can't be had here: the CDN
 * (sdk.media-cdn.example: manifests, resource maps, segments) and the report collectors
 * (jobs.media-cdn.example, collector.example). One HTTP server on 127.0.0.1 answers GET and HEAD
 * from a folder of files by the URL's path (404 where there is none; a GET with a byte Range gets
 * that slice as 206), keeps the bodies POSTed to it and logs every request. start() points https
 * URLs of *.example hosts at it for this JVM, through a URL stream handler installed once; the
 * product's URLs stay as they are.
 */
package stubs.cdn;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class CdnServer {

    private static final String PORT = "stubs.cdn.port";

    private final HttpServer server;
    private final File root;
    private final List<String> reports = new CopyOnWriteArrayList<String>();
    private final List<String> requests = new CopyOnWriteArrayList<String>();

    private CdnServer(File root) throws IOException {
        this.root = root;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::answer);
        server.start();
    }

    /**
     * Serves the files under root until stop().
     */
    public static CdnServer start(File root) throws IOException {
        CdnServer cdn = new CdnServer(root);
        System.setProperty(PORT, String.valueOf(cdn.server.getAddress().getPort()));
        try {
            URL.setURLStreamHandlerFactory(protocol -> "https".equals(protocol) ? new ToStandIn() : null);
        } catch (Error alreadyInstalled) {
            // an earlier start in this JVM installed it; it reads the port on every connection
        }
        return cdn;
    }

    public void stop() {
        server.stop(0);
    }

    /**
     * The report bodies received so far, oldest first.
     */
    public List<String> reports() {
        return reports;
    }

    /**
     * The requests received so far, oldest first, as "METHOD path?query".
     */
    public List<String> requests() {
        return requests;
    }

    private void answer(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        requests.add(method + " " + exchange.getRequestURI());
        if ("POST".equals(method)) {
            reports.add(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            exchange.sendResponseHeaders(200, -1);
        } else {
            File file = new File(root, exchange.getRequestURI().getPath());
            byte[] body = file.isFile() ? Files.readAllBytes(file.toPath()) : "not found".getBytes();
            int code = file.isFile() ? 200 : 404;
            String range = exchange.getRequestHeaders().getFirst("Range");
            if (code == 200 && range != null && "GET".equals(method)) {
                // bytes=a-b or bytes=a-: the slice from a to b (or to the end), as 206
                String[] bounds = range.substring("bytes=".length()).split("-", -1);
                int from = Integer.parseInt(bounds[0]);
                int to = bounds[1].isEmpty() ? body.length - 1 : Math.min(Integer.parseInt(bounds[1]), body.length - 1);
                body = Arrays.copyOfRange(body, from, to + 1);
                // This 206 carries no Content-Range header, which HTTP requires of a single-range
                // 206, so a client reading that header gets null.
                code = 206;
            }
            if ("HEAD".equals(method)) {
                exchange.sendResponseHeaders(code, -1);
            } else {
                exchange.sendResponseHeaders(code, body.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body);
                }
            }
        }
        exchange.close();
    }

    /** Opens https://any.example/path as http://127.0.0.1:port/path. */
    private static final class ToStandIn extends URLStreamHandler {

        @Override
        protected URLConnection openConnection(URL url) throws IOException {
            if (!url.getHost().endsWith(".example")) {
                throw new IOException("only the stand-in's *.example hosts are served here: " + url);
            }
            return new URL("http", "127.0.0.1", Integer.getInteger(PORT), url.getFile()).openConnection();
        }
    }
}
