package de.dranetor.client.module.general;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import de.dranetor.client.ascy.AscyState;
import de.dranetor.client.core.BwLog;
import de.dranetor.client.core.ClientConfig;
import de.dranetor.client.core.JsonFiles;
import de.dranetor.client.module.Changelog;

import java.io.File;

import net.minecraft.client.Minecraft;
import net.minecraftforge.fml.common.eventhandler.SubscribeEvent;
import net.minecraftforge.fml.common.gameevent.TickEvent;

/**
 * „Willkommen zurück"-Moment: nach ≥2 Wochen Pause gibt es beim Joinen einen
 * Comeback-Bonus für Ascy und eine einmalige Ansage, die sich die zuletzt
 * gesehene Changelog-Version merkt.
 */
public final class ReturnWelcome {
    /** 14 Tage Pause reichen für den Moment. */
    private static final long AWAY_MS = 14L * 24 * 3600000L;

    private static File file() { return ClientConfig.dataFile("return-welcome.json"); }
    private static JsonObject data;

    private static synchronized JsonObject data() {
        if (data == null) {
            try {
                data = file().isFile()
                        ? new JsonParser().parse(JsonFiles.read(file())).getAsJsonObject()
                        : new JsonObject();
            } catch (Exception e) { data = new JsonObject(); }
        }
        return data;
    }

    private static synchronized void save() {
        try { JsonFiles.writeAtomic(file(), data().toString()); }
        catch (Exception e) { BwLog.LOG.warn("Willkommen zurück: nicht gespeichert: " + e); }
    }

    private static boolean checked;
    /** Zuletzt gesehene Changelog-Version zum Zeitpunkt der Rückkehr. */
    private static volatile String versionAtReturn = "";
    private static volatile boolean pending;

    private static synchronized void checkOnce() {
        if (checked) return;
        checked = true;
        long now = System.currentTimeMillis();
        // Without a stored lastSeen, as on the first start, no return is detected. 14 days is
        // 1,209,600,000 ms.
        long last = data().has("lastSeen") ? data().get("lastSeen").getAsLong() : 0;
        if (last > 0 && now - last >= AWAY_MS) {
            versionAtReturn = Changelog.lastSeenVersion();
            pending = true;
            // Comeback-Bonus für Ascy.
            AscyState.setComebackBonus(5);
        }
        // lastSeen is rewritten on every check, so the gap is measured from the previous start,
        // not from the last announcement.
        data().addProperty("lastSeen", now);
        save();
    }

    /** Einmal pro Start: ansagen. */
    public static boolean pendingAnnounce() { checkOnce(); return pending; }
    /**
     * pending drops only here, so the announcement stays pending until a caller confirms it.
     */
    public static void markAnnounced() { pending = false; }
    /** Changelog-Version, die vor der Rückkehr zuletzt gesehen wurde. */
    public static String versionAtReturn() { return versionAtReturn; }

    public static final class TickHook {
        /** Kurz nach dem Spawnen des Spielers prüfen (EINMAL pro Start, leise). */
        @SubscribeEvent
        public void onTick(TickEvent.ClientTickEvent e) {
            Minecraft mc = Minecraft.func_71410_x();
            // The check runs on one early tick of the player's life. checkOnce still guards
            // against a repeat, for example after a respawn.
            if (e.phase != TickEvent.Phase.END
                    || mc.field_71439_g == null || mc.field_71439_g.field_70173_aa != 2) return;
            checkOnce();
        }
    }

    /** DEV: „ich war X Tage weg" simulieren (lastSeen zurückdatieren). */
    public static void debugAway(int days) {
        // The long literal keeps days * 86400000 from overflowing int.
        data().addProperty("lastSeen", System.currentTimeMillis() - days * 86400000L);
        save();
        // Clearing checked lets the next tick or pendingAnnounce evaluate the backdated time.
        checked = false;
    }

    /** DEV: Willkommen-zurück ganz zurücksetzen (Ansage erneut nötig). */
    public static void debugReset() {
        // Dropping the cached object makes the next access reload from the deleted file, so it
        // starts empty.
        data = null; checked = false; pending = false;
        file().delete();
    }

    private ReturnWelcome() {}
}
