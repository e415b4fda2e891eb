// Stub of the author's web site: java stubs/site/SiteServer.java <port> <folder>; reach it via
// -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=<port>. GET serves <folder>/path, POST saves there.

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

public class SiteServer {

    public static void main(String[] args) throws IOException {
        int port = Integer.parseInt(args[0]);
        Path root = Paths.get(args[1]).toAbsolutePath().normalize();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> {
            try {
                handle(exchange, root);
            } finally {
                exchange.close();
            }
        });
        server.start();
        System.out.println("listening on " + port);
    }

    private static void handle(HttpExchange exchange, Path root) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Path file = root.resolve(path.replaceFirst("^/+", "")).normalize();
        String method = exchange.getRequestMethod();
        byte[] body = null;
        int status = 404;
        if (!file.startsWith(root) || file.equals(root)) {
            status = 403;
        } else if (method.equals("GET") && Files.isRegularFile(file)) {
            body = Files.readAllBytes(file);
            status = 200;
        } else if (method.equals("POST")) {
            Files.createDirectories(file.getParent());
            // then <path>.1, <path>.2 ...
            Path target = file;
            for (int i = 1; Files.exists(target); i++) {
                target = Paths.get(file + "." + i);
            }
            Files.write(target, exchange.getRequestBody().readAllBytes());
            status = 200;
        }
        exchange.sendResponseHeaders(status, body == null ? -1 : body.length);
        if (body != null) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
    }
}
