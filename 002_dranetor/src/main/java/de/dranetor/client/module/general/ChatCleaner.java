/*
 * Filters and collapses incoming chat at the lowest event priority and skips events that are
 * already cancelled. Each message is stripped of formatting and of a leading "[h:mm]" or
 * "[h:mm:ss]" stamp. filtered() then decides through the lobby, link and custom-word rules whether
 * to cancel it. Surviving lines reach the repeat counter, whose per-instance state (last,
 * lastComponent, count, lastAt) is touched only by onChat.
 */
package de.dranetor.client.module.general;

import de.dranetor.client.core.Category;
import de.dranetor.client.core.Module;
import de.dranetor.client.core.SafeEvents;
import de.dranetor.client.setting.BoolSetting;
import de.dranetor.client.setting.TextSetting;

import java.util.Locale;
import java.util.regex.Pattern;

import net.minecraft.client.Minecraft;
import net.minecraft.util.ChatComponentText;
import net.minecraft.util.EnumChatFormatting;
import net.minecraft.util.IChatComponent;
import net.minecraftforge.client.event.ClientChatReceivedEvent;
import net.minecraftforge.fml.common.eventhandler.EventPriority;
import net.minecraftforge.fml.common.eventhandler.SubscribeEvent;

/**
 * Räumt den Chat auf: {@link #STACK} fasst Wiederholungen zu einer Zeile mit
 * "(xN)" zusammen, {@link #LOBBY} blendet "[MVP+] Name joined the lobby!"-Spam
 * aus. Aktionsleisten-Nachrichten ({@code type == 2}) bleiben unberührt.
 */
public final class ChatCleaner extends Module {

    /**
     * Persisted enabled state, hidden from the settings list and tied to the module through
     * bindEnabled() in init().
     */
    static final BoolSetting ON = (BoolSetting) new BoolSetting("enabledState", "Aktiv", false).hidden();
    static final BoolSetting STACK = new BoolSetting("stack", "Wiederholungen zusammenfassen", true);
    static final BoolSetting LOBBY = new BoolSetting("lobby", "Lobby-Beitritte ausblenden", true);
    static final BoolSetting ADS = new BoolSetting("ads", "Werbung & Links ausblenden", false);
    static final TextSetting WORDS = new TextSetting("words", "Eigene Filterwörter", "")
            .maxLength(200).placeholder("z.B. wort1, wort2");

    /**
     * The fixed chat line ID for the counted copy, so each new count replaces the previous stacked
     * line instead of adding another.
     */
    private static final int STACK_ID = 1113015123;
    private static final Pattern TIME_PREFIX =
            Pattern.compile("^\\[\\d{1,2}:\\d{2}(:\\d{2})?] ");
    /**
     * Matches the join phrase at the end of the line, allowing an optional "!", trailing
     * whitespace and trailing '<' characters.
     */
    private static final Pattern LOBBY_JOIN = Pattern.compile(
            "(joined|spooked into|slid into|entered) the lobby!?\\s*<*$");
    private static final Pattern AD =
            Pattern.compile("(?i)(https?://|www\\.|discord\\.gg|\\.(com|net|org|gg)\\b)");

    private String last = "";
    private IChatComponent lastComponent;
    private int count;
    private long lastAt;

    public ChatCleaner() {
        super("chatcleaner", "Chat-Aufräumer", "Fasst Wiederholungen zusammen (x5) und blendet Lobby-Spam aus", Category.CHAT);
    }

    @Override
    public String icon() {
        return "chat";
    }

    @Override
    public void init() {
        bindEnabled(ON::get, ON::set);
        add(STACK.desc("Gleiche Nachrichten zu einer Zeile mit (x2) zusammenfassen"));
        add(LOBBY.desc("\"[MVP+] Name joined the lobby!\" und ähnliche Zeilen ausblenden"));
        add(ADS.desc("Zeilen mit Links oder Discord-Einladungen ausblenden", "(Achtung: auch Links von Freunden)"));
        add(WORDS.desc("Zeilen mit diesen Wörtern ausblenden (mit Komma getrennt)"));
        SafeEvents.register(this);
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public void onChat(ClientChatReceivedEvent event) {
        Minecraft mc = Minecraft.func_71410_x();
        if (!ON.on()) return;
        if (event.type == 2) return;
        if (event.message == null || event.isCanceled() || mc.field_71456_v == null) return;
        String plain = EnumChatFormatting.func_110646_a(event.message.func_150260_c());
        if (plain == null) return;
        // Removing the stamp lets copies of one message with different times count as repeats.
        String text = TIME_PREFIX.matcher(plain).replaceFirst("").trim(); // Server-Zeit ignorieren
        if (text.isEmpty()) return;

        if (filtered(text)) {
            event.setCanceled(true);
            return;
        }
        if (!STACK.on()) return;

        long now = System.currentTimeMillis();
        // A new run starts when the text differs, when 60 s or more have passed, or when nothing
        // is stored; that line shows normally and is only remembered. For example, the same line
        // at 0 s, 10 s and 75 s gives (x2) at 10 s and a fresh run at 75 s.
        if (!text.equals(last) || now - lastAt >= 60000 || lastComponent == null) {
            last = text;
            lastComponent = event.message;
            lastAt = now;
            count = 1;
            return;
        }
        count++;
        // Each repeat renews lastAt, so the 60 s window is measured from the latest copy.
        lastAt = now;
        event.setCanceled(true);
        // Kopie der ersten Zeile mit angehängtem Zähler unter derselben Chat-ID —
        // Klick-/Hover-Daten bleiben erhalten, das Original bleibt unverändert.
        IChatComponent updated = lastComponent.func_150259_f();
        updated.func_150257_a(new ChatComponentText(" " + EnumChatFormatting.GRAY + "(x" + count + ")"));
        // The first line stays in chat unchanged beside this copy; later repeats overwrite only
        // the copy under STACK_ID.
        mc.field_71456_v.func_146158_b().func_146234_a(updated, STACK_ID);
    }

    /** Zeilen mit ": " (Spieler-Chat) prüft nur Werbung und Filterwörter, übrige auch Lobby-Beitritte. */
    private boolean filtered(String text) {
        if (text.contains(": ")) {
            return ADS.on() && AD.matcher(text).find() || words(text);
        }
        if (LOBBY.on() && LOBBY_JOIN.matcher(text).find()) return true;
        return ADS.on() && AD.matcher(text).find() || words(text);
    }

    /**
     * Splits the setting on commas and matches any non-empty part as a case-insensitive substring.
     * For example, "bed, gg" hides "GG everyone" and also "embedded".
     */
    private static boolean words(String text) {
        String raw = WORDS.get();
        if (raw == null || raw.trim().isEmpty()) return false;
        String low = text.toLowerCase(Locale.ROOT);
        for (String part : raw.split(",")) {
            if (!part.trim().isEmpty() && low.contains(part.trim().toLowerCase(Locale.ROOT))) return true;
        }
        return false;
    }
}
