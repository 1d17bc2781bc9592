/*
 * Stand-in for the maker's web service, which cannot be had here: a plain static file server on
 * 127.0.0.1:8765 (where the webservice_url string points) serving the files under
 * stubs/webservice/ laid out as Config.databaseUrl and the managers ask for them. GET and HEAD only;
 * a missing file or a path outside the folder gets 404. Tests start and stop it (start waits while
 * another run holds the port); main() runs it alone until killed.
 */
package it.valsavik.ambrogiocore.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

public final class WebService {

    public static final int PORT = 8765;

    private static HttpServer server;

    private WebService() {
    }

    /** Serves the project's stubs/webservice folder (the working directory is the project's). */
    public static synchronized void start() throws IOException {
        start(Paths.get(System.getProperty("user.dir"), "stubs", "webservice"));
    }

    public static synchronized void start(Path root) throws IOException {
        if (server != null) return;
        final Path base = root.toAbsolutePath().normalize();
        HttpServer created = bind();
        created.createContext("/", exchange -> {
            try {
                serve(exchange, base);
            } finally {
                exchange.close();
            }
        });
        created.start();
        server = created;
    }

    /** Waits up to two minutes for the port while another test run holds it. */
    private static HttpServer bind() throws IOException {
        long deadline = System.currentTimeMillis() + 120_000;
        while (true) {
            try {
                return HttpServer.create(new InetSocketAddress("127.0.0.1", PORT), 0);
            } catch (BindException e) {
                if (System.currentTimeMillis() > deadline) throw e;
                try {
                    Thread.sleep(250);
                } catch (InterruptedException i) {
                    throw e;
                }
            }
        }
    }

    public static synchronized void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    private static void serve(HttpExchange exchange, Path base) throws IOException {
        String method = exchange.getRequestMethod();
        if (!method.equals("GET") && !method.equals("HEAD")) {
            exchange.sendResponseHeaders(405, -1);
            return;
        }
        URI uri = exchange.getRequestURI();
        Path file = base.resolve(uri.getPath().replaceFirst("^/+", "")).normalize();
        if (!file.startsWith(base) || !Files.isRegularFile(file)) {
            exchange.sendResponseHeaders(404, -1);
            return;
        }
        exchange.getResponseHeaders().set("Content-Type", contentType(file.getFileName().toString()));
        long length = Files.size(file);
        if (method.equals("HEAD")) {
            exchange.getResponseHeaders().set("Content-Length", Long.toString(length));
            exchange.sendResponseHeaders(200, -1);
            return;
        }
        exchange.sendResponseHeaders(200, length == 0 ? -1 : length);
        try (OutputStream out = exchange.getResponseBody()) {
            Files.copy(file, out);
        }
    }

    private static String contentType(String name) {
        String ext = name.substring(name.lastIndexOf('.') + 1).toLowerCase();
        switch (ext) {
            case "xml": return "application/xml";
            case "json": return "application/json";
            case "html": return "text/html; charset=utf-8";
            case "png": return "image/png";
            case "pdf": return "application/pdf";
            case "zip": return "application/zip";
            default: return "application/octet-stream";
        }
    }

    public static void main(String[] args) throws Exception {
        start(args.length > 0 ? new File(args[0]).toPath() : Paths.get("stubs", "webservice"));
        System.out.println("Web-service stand-in on http://127.0.0.1:" + PORT + "/");
        Thread.currentThread().join();
    }
}
