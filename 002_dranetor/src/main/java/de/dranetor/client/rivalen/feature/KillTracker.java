/*
 * Turns system chat kill messages into per-opponent kill and death tallies. onChat skips
 * action-bar messages and passes the plain text to handle. handle resolves names against the tab
 * list through KillParser and keeps only kills where exactly one side is the local player. It then
 * updates that opponent's Rival record obtained from RoundTracker and flags RivalStore as changed,
 * leaving the writing to a later saveIfDirty call.
 */
package de.dranetor.client.rivalen.feature;

import com.mojang.authlib.GameProfile;

import de.dranetor.client.rivalen.RivalenMod;
import de.dranetor.client.rivalen.data.Rival;
import de.dranetor.client.rivalen.data.RivalStore;
import de.dranetor.client.rivalen.util.Chat;
import de.dranetor.client.rivalen.util.Tab;

import net.minecraft.client.Minecraft;
import net.minecraftforge.client.event.ClientChatReceivedEvent;
import net.minecraftforge.fml.common.eventhandler.SubscribeEvent;

/**
 * Protokolliert Kills, an denen du beteiligt bist, im Profil des Gegners.
 */
public final class KillTracker {

    /** Einzige Instanz. */
    private static final KillTracker INSTANCE = new KillTracker();

    private KillTracker() {}

    public static KillTracker get() {
        return INSTANCE;
    }

    @SubscribeEvent
    public void onChat(ClientChatReceivedEvent event) {
        // Type 2 is the action bar, so status text never reaches the parser.
        if (event.type == 2 || event.message == null) return;
        try {
            handle(event.message.func_150260_c());
        } catch (Exception e) {
            RivalenMod.LOG.error("Fehler beim Auswerten einer Chat-Nachricht", e);
        }
    }

    private void handle(String text) {
        Minecraft mc = Minecraft.func_71410_x();
        if (!Tab.isActive(mc)) return;
        String self = Tab.selfName(mc);
        // Namen werden ueber die Tab-Liste aufgeloest; nur dort gelistete Spieler zaehlen.
        KillParser.Kill kill = KillParser.parse(text, name -> {
            // Any spelling that matches the local player maps to self, so the later isSelf checks
            // agree; other names become the tab profile's name, and unknown words become null.
            if (Tab.isSelf(mc, name)) return self;
            GameProfile p = Tab.find(mc, name);
            return p != null ? p.getName() : null;
        });
        if (kill == null) return;
        // Both false (two other players) or both true means nothing is recorded.
        boolean iKilled = Tab.isSelf(mc, kill.killer);
        boolean iDied = Tab.isSelf(mc, kill.victim);
        // Nur Kills, an denen du selbst beteiligt bist.
        if (iKilled == iDied) return;

        String otherName = iKilled ? kill.victim : kill.killer;
        GameProfile other = Tab.find(mc, otherName);
        if (other == null || other.getId() == null) return;
        if (other.getId().equals(mc.field_71439_g.func_146103_bH().getId())) return; // niemals ich selbst

        Rival r = RoundTracker.get().getOrCreate(other.getId(), other.getName());
        // Read before counting, so a first fight stays silent: 0:0 to 1:0 sends nothing, 1:0 to
        // 2:0 sends the new balance.
        boolean hadHistory = r.hasHistory();
        if (iKilled) {
            r.kills++;
            if (kill.finalKill) r.finalKills++;
        } else {
            r.deaths++;
            if (kill.finalKill) r.finalDeaths++;
        }
        r.lastSeen = System.currentTimeMillis();
        RivalStore.get().markDirty();

        // Neue Bilanz nur melden, wenn es schon vorher eine Geschichte gab.
        if (hadHistory) {
            Chat.send("§c[Rivalen] §r§7Bilanz gegen " + r.category().color + other.getName() + " §7jetzt " + r.balance());
        }
    }
}
