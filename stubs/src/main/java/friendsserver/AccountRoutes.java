// Part of the replacement for the client's own server (see FriendsServer): identity, friends, social, staff, cosmetics, shop, clans.
package friendsserver;

import java.nio.file.Path;

import com.sun.net.httpserver.HttpServer;

final class AccountRoutes {
    private AccountRoutes() { }

    static void register(HttpServer http, Path data) { }
}
