/*
 * Measures how quickly the player starts a sword swing after an enemy comes into range. The client
 * tick handler watches swing state on every tick. While the module is enabled, it starts a clock
 * when a qualifying player is within 6 blocks and stores the elapsed time on the first swing that
 * begins after that. lines() then shows the newest sample and the integer average of up to ten
 * stored samples.
 */
package de.dranetor.client.module.general;

import de.dranetor.client.core.Bedwars;
import de.dranetor.client.core.SafeEvents;
import de.dranetor.client.setting.BoolSetting;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.item.ItemSword;
import net.minecraftforge.fml.common.eventhandler.SubscribeEvent;
import net.minecraftforge.fml.common.gameevent.TickEvent;

/**
 * Reaktions-Messer: sieht der Spieler einen Gegner im Umkreis von 6 Blöcken, startet
 * eine Uhr; die erste Schwert-Armbewegung darauf stoppt sie. Gezeigt wird die letzte
 * Reaktion und der Schnitt der letzten 10 (Farbe nach Schnitt: <0,5 s, <0,8 s, darüber).
 */
public final class ReactionTime extends SimpleHudModule {

    private final BoolSetting hideIdle = new BoolSetting("hideIdle",
            "Ohne Messung ausblenden", true);

    /**
     * Up to the ten most recent samples in milliseconds; the oldest is dropped first.
     */
    private final List<Long> times = new ArrayList<Long>();
    private long since;           // Beginn der aktuellen Messung (0 = keine)
    /**
     * Time of the last tick with an enemy in range, used to end an encounter after 2 s without
     * one.
     */
    private long lastSeenAt;
    /**
     * Ensures only one sample per encounter; it is reset only when a new clock starts.
     */
    private boolean measured;
    private boolean wasSwinging;
    private int lastSwingInt;

    public ReactionTime() {
        super("reaction", "Reaktions-Messer",
                "Wie schnell du auf einen Gegner in der Nähe reagierst", false, 0.40f, 0.68f);
    }

    @Override
    public String icon() {
        return "stopwatch";
    }

    @Override
    protected void extraSettings() {
        add(hideIdle.desc("Nichts anzeigen, solange es noch keine Messung gibt"));
        SafeEvents.register(this);
    }

    /**
     * Skips the local player, players with field_70128_L set, players for which func_82150_aj is
     * true while func_70694_bm returns null, players beyond range or failing func_70685_l, and
     * teammates during a Bedwars game.
     */
    private static boolean enemyWithin(Minecraft mc, double range) {
        for (Object o : mc.field_71441_e.field_73010_i) {
            EntityPlayer p = (EntityPlayer) o;
            if (p == mc.field_71439_g || p.field_70128_L) continue;
            if (p.func_82150_aj() && p.func_70694_bm() == null) continue;
            if (mc.field_71439_g.func_70032_d(p) > range
                    || !mc.field_71439_g.func_70685_l(p)) continue;
            if (Bedwars.inGame(mc) && Bedwars.isTeammate(mc, p)) continue;
            return true;
        }
        return false;
    }

    @SubscribeEvent
    public void onTick(TickEvent.ClientTickEvent e) {
        if (e.phase != TickEvent.Phase.END) return;
        Minecraft mc = Minecraft.func_71410_x();
        // Without a player or world, any running measurement is dropped.
        if (mc.field_71439_g == null || mc.field_71441_e == null) { since = 0; return; }
        long now = System.currentTimeMillis();
        // immer tracken (sonst weiß man bei der Aktivierung nicht, ob gerade
        // geschwungen wurde): Start des Armschwungs = vorher kein Schwung
        // ODER ein frisch zurückgesetzter Swing-Timer
        boolean sw = mc.field_71439_g.field_82175_bq;
        // A swing counts as starting when the flag turns on, or when field_110158_av drops below
        // its previous value during an ongoing swing.
        boolean swingStart = sw && (!wasSwinging
                || mc.field_71439_g.field_110158_av < lastSwingInt);
        wasSwinging = sw;
        lastSwingInt = mc.field_71439_g.field_110158_av;
        // Swing state above is updated even while disabled, so it is already current when the
        // module is switched on.
        if (!isEnabled()) return;

        if (enemyWithin(mc, 6.0)) {
            lastSeenAt = now;
            if (since == 0) { since = now; measured = false; }
            if (!measured && swingStart
                    && mc.field_71439_g.func_70694_bm() != null
                    && mc.field_71439_g.func_70694_bm().func_77973_b() instanceof ItemSword) {
                // For example, an enemy seen at 10000 ms and a sword swing at 10430 ms gives a 430
                // ms sample.
                long ms = now - since;
                measured = true;
                if (ms < 4000) { // lange Pausen sind keine Reaktion mehr
                    times.add(ms);
                    while (times.size() > 10) times.remove(0);
                }
            }
        } else if (since != 0 && now - lastSeenAt > 2000) {
            since = 0;
        }
    }

    private static String sec(long ms) {
        // The root locale prints a decimal point, so 430 is shown as "0.43 s".
        return String.format(Locale.ROOT, "%.2f s", ms / 1000.0);
    }

    private String text(long last, long avg) {
        // Averages below 500 ms, below 800 ms and above that get three different colour codes.
        String col = avg < 500 ? "§g" : avg < 800 ? "§e" : "§h";
        return label("Reaktion") + col + sec(last) + " §8(Ø " + sec(avg) + ")";
    }

    @Override
    protected List<String> lines() {
        if (times.isEmpty()) {
            return hideIdle.on() ? Collections.<String>emptyList()
                    : Collections.singletonList(label("Reaktion") + "§8–");
        }
        long sum = 0;
        for (long t : times) sum += t;
        // The average uses integer division: samples 400, 450 and 451 sum to 1301, and 1301 / 3
        // gives 433.
        return Collections.singletonList(
                text(times.get(times.size() - 1), sum / times.size()));
    }

    @Override
    protected List<String> preview() {
        return Arrays.asList(text(420, 510));
    }
}
