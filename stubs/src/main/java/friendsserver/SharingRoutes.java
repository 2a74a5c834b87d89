// Part of the replacement for the client's own server (see FriendsServer): sharing codes, replays and videos, training, live and events.
package friendsserver;

import java.nio.file.Path;

import com.sun.net.httpserver.HttpServer;

final class SharingRoutes {
    private SharingRoutes() { }

    static void register(HttpServer http, Path data) { }
}
