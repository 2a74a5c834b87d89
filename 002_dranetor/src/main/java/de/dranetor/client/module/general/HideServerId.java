/*
 * Replaces server identifiers such as "mini123A" with a configurable text, in sidebar team
 * prefixes and suffixes and optionally in certain server-transfer chat lines. apply() rewrites
 * every scoreboard team at the end of each client tick and before the full overlay renders, so
 * values the server sets again are replaced before they are drawn. onChat() swaps matching
 * messages for a new plain text component. Both paths do nothing while the hidden enabled setting
 * is off.
 */
package de.dranetor.client.module.general;

import de.dranetor.client.core.Category;
import de.dranetor.client.core.Module;
import de.dranetor.client.core.SafeEvents;
import de.dranetor.client.setting.BoolSetting;
import de.dranetor.client.setting.TextSetting;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.client.Minecraft;
import net.minecraft.scoreboard.ScorePlayerTeam;
import net.minecraft.util.ChatComponentText;
import net.minecraftforge.client.event.ClientChatReceivedEvent;
import net.minecraftforge.client.event.RenderGameOverlayEvent;
import net.minecraftforge.fml.common.eventhandler.SubscribeEvent;
import net.minecraftforge.fml.common.gameevent.TickEvent;

public final class HideServerId extends Module {

    /**
     * Hidden from the settings list because init() binds it as the module's enabled state.
     */
    static final BoolSetting ON = (BoolSetting) new BoolSetting("enabledState", "Aktiv", false).hidden();
    /**
     * At most 16 characters; a null value is treated as an empty replacement.
     */
    static final TextSetting REPLACE = new TextSetting("replace", "Ersatz-Text", "BWC").maxLength(16);
    /**
     * Affects only onChat(); sidebar replacement does not depend on it.
     */
    static final BoolSetting CHAT = new BoolSetting("chat", "Auch im Chat verstecken", true);

    public HideServerId() {
        super("hideserverid", "Server-ID verstecken",
              "Versteckt die Server-Nummer in Seitenleiste und Chat (gegen Sniper).", Category.STREAMER);
    }

    @Override public String icon() { return "mask"; }

    // Server-ID im Team-Praefix/-Suffix der Seitenleiste hinter dem Farbcode §8;
    // der Farbcode (Gruppe 1) bleibt beim Ersetzen erhalten.
    private static final Pattern SIDEBAR_ID =
        Pattern.compile("(§8\\s*)(m|mini|mega|lobby)\\d{1,4}[A-Z]{0,3}\\b");

    @Override
    public void init() {
        bindEnabled(ON::get, ON::set);
        add(REPLACE.desc("Was statt der Nummer angezeigt wird"));
        add(CHAT.desc("\"Sending you to mini123A\" wird zu \"Sending you to BWC\""));
        SafeEvents.register(this);
    }

    /**
     * Group 1 keeps "§8" and any following whitespace, so "§8 mini123A" with the replacement BWC
     * becomes "§8 BWC". The id must end at a word boundary, so "mini12345" does not match. Null or
     * empty input is returned unchanged.
     */
    private static String clean(final String s) {
        if (s == null || s.isEmpty()) return s;
        final Matcher m = SIDEBAR_ID.matcher(s);
        // quoteReplacement makes '$' or '\' in the setting literal.
        return m.find() ? m.replaceAll("$1" + Matcher.quoteReplacement(REPLACE.get() == null ? "" : REPLACE.get())) : s;
    }

    /** Ersetzt die Server-ID in Praefix und Suffix aller Scoreboard-Teams. */
    private static void apply() {
        if (!ON.on()) return;
        final Minecraft mc = Minecraft.func_71410_x();
        if (mc.field_71441_e == null) return;
        // Setters run only when the text actually changed, so unchanged teams are not rewritten
        // every tick.
        for (final ScorePlayerTeam t : mc.field_71441_e.func_96441_U().func_96525_g()) {
            final String p = t.func_96668_e(), s = t.func_96663_f();
            final String np = clean(p), ns = clean(s);
            if (np != null && !np.equals(p)) t.func_96666_b(np);
            if (ns != null && !ns.equals(s)) t.func_96662_c(ns);
        }
    }

    @SubscribeEvent
    public void onTick(final TickEvent.ClientTickEvent e) {
        // Limited to the END phase so the rewrite runs once per tick.
        if (e.phase != TickEvent.Phase.END) return;
        apply();
    }

    @SubscribeEvent
    public void onOverlay(final RenderGameOverlayEvent.Pre e) {
        // Only the ALL element, which fires once per overlay render, triggers a pass.
        if (e.type == RenderGameOverlayEvent.ElementType.ALL) apply();
    }

    // Server-ID in Chat-Nachrichten wie "Sending you to mini123A".
    private static final Pattern CHAT_ID =
        Pattern.compile("(?:(?<=§[0-9a-fk-orA-FK-OR])|\\b)(mini|mega|m|lobby)\\d{1,4}[A-Z]{0,3}\\b");

    @SubscribeEvent
    public void onChat(final ClientChatReceivedEvent e) {
        // Messages of type 2, the action-bar slot in this event, are left alone.
        if (!ON.on() || !CHAT.on() || e.type == 2) return;
        // The formatted text keeps the § codes, which CHAT_ID's lookbehind relies on.
        final String f = e.message.func_150254_d();
        // Only these three phrases trigger replacement, so other chat that mentions such ids stays
        // unchanged.
        if ((f.contains("Sending you to") || f.contains("Du wirst nach")
                || f.contains("You are currently connected to server"))) {
            // The lookbehind allows a match right after a § code, as in "§amini1", where no word
            // boundary exists between 'a' and 'm'. The whole id is replaced: "Sending you to
            // mini123A!" becomes "Sending you to BWC!".
            final String c = CHAT_ID.matcher(f).replaceAll(Matcher.quoteReplacement(REPLACE.get() == null ? "" : REPLACE.get()));
            if (!c.equals(f)) {
                // The new component is plain text built from the formatted string, so the §
                // colours stay but any click or hover events of the original message are not
                // carried over.
                e.message = new ChatComponentText(c);
            }
        }
    }
}
