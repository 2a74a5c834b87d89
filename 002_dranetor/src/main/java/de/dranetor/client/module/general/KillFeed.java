/*
 * Keeps a short, newest-first list of kills and bed breaks parsed from chat and draws it as a
 * right-aligned HUD stack. onChat runs at the lowest priority, turns matched lines into Entry
 * objects through add, and can cancel those chat lines. FeedHud asks visible() for the entries
 * still inside the display time and within the row limit, and uses that same list for its size and
 * drawing. Each row fades and slides in, then fades out, based on the time its entry was created.
 */
package de.dranetor.client.module.general;

import de.dranetor.client.core.Bedwars;
import de.dranetor.client.core.Category;
import de.dranetor.client.core.HudElement;
import de.dranetor.client.core.Module;
import de.dranetor.client.core.SafeEvents;
import de.dranetor.client.gui.Icons;
import de.dranetor.client.gui.Render;
import de.dranetor.client.gui.Theme;
import de.dranetor.client.rivalen.feature.KillParser;
import de.dranetor.client.setting.BoolSetting;
import de.dranetor.client.setting.SliderSetting;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;

import net.minecraft.client.Minecraft;
import net.minecraftforge.client.event.ClientChatReceivedEvent;
import net.minecraftforge.fml.common.eventhandler.EventPriority;
import net.minecraftforge.fml.common.eventhandler.SubscribeEvent;

/** Kleine Liste der letzten Kills und Betten am Bildschirmrand, eigene Einträge hervorgehoben. */
public final class KillFeed extends Module {

    static final BoolSetting ON = (BoolSetting) new BoolSetting("enabledState", "Aktiv", false).hidden();
    static final SliderSetting MAX = new SliderSetting("max", "Einträge", 2, 8, 1, 5);
    static final SliderSetting DURATION = new SliderSetting("duration", "Anzeigedauer", 3, 15, 1, 7);
    static final BoolSetting HIDE_CHAT = new BoolSetting("hideChat", "Kill-Nachrichten im Chat ausblenden", false);
    static final BoolSetting BEDS = new BoolSetting("beds", "Betten zeigen", true);
    static final BoolSetting ONLY_OWN = new BoolSetting("onlyOwn", "Nur eigene Kills/Tode", false);

    private static final class Entry {
        final String left, right;     // links und rechts farbiger Text … in der Mitte Schwert-Icon oder Schild
        /**
         * The time is taken when the entry is constructed, and all later aging is measured from
         * it.
         */
        final boolean fin, bed, self; final long time = System.currentTimeMillis();
        Entry(String left, String right, boolean fin, boolean bed, boolean self) { this.left = left; this.right = right; this.fin = fin; this.bed = bed; this.self = self; }
    }
    private final List<Entry> entries = new ArrayList<>();

    @Override public String icon() { return "sword"; }

    public KillFeed() { super("killfeed", "Kill-Feed", "Kills und Betten kompakt am Bildschirmrand", Category.STATS); }

    @Override
    public void init() {
        bindEnabled(ON::get, ON::set);
        add(MAX.desc("Wie viele Einträge gleichzeitig sichtbar sind"));
        add(DURATION.suffix(" s").desc("Wie lange ein Eintrag stehen bleibt"));
        add(BEDS.desc("Auch zerstörte Betten im Feed"));
        add(ONLY_OWN.desc("Nur Einträge, an denen du beteiligt bist"));
        add(HIDE_CHAT.desc("Kill- und Bett-Meldungen im Chat ausblenden"));
        addHud(new FeedHud());
        SafeEvents.register(this);
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public void onChat(ClientChatReceivedEvent event) {
        Minecraft mc = Minecraft.func_71410_x();
        // Messages that another handler has already cancelled are ignored; the lowest priority
        // lets those handlers run first.
        if (!ON.on() || event.type == 2 || event.message == null || mc.field_71439_g == null || event.isCanceled()) return;
        String s = InsightModules.plain(event);
        String self = mc.field_71439_g.func_70005_c_();
        boolean matched = false;
        KillParser.Kill k = InsightModules.kill(mc, s);
        if (k != null) {
            // A kill counts as matched even when ONLY_OWN filters it out, so HIDE_CHAT still
            // removes it from chat.
            matched = true;
            boolean own = k.killer.equalsIgnoreCase(self) || k.victim.equalsIgnoreCase(self);
            if (!ONLY_OWN.on() || own)
                add(new Entry(InsightModules.colored(k.killer),
                        (k.finalKill ? Bedwars.teamColor(InsightModules.team(k.victim)) + "\u00A7m" : Bedwars.teamColor(InsightModules.team(k.victim))) + k.victim,
                        k.finalKill, false, own));
        } else if (s.startsWith("BED DESTRUCTION")) {
            // Bed lines are hidden from chat even when the regex fails or BEDS is off.
            matched = true;   // auch ohne gültige Zuordnung aus dem Chat halten
            Matcher m = InsightModules.BED.matcher(s);
            if (m.find() && BEDS.on()) {
                int i = Arrays.asList(InsightModules.BED_TEAMS).indexOf(m.group(1));
                char letter = i < 0 ? '?' : "RBGYAWPS".charAt(i);
                boolean own = m.group(2).equalsIgnoreCase(self);
                if (!ONLY_OWN.on() || own)
                    add(new Entry(InsightModules.colored(m.group(2)),
                            Bedwars.teamColor(letter) + "Bett " + Bedwars.teamName(letter),
                            false, true, own));
            }
        }
        if (matched && HIDE_CHAT.on()) event.setCanceled(true);
    }

    private void add(Entry e) {
        // The newest entry goes first and the list is capped at 12, which is more than MAX allows.
        // The on-screen limit is applied later in visible().
        entries.add(0, e);
        while (entries.size() > 12) entries.remove(entries.size() - 1);
    }

    private List<Entry> visible(boolean preview) {
        // The preview shows three fixed sample rows so the HUD editor has something to lay out.
        if (preview) return Arrays.asList(new Entry("\u00A7cSteve", "\u00A79Alex", false, false, false),
                new Entry("\u00A7aDu", "\u00A7e\u00A7mNotch", true, false, true), new Entry("\u00A79Alex", "\u00A7cBett Rot", false, true, false));
        List<Entry> out = new ArrayList<>();
        long now = System.currentTimeMillis();
        for (Entry e : entries) {
            // Rows older than DURATION seconds, or beyond the first MAX rows, are skipped. With
            // MAX 5 and DURATION 7, at most the five newest entries younger than 7000 ms are
            // shown.
            if (now - e.time > DURATION.value() * 1000.0 || out.size() >= MAX.value()) continue;
            out.add(e);
        }
        return out;
    }

    private final class FeedHud extends HudElement {
        FeedHud() { super("killfeed", "Kill-Feed", 0.86f, 0.12f, 0, 0); }
        @Override public boolean shouldRender() { return ON.on() && !visible(false).isEmpty(); }
        @Override public boolean isEditable() { return ON.on(); }
        @Override public boolean hasBackground() { return true; }

        /** Zeile als Kampfsatz: links | Icon | rechts. */
        private int rowWidth(Entry e) { return Render.width(e.left) + Render.width(e.right) + 30; }

        @Override public int width(boolean preview) {
            // The width is at least 60 px so an empty or short feed still has a usable box.
            int w = 60;
            for (Entry e : visible(preview)) w = Math.max(w, rowWidth(e));
            return w;
        }
        /**
         * Each row takes 14 px (a 12 px panel plus a 2 px gap), and at least one row is always
         * reserved.
         */
        @Override public int height(boolean preview) { return Math.max(1, visible(preview).size()) * 14; }

        @Override
        public void render(float x, float y, boolean preview) {
            int w = width(preview);
            long now = System.currentTimeMillis();
            float ry = y;
            for (Entry e : visible(preview)) {
                // Preview rows use a fixed age of 1000 ms, so they are fully faded in and not
                // fading out.
                long age = preview ? 1000 : now - e.time;
                // A row fades in over 150 ms and out over the last 500 ms of its time. With
                // DURATION 7, an age of 6750 ms gives an out value of 0.5.
                float in = Math.min(1f, age / 150f), out = (float) Math.min(1, (DURATION.value() * 1000 - age) / 500.0);
                Render.alpha = Math.max(0f, Math.min(in, out));
                int rw = rowWidth(e);
                // Rows are right-aligned to the box and slide in from 20 px further right while
                // they fade in.
                float rx = x + w - rw + (1 - in) * 20;
                // The player's own rows get a more opaque background and an accent bar.
                panel(rx, ry, rw, 12, 3, bg(e.self ? 190 : 140));
                if (e.self) Render.accentBar(rx, ry, rw, 12, 3, Theme.accent(), Theme.accent());
                Render.text(e.left, rx + 6, ry + 2, 0xFFFFFFFF, true);
                float ix = rx + 10 + Render.width(e.left);
                Icons.draw(e.bed ? "shield" : "sword", ix, ry + 1, 10, e.bed ? 0xFFFACC15 : (e.fin ? 0xFFF87171 : 0xFFD0D0D8));
                Render.text(e.right, ix + 14, ry + 2, 0xFFFFFFFF, true);
                ry += 14;
            }
            // The shared Render.alpha is restored so that later HUD drawing is not faded.
            Render.alpha = 1f;
        }
    }
}
