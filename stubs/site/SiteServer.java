// Stub of the author's web site: java stubs/site/SiteServer.java <port> <folder>; reach it via
// -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=<port>, and over https via -Dhttps.proxyHost=127.0.0.1
// -Dhttps.proxyPort=<port+1> -Djavax.net.ssl.trustStore=<folder>.p12 -Djavax.net.ssl.trustStorePassword=changeit
// (its key, made by keytool at each start). GET serves <folder>/path, POST saves there.

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.KeyStore;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

public class SiteServer {

    public static void main(String[] args) throws Exception {
        int port = Integer.parseInt(args[0]);
        Path root = Paths.get(args[1]).toAbsolutePath().normalize();
        HttpHandler handler = exchange -> {
            try {
                handle(exchange, root);
            } finally {
                exchange.close();
            }
        };
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", handler);
        server.start();
        HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(sslContext(root + ".p12")));
        https.createContext("/", handler);
        https.start();
        ServerSocket tunnels = new ServerSocket(port + 1, 50, InetAddress.getByName("127.0.0.1"));
        new Thread(() -> {
            while (true) {
                try {
                    Socket client = tunnels.accept();
                    new Thread(() -> tunnel(client, https.getAddress().getPort())).start();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }).start();
        System.out.println("listening on " + port);
    }

    private static SSLContext sslContext(String store) throws Exception {
        char[] password = "changeit".toCharArray();
        Files.deleteIfExists(Paths.get(store));
        new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-keystore", store,
                "-storepass", "changeit", "-alias", "site", "-keyalg", "RSA", "-dname", "CN=site", "-validity", "3650",
                "-ext", "SAN=dns:updates.example,dns:downloads.example,dns:author.example").inheritIO().start().waitFor();
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(KeyStore.getInstance(new File(store), password), password);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(keys.getKeyManagers(), null, null);
        return context;
    }

    /** Answers a proxy CONNECT and joins the client to the https server. */
    private static void tunnel(Socket client, int httpsPort) {
        try (client; Socket server = new Socket("127.0.0.1", httpsPort)) {
            InputStream in = client.getInputStream();
            // Unlike a real proxy, the CONNECT request is only read to the end of its headers and
            // dropped; the tunnel always joins the local HTTPS server whatever host was named, so
            // every HTTPS name reaches the same folder.
            for (int last = 0, c; last != 0x0d0a0d0a; last = last << 8 | c) {
                if ((c = in.read()) < 0) {
                    return;
                }
            }
            client.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes());
            Thread back = new Thread(() -> {
                try {
                    server.getInputStream().transferTo(client.getOutputStream());
                    client.shutdownOutput();
                } catch (IOException e) {
                    // the client has gone
                }
            });
            back.start();
            in.transferTo(server.getOutputStream());
            server.shutdownOutput();
            back.join();
        } catch (Exception e) {
            e.printStackTrace();
        }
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
