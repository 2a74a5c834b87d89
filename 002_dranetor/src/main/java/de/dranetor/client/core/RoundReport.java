/*
 * Collects lines that other code posts under string keys while a round report is open, then shows
 * them once as a block of chat components. begin() opens the report and, the first time, registers
 * a Ticker through SafeEvents. post, send, shot and xp fill static state guarded by the class
 * lock. On each client tick the Ticker calls tick(), which flushes once the object in
 * field_71441_e has changed and two seconds have passed, or 25 seconds after opening. flush
 * renders the LINES keys first, then any other keys, then the screenshot and copy/card controls,
 * and keeps a plain-text copy for copyLast.
 */
package de.dranetor.client.core;

import de.dranetor.client.gui.SignalText;

import java.awt.Toolkit;
import java.awt.datatransfer.StringSelection;
import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import net.minecraft.client.Minecraft;
import net.minecraft.event.ClickEvent;
import net.minecraft.event.HoverEvent;
import net.minecraft.util.ChatComponentText;
import net.minecraft.util.ChatStyle;
import net.minecraft.util.EnumChatFormatting;
import net.minecraft.util.IChatComponent;
import net.minecraftforge.fml.common.eventhandler.SubscribeEvent;
import net.minecraftforge.fml.common.gameevent.TickEvent;

/**
 * Der Rundenbericht: nach jeder Runde eine kompakte Übersicht.
 *
 * <p>Die Bausteine melden ihre Zeilen bei {@link #post}.
 *
 * <p>Er erscheint kurz nach einem Weltwechsel (Runde vorbei) oder spätestens
 * 25 Sekunden nach dem Öffnen.
 */
public final class RoundReport {

    private RoundReport() {}

    /**
     * The language is checked on every call, so a report uses whatever language is set at flush
     * time.
     */
    private static String tr(String german, String en) {
        return Lang.english() ? en : german;
    }

    /** Modul-Einstellung „Rundenbericht". */
    public static BooleanSupplier enabled = () -> true;

    /** Welche Zeilen gezeigt werden. Standard: alle. */
    public static Predicate<String> show = k -> true;

    // Reihenfolge und Etikett der bekannten Zeilen.
    private static final String[][] LINES = {
            {"runde", "Runde", "Game", "§f"},
            {"ranked", "Ranked", "Ranked", "§d"},
            {"coach", "Kämpfe", "Fights", "§6"},
            {"ki", "KI-Coach", "AI coach", "§d"},
            {"lernen", "Lernpunkte", "Lessons", "§e"},
            {"xp", "XP", "XP", "§b"},
            {"plan", "Tagesplan", "Daily plan", "§a"},
            {"karriere", "Karriere", "Career", "§d"},
            {"event", "Event", "Event", "§6"},
            {"jarvis", "Jarvis", "Jarvis", "§b"},
            {"team", "Team", "Team", "§b"},
            {"ueben", "Üben", "Practice", "§b"},
            {"web", "Web", "Web", "§b"},
            {"pro", "Pro", "Pro", "§3"},
    };

    /** So lange nach einem Weltwechsel wird noch gesammelt, dann erscheint der Bericht. */
    private static final long QUIET_AFTER_WORLD = 2_000L;
    /** Spätestens so lange nach dem Öffnen erscheint der Bericht. */
    private static final long MAX_OPEN = 25_000L;

    /**
     * Insertion order matters: keys not in LINES are shown in the order they were first posted.
     */
    private static final Map<String, List<IChatComponent>> PARTS = new LinkedHashMap<>();
    /**
     * Holds entries of the form "why amount" for the XP hover text.
     */
    private static final List<String> XP_WHY = new ArrayList<>();
    private static int xpTotal;
    /**
     * Zero means no report is open; every collecting method checks this first.
     */
    private static long openedAt;
    /**
     * Zero until tick first sees a world change; only that first change is recorded.
     */
    private static long worldChangedAt;
    /**
     * Captured in begin and compared by identity in tick.
     */
    private static Object world;
    /**
     * Ensures only one Ticker is ever registered.
     */
    private static boolean registered;
    /**
     * Only the latest screenshot is kept, because each shot() call overwrites the previous one.
     */
    private static String shot;
    /**
     * Stays empty until a flush actually shows something; copyLast uses this to tell whether a
     * report exists.
     */
    private static String lastText = "";

    /** Öffnet einen neuen Bericht, falls keiner offen ist. */
    public static synchronized void begin() {
        // While disabled no report opens, so post, xp and shot return false and send shows its
        // line on its own.
        if (!enabled.getAsBoolean())
            return;
        if (!registered) {
            registered = true;
            SafeEvents.register(new Ticker());
        }
        // Calling begin while a report is open keeps that report and its timers. Only a new report
        // clears old data.
        if (openedAt == 0) {
            openedAt = System.currentTimeMillis();
            world = Minecraft.func_71410_x().field_71441_e;
            worldChangedAt = 0;
            PARTS.clear();
            XP_WHY.clear();
            xpTotal = 0;
        }
    }

    /** Ist gerade ein Bericht in Arbeit? */
    public static synchronized boolean open() {
        return openedAt > 0;
    }

    /** Eine Zeile einreihen. Liefert false, wenn kein Bericht offen ist. */
    public static synchronized boolean post(String key, IChatComponent part) {
        // A null part is treated the same as no open report.
        if (openedAt == 0 || part == null)
            return false;
        // Returning true here stops send from falling back to a direct message, so hidden lines
        // disappear completely.
        if (!show.test(key))
            return true; // ausgeblendet: Zeile verfällt still
        // Several parts under the same key are kept in order and later joined with a separator.
        List<IChatComponent> l = PARTS.get(key);
        if (l == null) {
            l = new ArrayList<>();
            PARTS.put(key, l);
        }
        l.add(part);
        return true;
    }

    /**
     * Reiht die Zeile in den offenen Bericht ein; ist keiner offen, geht sie
     * mit dem Präfix direkt in den Chat.
     */
    public static void send(String key, String prefix, IChatComponent body) {
        // post takes the class lock itself; send adds a prefix only on the fallback path.
        if (post(key, body))
            return;
        Minecraft mc = Minecraft.func_71410_x();
        // Nothing is shown while field_71439_g is null. An empty or null prefix sends the body
        // alone.
        if (mc.field_71439_g != null)
            mc.field_71439_g.func_145747_a(
                    prefix != null && !prefix.isEmpty()
                            ? SignalText.component(prefix).func_150257_a(body) : body);
    }

    /**
     * Ein Screenshot fiel: im Bericht statt eigener Meldung.
     *
     * @return false, wenn kein Bericht offen ist
     */
    public static synchronized boolean shot(String file) {
        if (openedAt == 0)
            return false;
        shot = file;
        return true;
    }

    /**
     * Sammelt Runden-XP; im Bericht erscheint die Summe, die Einzelposten
     * als Hover.
     *
     * @return false, wenn kein Bericht offen ist
     */
    public static synchronized boolean xp(int amount, String why) {
        if (openedAt == 0)
            return false;
        // A hidden XP line still counts as handled but adds nothing to the total.
        if (!show.test("xp"))
            return true;
        xpTotal += amount;
        // For example, xp(10, "Kill") then xp(5, "Bed") gives a total of 15, and the hover shows
        // "Kill 10" and "Bed 5".
        XP_WHY.add(why + " " + amount);
        return true;
    }

    private static synchronized void tick() {
        if (openedAt == 0)
            return;
        Minecraft mc = Minecraft.func_71410_x();
        long now = System.currentTimeMillis();
        // For example, if the report opens at t=0 and the world changes at t=10000, the first tick
        // at or after t=12000 flushes. With no world change, the flush happens at t=25000.
        if (worldChangedAt == 0 && mc.field_71441_e != world)
            worldChangedAt = now;
        if ((worldChangedAt > 0 && now - worldChangedAt >= QUIET_AFTER_WORLD) || now - openedAt >= MAX_OPEN)
            flush(mc);
    }

    /** Sammelt alles ein, was in der Runde gemeldet wurde, und zeigt es einmal. */
    private static void flush(Minecraft mc) {
        // openedAt is cleared first, so any calls made after this point go straight out instead of
        // into this report.
        openedAt = 0;
        String file = shot;
        shot = null;
        // If there is nothing to show, or no field_71439_g, the report is dropped silently. begin
        // resets the XP data the next time a report opens.
        if (mc.field_71439_g == null || (PARTS.isEmpty() && xpTotal == 0 && file == null)) {
            PARTS.clear();
            return;
        }
        // XP als eine Zeile, mit der Aufgliederung als Hover.
        if (xpTotal > 0) {
            // The summed XP line goes first, ahead of any components posted directly under "xp".
            List<IChatComponent> l = PARTS.get("xp");
            ChatComponentText sum = SignalText.component("§b+" + xpTotal + " XP");
            sum.func_150255_a(new ChatStyle().func_150209_a(new HoverEvent(HoverEvent.Action.SHOW_TEXT,
                    SignalText.component("§7" + String.join("\n§7", XP_WHY)))));
            List<IChatComponent> nl = new ArrayList<>();
            nl.add(sum);
            if (l != null)
                nl.addAll(l);
            PARTS.put("xp", nl);
        }

        mc.field_71439_g.func_145747_a(SignalText.component(
                "§8§m            §r §b§lAscend §8· §f" + tr("Rundenbericht", "Round report") + " §8§m            "));
        // Rebuilt on every flush; line() appends one text row for each key it shows.
        text = new StringBuilder("Ascend · " + tr("Rundenbericht", "Round report"));
        List<String> done = new ArrayList<>();
        // Every LINES key is marked done even when it has no parts, because line() skips empty
        // keys.
        for (String[] def : LINES) {
            line(mc, def[0], Lang.english() ? def[2] : def[1], def[3]);
            done.add(def[0]);
        }
        // Keys not in LINES are shown in gray, with the raw key as their label.
        for (String key : new ArrayList<>(PARTS.keySet()))
            if (!done.contains(key))
                line(mc, key, key, "§7");
        // Screenshot zum Schluss, mit klarem Weg nach Discord.
        if (file != null) {
            ChatComponentText f = SignalText.component(
                    " §6§l" + tr("Screenshot", "Screenshot") + " §r");
            // The share button runs "/client teilen" with the file name. The open button points to
            // the file inside the screenshots folder under field_71412_D.
            ChatComponentText share = SignalText.component("§d[" + tr("In Discord teilen", "Share to Discord") + "]");
            share.func_150255_a(new ChatStyle()
                    .func_150241_a(new ClickEvent(ClickEvent.Action.RUN_COMMAND, "/client teilen " + file)));
            ChatComponentText open = SignalText.component("§b[" + tr("Öffnen", "Open") + "]");
            open.func_150255_a(new ChatStyle().func_150241_a(new ClickEvent(ClickEvent.Action.OPEN_FILE,
                    new File(new File(mc.field_71412_D, "screenshots"), file).getAbsolutePath())));
            mc.field_71439_g.func_145747_a(f.func_150257_a(share).func_150257_a(SignalText.component(" ")).func_150257_a(open));
        }

        // Teilansicht unter dem Bericht: Text kopieren oder als Bild posten.
        lastText = text.toString();
        ChatComponentText copy = SignalText.component("§7[" + tr("Kopieren", "Copy") + "]");
        copy.func_150255_a(new ChatStyle()
                .func_150241_a(new ClickEvent(ClickEvent.Action.RUN_COMMAND, "/client berichtkopieren"))
                .func_150209_a(new HoverEvent(HoverEvent.Action.SHOW_TEXT,
                        SignalText.component("§7" + tr("Bericht als Text in die Zwischenablage", "Copy report as text")))));
        ChatComponentText card = SignalText.component(" §6[" + tr("Stat-Karte", "Stat card") + "]");
        card.func_150255_a(new ChatStyle()
                .func_150241_a(new ClickEvent(ClickEvent.Action.RUN_COMMAND, "/client karte runde"))
                .func_150209_a(new HoverEvent(HoverEvent.Action.SHOW_TEXT,
                        SignalText.component("§7" + tr("Bild der Runde zum Posten erstellen", "Create a picture of the round to post")))));
        mc.field_71439_g.func_145747_a(SignalText.component(
                "§8§m                                            §r ").func_150257_a(copy).func_150257_a(card));
        // Clears the collected state so the next begin starts from nothing.
        PARTS.clear();
        XP_WHY.clear();
        xpTotal = 0;
    }

    /**
     * Shows one labelled line for a key and adds its plain-text form to text. Keys with no parts
     * produce no output and no text row.
     */
    private static void line(Minecraft mc, String key, String label, String color) {
        List<IChatComponent> l = PARTS.get(key);
        if (l == null || l.isEmpty())
            return;
        // The text form strips colour codes and removes the label. For example, " XP +15 XP"
        // becomes "XP +15 XP" after stripping and trimming, then "+15 XP" after substring(2), and
        // is stored as "XP: +15 XP".
        ChatComponentText line = SignalText.component(" " + color + "§l" + label + " §r");
        for (int i = 0; i < l.size(); i++) {
            if (i > 0)
                line.func_150257_a(SignalText.component(" §8· §r"));
            line.func_150257_a(l.get(i));
        }
        mc.field_71439_g.func_145747_a(line);
        // Kopiertext: Zeile ohne Farbcodes und ohne das vorangestellte Etikett.
        text.append('\n').append(label).append(": ").append(
                EnumChatFormatting.func_110646_a(line.func_150260_c()).trim().substring(label.length()).trim());
    }

    /**
     * Shared between flush and line; it is only meaningful while a flush is running.
     */
    private static StringBuilder text = new StringBuilder();

    /** Kopiert den letzten Rundenbericht als Text in die Zwischenablage. */
    public static void copyLast() {
        Minecraft mc = Minecraft.func_71410_x();
        // Runs without the class lock and reads only the lastText stored by the most recent shown
        // report.
        if (lastText.isEmpty()) {
            mc.field_71439_g.func_145747_a(SignalText.component("§h" + tr("Noch kein Rundenbericht.", "No round report yet.")));
            return;
        }
        // If the clipboard is unavailable, the exception is caught and reported in chat instead.
        try {
            Toolkit.getDefaultToolkit().getSystemClipboard()
                    .setContents(new StringSelection(lastText), null);
            mc.field_71439_g.func_145747_a(SignalText.component("§8» §g" + tr("Rundenbericht kopiert – mit Strg+V einfügen.", "Round report copied – paste with Ctrl+V.")));
        } catch (Exception e) {
            mc.field_71439_g.func_145747_a(SignalText.component("§h" + tr("Kopieren fehlgeschlagen.", "Copying failed.")));
        }
    }

    /**
     * Returns the last report's plain text, or an empty string if nothing has been shown yet.
     */
    public static String debugLastText() {
        return lastText;
    }

    /**
     * Forces the output immediately, skipping the timers, but only when a report is open.
     */
    public static synchronized void debugFlush() {
        if (openedAt > 0)
            flush(Minecraft.func_71410_x());
    }

    /**
     * Registered through SafeEvents from begin. Checking for the END phase means tick() runs once
     * per client tick, not twice.
     */
    public static final class Ticker {
        @SubscribeEvent
        public void onTick(TickEvent.ClientTickEvent e) {
            if (e.phase == TickEvent.Phase.END)
                tick();
        }
    }
}
