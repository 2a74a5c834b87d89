package de.dranetor.client.core;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import net.minecraft.client.Minecraft;
import net.minecraft.util.EnumChatFormatting;
import net.minecraftforge.client.event.ClientChatReceivedEvent;
import net.minecraftforge.fml.common.eventhandler.EventPriority;
import net.minecraftforge.fml.common.eventhandler.SubscribeEvent;
import net.minecraftforge.fml.common.gameevent.TickEvent;

/**
 * Fragt nach jedem Weltwechsel auf Hypixel per /locraw ab, wo der Spieler ist, und
 * fängt die Antwort im Chat ab.
 */
public final class HypixelLocation {

    /** Wartezeit nach dem Weltwechsel bis zur Anfrage. */
    private static final long DELAY_MS = 1500L;
    /** Zeitfenster für die Antwort. */
    private static final long ANSWER_MS = 5000L;

    /** Welt, für die zuletzt angefragt wurde. Eine neue Welt löst den nächsten Abruf aus. */
    private static Object world;
    /**
     * 0 means no request is planned; a waitUntil of 0 means no answer is expected.
     */
    private static long askAt;
    private static long waitUntil;

    /** Spieltyp laut letzter locraw-Antwort. */
    private static volatile String gametype = "";
    /** Modus laut locraw; leer, wenn die Antwort einen Lobbynamen trägt. */
    private static volatile String mode = "";
    /** Positiv bestätigte Locraw-Lobby. */
    private static volatile boolean confirmedLobby;

    private static volatile String map = "";
    /** Server laut locraw. */
    private static volatile String server = "";

    /** Bestätigte Hypixel-Lobby in der aktuellen Welt. */
    public static boolean lobby(Minecraft mc) {
        // Comparing world ensures the confirmation belongs to the current world.
        return mc.field_71441_e != null && world == mc.field_71441_e && ServerGuard.isHypixel()
                && confirmedLobby;
    }

    /** Laufende BedWars-Partie laut letzter Antwort. */
    public static boolean bedwarsGame() {
        // mode is emptied when a lobbyname is present, so lobby answers never count as a game.
        return "BEDWARS".equals(gametype) && !mode.isEmpty() && !"LOBBY".equals(mode);
    }

    /** Modusname einer laufenden BedWars-Partie; außerhalb {@code ""}. */
    public static String bedwarsMode() {
        return bedwarsGame() ? mode : "";
    }

    /** Server der laufenden BedWars-Partie in dieser Welt; außerhalb {@code ""}. */
    public static String gameServer(Minecraft mc) {
        return world == mc.field_71441_e && bedwarsGame() ? server : "";
    }

    /** Kartenname laut letzter Antwort. */
    public static String map() { return map; }

    @SubscribeEvent
    public void onTick(TickEvent.ClientTickEvent event) {
        if (event.phase != TickEvent.Phase.END) return;
        Minecraft mc = Minecraft.func_71410_x();
        // Neue Welt: Zustand zurücksetzen und auf Hypixel eine Anfrage planen
        if (mc.field_71441_e != world) {
            world = mc.field_71441_e;
            // Reset first so values from the previous world are never reported.
            server = ""; map = ""; mode = ""; gametype = ""; confirmedLobby = false; waitUntil = 0;
            // Only in multiplayer on Hypixel. A change at time t sends /locraw at t+1500 ms at the
            // earliest.
            askAt = (mc.field_71441_e != null && !mc.func_71356_B() && ServerGuard.isHypixel())
                    ? System.currentTimeMillis() + DELAY_MS : 0;
        }
        // Waits for field_71439_g. askAt is cleared so the request goes out once, with replies
        // accepted for 5000 ms after sending.
        if (askAt > 0 && System.currentTimeMillis() >= askAt && mc.field_71439_g != null) {
            askAt = 0;
            waitUntil = System.currentTimeMillis() + ANSWER_MS;
            mc.field_71439_g.func_71165_d("/locraw");
        }
    }

    /**
     * Fängt nur die JSON-Antwort ab, die innerhalb des Antwortfensters nach unserer
     * Anfrage ankommt; andere Zeilen bleiben unberührt.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public void onChat(ClientChatReceivedEvent event) {
        // Type 2 messages are ignored.
        if (waitUntil == 0 || event.type == 2 || event.message == null) return;
        // An expired window is only noticed on the next chat message.
        if (System.currentTimeMillis() > waitUntil) { waitUntil = 0; return; }
        String msg = EnumChatFormatting.func_110646_a(event.message.func_150260_c()).trim();
        if (msg.startsWith("{") && msg.contains("\"server\"")) {
            // waitUntil is cleared before parsing, so a malformed reply still ends the wait. The
            // line is cancelled and does not appear in chat.
            waitUntil = 0;
            event.setCanceled(true);
            try {
                JsonObject o = new JsonParser().parse(msg).getAsJsonObject();
                server = str(o, "server"); gametype = str(o, "gametype");
                // Mit Lobbynamen gilt "mode" nicht als Spielmodus
                mode = o.has("lobbyname") ? "" : str(o, "mode");
                map = str(o, "map");
                // ohne Server keine bestätigte Lobby
                confirmedLobby = !server.isEmpty() && ((o.has("lobbyname") && !str(o, "lobbyname").isEmpty())
                        || "LOBBY".equals(mode));
            } catch (Exception e) { BwLog.LOG.warn("locraw: " + e); }
        }
    }

    private static String str(JsonObject o, String k) {
        return o.has(k) && o.get(k).isJsonPrimitive() ? o.get(k).getAsString() : "";
    }
}
