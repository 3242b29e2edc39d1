// Stand-in for the remote config server that App.ConfigLoader reads (see the README's list of
// stand-ins). It answers every HTTP GET on 127.0.0.1:9704 with the lines of the given config file
// ("key,value" a line), read anew for each request. stubs/hosts points the host of App.serverUrl
// at this machine when the JVM gets -Djdk.net.hosts.file=stubs/hosts.
package unnamed;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;

public final class ConfigServer {

    public static final int PORT = 9704;

    private ConfigServer() {
    }

    public static HttpServer start(String configFile) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", PORT), 0);
        server.createContext("/", exchange -> {
            byte[] body = Files.readAllBytes(Paths.get(configFile));
            exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        return server;
    }
}
