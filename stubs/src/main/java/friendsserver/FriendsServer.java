// Replacement for the client's own server ("friends-server/FriendsServer.java", as the 1.8.9 client names it), which is not in
// this tree: one small HTTP server with the /api/... endpoints that both parts call, keeping its data in files of a folder.
package friendsserver;

import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import com.sun.net.httpserver.HttpServer;

public final class FriendsServer {
    private FriendsServer() { }

    /** Arguments: port, data folder. Listens on 127.0.0.1 only. */
    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8087;
        Path data = Paths.get(args.length > 1 ? args[1] : "server-data");
        HttpServer http = start(port, data);
        System.out.println("FriendsServer on http://127.0.0.1:" + http.getAddress().getPort() + " with data in " + data.toAbsolutePath());
    }

    /** Starts the server on the port (0: any free one) with its data in the folder; the endpoints of both parts are registered. */
    public static HttpServer start(int port, Path data) throws Exception {
        Files.createDirectories(data);
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        AccountRoutes.register(http, data);
        SharingRoutes.register(http, data);
        http.start();
        return http;
    }
}
