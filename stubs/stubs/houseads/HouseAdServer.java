// Replacement for the host of the house-ad images: serves the files of one folder (here the
// banner.png and native.png placeholders beside this file) over HTTP on 127.0.0.1, on a free port.
package stubs.houseads;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;

public final class HouseAdServer {

    public final HttpServer server;

    public HouseAdServer(File folder) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            File file = new File(folder, new File(exchange.getRequestURI().getPath()).getName());
            if (file.isFile()) {
                byte[] body = Files.readAllBytes(file.toPath());
                exchange.getResponseHeaders().set("Content-Type", "image/png");
                exchange.sendResponseHeaders(200, body.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body);
                }
            } else {
                exchange.sendResponseHeaders(404, -1);
            }
            exchange.close();
        });
        server.start();
    }

    public String url(String name) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/" + name;
    }

    public void stop() {
        server.stop(0);
    }

    /** Serves the given folder (default: this one) and prints the asset URL settings. */
    public static void main(String[] args) throws IOException {
        HouseAdServer server = new HouseAdServer(new File(args.length > 0 ? args[0] : "stubs/stubs/houseads"));
        System.out.println("houseAdBannerAssetUrl=" + server.url("banner.png"));
        System.out.println("houseAdNativeAssetUrl=" + server.url("native.png"));
    }
}
