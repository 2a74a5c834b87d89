package de.dranetor.client.module.general;

import de.dranetor.client.core.Bedwars;
import de.dranetor.client.core.SafeEvents;
import de.dranetor.client.setting.BoolSetting;
import de.dranetor.client.setting.SliderSetting;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.item.ItemSword;
import net.minecraftforge.fml.common.eventhandler.SubscribeEvent;
import net.minecraftforge.fml.common.gameevent.TickEvent;

/**
 * Zeigt, welcher Anteil deiner Schlaege im Kampf tatsaechlich trifft - gemessen ueber ein
 * gleitendes Zeitfenster. Ein Schlag gilt als Treffer, wenn er innerhalb kurzer Zeit danach schon
 * Schaden macht (Hurt-Flag, ueber den HitTracker).
 */
public final class HitAccuracy extends SimpleHudModule {

    /**
     * Window length in seconds. trim() turns it into milliseconds each tick.
     */
    private final SliderSetting window = new SliderSetting("window", "Zeitfenster", 10.0, 60.0, 5.0, 25.0);
    private final SliderSetting minSwings = new SliderSetting("minSwings", "Anzeigen ab", 2.0, 10.0, 1.0, 3.0);
    private final BoolSetting hideIdle = new BoolSetting("hideIdle", "Ohne Kampf ausblenden", true);

    private final List<Long> swings = new ArrayList<>();
    private final List<Long> hits   = new ArrayList<>();
    private boolean wasSwinging;
    private int lastSwingInt;
    private long lastHitCount;

    public HitAccuracy() {
        super("accuracy", "Trefferquote", "Wie viele deiner Schwerthiebe im Kampf treffen", false, 0.4f, 0.62f);
    }

    @Override public String icon() { return "hitmark"; }

    @Override
    protected void extraSettings() {
        add(window.suffix(" s").desc("Die Quote gilt f\u00fcr die letzten so vielen Sekunden"));
        add(minSwings.suffix(" Schl\u00e4ge").desc("Erst ab so vielen Schl\u00e4gen im Fenster anzeigen")
            .visibleIf(hideIdle::on));
        add(hideIdle.desc("Nichts anzeigen, solange du nicht k\u00e4mpfst"));
        // get() registers the shared tracker on its first call, so hits are counted from the first
        // tick onward.
        HitTracker.get(); // sorgt fuer den einmaligen Tracker-Start
        SafeEvents.register(this);
    }

    /** Schlaege nur zaehlen, wenn ein Gegner in Reichweite ist. */
    private static boolean enemyNear(Minecraft mc) {
        for (EntityPlayer p : mc.field_71441_e.field_73010_i) {
            if (p == mc.field_71439_g || p.field_70128_L) continue;
            if (p.func_82150_aj() && p.func_70694_bm() == null) continue; // unsichtbar und ohne Item in der Hand
            if (mc.field_71439_g.func_70032_d(p) <= 5.2f && (!Bedwars.inGame(mc) || !Bedwars.isTeammate(mc, p))) return true;
        }
        return false;
    }

    @SubscribeEvent
    public void onTick(TickEvent.ClientTickEvent e) {
        Minecraft mc = Minecraft.func_71410_x();
        if (e.phase != TickEvent.Phase.END) return;
        // Without a player or world, old timestamps are dropped so they never carry into the next
        // session.
        if (mc.field_71439_g == null || mc.field_71441_e == null) { swings.clear(); hits.clear(); return; }
        long now = System.currentTimeMillis();

        // Treffer: Hurt-Flag auf dem angegriffenen Ziel (HitTracker).
        long hc = HitTracker.get().hitCount();
        // Adds one timestamp for each hit counted since the previous tick. hitCount only ever
        // grows, so the difference is never negative.
        if (hc > lastHitCount) for (long i = lastHitCount; i < hc; i++) hits.add(now);
        lastHitCount = hc;

        // Schlaege: neue Hauen-Animation zaehlen - aber nur mit Schwert in der Hand und Gegner in
        // Reichweite. Schlaege ohne Gegner in der Naehe wuerden die Quote kuenstlich ruinieren.
        boolean sw = mc.field_71439_g.field_82175_bq;
        // A new swing is either the flag turning on, or field_110158_av falling below last tick's
        // value, which means a restart while the flag stayed set.
        if (sw && (!wasSwinging || mc.field_71439_g.field_110158_av < lastSwingInt) && isEnabled()
            && mc.field_71439_g.func_70694_bm() != null && mc.field_71439_g.func_70694_bm().func_77973_b() instanceof ItemSword
            && enemyNear(mc))
            swings.add(now);
        wasSwinging = sw;
        lastSwingInt = mc.field_71439_g.field_110158_av;

        trim(now);
    }

    private void trim(long now) {
        // Both lists are only appended with the current time, so they stay time-ordered and
        // trimming from the front is enough. Example: with 25 s, entries older than now - 25000 ms
        // go.
        long cut = now - ((long) window.value() * 1000L);
        while (!swings.isEmpty() && swings.get(0) < cut) swings.remove(0);
        while (!hits.isEmpty()   && hits.get(0)   < cut) hits.remove(0);
    }

    private String text(int h, int s) {
        // With s == 0 the quote is 0, which avoids a division by zero. Example 13/21: 61.9, shown
        // as 62 and coloured by the 50 to 70 band.
        double q = s == 0 ? 0 : Math.min(100, (h * 100.0) / s);
        String col = q >= 70 ? "\u00a7g" : q >= 50 ? "\u00a7e" : "\u00a7h";
        return label("Treffer") + col + Math.round(q) + " % \u00a78(" + h + "/" + s + ")";
    }

    @Override protected List<String> lines() {
        int s = swings.size();
        // Hits are recorded without the sword, enemy and enabled checks that swings need, so they
        // can exceed swings. They are clamped here to keep the quote at most 100 %.
        int h = Math.min(hits.size(), s);
        // minSwings only applies while hideIdle is on, matching the visibleIf on its setting.
        if (hideIdle.on() && s < minSwings.value()) return Collections.emptyList();
        return Collections.singletonList(text(h, s));
    }

    @Override protected List<String> preview() { return Collections.singletonList(text(13, 21)); }
}
