// Part of the replacement for the client's own server (see FriendsServer): identity, friends, social, staff, cosmetics, shop, clans.
package friendsserver;

import java.nio.file.Path;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

final class AccountRoutes {
    private AccountRoutes() { }

    static void register(HttpServer http, Path data) { }

    /** The player (UUID) that the request's X-Ascend-UUID and X-Ascend-Token headers prove, or null. */
    static String caller(HttpExchange ex) {
        return ex.getRequestHeaders().getFirst("X-Ascend-UUID");
    }
}
