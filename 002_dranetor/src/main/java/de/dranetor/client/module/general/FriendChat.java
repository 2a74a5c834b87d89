/*
 * Adds a settings entry that opens the friends-chat screens, and supplies the account identity and
 * background request helper those screens use. request() puts the user's uuid, token and the peer
 * into the operation, posts it on a daemon thread to /api/friend-chat on the friends server, and
 * hands the result back to the client thread through func_152344_a. A callback runs only if
 * account() still returns the value it had when the request started, so results that arrive for a
 * previous account or server are dropped.
 */
package de.dranetor.client.module.general;

import com.google.gson.JsonObject;

import de.dranetor.client.core.Category;
import de.dranetor.client.core.Lang;
import de.dranetor.client.core.MenuOpener;
import de.dranetor.client.core.Module;
import de.dranetor.client.gui.FriendActionScreen;
import de.dranetor.client.gui.FriendChatScreen;
import de.dranetor.client.setting.ButtonSetting;
import de.dranetor.client.setting.InfoSetting;

import java.util.Arrays;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;

public final class FriendChat extends Module {
    public FriendChat() {
        super("friendchat", "Freunde-Chat",
                "Private Nachrichten zitieren und mit Reaktionen beantworten",
                Category.SOZIAL);
    }

    @Override
    public void init() {
        // The info text comes from a supplier, so Lang.tr is evaluated each time the lines are
        // asked for, not once here.
        add(new ButtonSetting("open", "Freunde-Chat öffnen", FriendChat::open));
        add(new InfoSetting("history", "Verlauf", () -> Arrays.asList(
                Lang.tr("Bis zu 200 Nachrichten je Unterhaltung auf deinem "
                        + "Freunde-Server. Für gegenseitige Freunde.",
                        "Up to 200 messages per conversation on your friends "
                                + "server. Mutual friends only."),
                Lang.tr("Benötigt die passende Server-Erweiterung. Keine "
                        + "Ende-zu-Ende-Verschlüsselung.",
                        "Requires the matching server extension. Not "
                                + "end-to-end encrypted.")
        )).boxed());
    }

    /**
     * Opens a friend picker on the next tick; choosing a name opens the chat screen for that name,
     * with the screen current at that moment as its parent.
     */
    public static void open() {
        MenuOpener.openNextTick(new FriendActionScreen(
                Minecraft.func_71410_x().field_71462_r,
                Lang.tr("Freunde-Chat", "Friends chat"),
                name -> Minecraft.func_71410_x().func_147108_a(
                        new FriendChatScreen(
                                Minecraft.func_71410_x().field_71462_r, name))));
    }

    /**
     * Combined as uuid@server; request() compares this value before and after a call to detect an
     * account or server change.
     */
    public static String account() {
        return FriendsOnline.myUuid(Minecraft.func_71410_x())
                + "@" + FriendsOnline.serverAddress();
    }

    public static String uuid() {
        return FriendsOnline.myUuid(Minecraft.func_71410_x());
    }

    public static void request(final String peer,
            final JsonObject operation,
            final Consumer<JsonObject> success,
            final Consumer<String> failure) {
        // Scope, server, id and token are all read on the calling thread before the worker thread
        // starts.
        final String scope = account();
        final String server = FriendsOnline.serverAddress();
        final String id = uuid();
        final String token = FriendsOnline.ensureToken();
        // These properties are written into the caller's object and overwrite any values already
        // stored under the same keys.
        operation.addProperty("uuid", id);
        operation.addProperty("token", token);
        operation.addProperty("to", peer);
        final Thread thread = new Thread(() -> {
            try {
                final JsonObject response = FriendsOnline.post(server,
                        "/api/friend-chat", operation);
                Minecraft.func_71410_x().func_152344_a(() -> {
                    // The callback is skipped when the account changed while the request was in
                    // flight.
                    if (scope.equals(account())) success.accept(response);
                });
            } catch (final Exception error) {
                Minecraft.func_71410_x().func_152344_a(() -> {
                    if (scope.equals(account())) failure.accept(Lang.tr(
                            "Chat nicht erreichbar. Anmeldung und Server-Erweiterung prüfen.",
                            "Chat unavailable. Check sign-in and server extension."));
                });
            }
        }, "Ascend-FriendChat");
        // As a daemon thread, a pending request does not keep the JVM running.
        thread.setDaemon(true);
        thread.start();
    }
}
