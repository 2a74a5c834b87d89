/*
 * Remembers a star level per lower-cased player name. Levels are read from bracketed star tags in
 * tab display names and at the start of chat lines. They are kept in a map capped at MAX_ENTRIES
 * that drops the least recently used name. There is one shared instance, onChat receives chat
 * events through @SubscribeEvent, and map reads and writes synchronize on that instance.
 */
package de.dranetor.client.stats.feature;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.util.EnumChatFormatting;
import net.minecraftforge.client.event.ClientChatReceivedEvent;
import net.minecraftforge.fml.common.eventhandler.SubscribeEvent;

/** Speichert Sterne aus Tab und Lobbychat pro Minecraft-Username. */
public final class StarTracker {
    private static final StarTracker INSTANCE = new StarTracker();
    private static final Pattern STAR = Pattern.compile("\\[(\\d{1,4})[^\\]\\d\\s]{1,2}\\]");
    private static final Pattern CHAT = Pattern.compile("^(?:\\[[A-Za-z ]+\\]\\s*){0,2}\\[(\\d{1,4})[^\\]\\d\\s]{1,2}\\]\\s*(?:\\[[^\\]]+\\]\\s*)?([A-Za-z0-9_]{1,16})\\s*:");
    /** Obergrenze; die am laengsten nicht genutzten Eintraege fallen raus. */
    private static final int MAX_ENTRIES = 2_000;
    /**
     * Access order (third constructor argument true) means getStar also refreshes a name, so at
     * 2,001 names the one longest neither read nor written is removed.
     */
    private final Map<String, Integer> stars = new LinkedHashMap<String, Integer>(256, 0.75f, true) {
        @Override protected boolean removeEldestEntry(Map.Entry<String, Integer> eldest) { return size() > MAX_ENTRIES; }
    };
    private StarTracker() {}
    public static StarTracker get() { return INSTANCE; }
    public synchronized Integer getStar(String name) { return name == null ? null : stars.get(name.toLowerCase(Locale.ROOT)); }
    private synchronized void put(String name, int value) { stars.put(name.toLowerCase(Locale.ROOT), value); }
    public static boolean hasStar(String displayName) { return displayName != null && STAR.matcher(strip(displayName)).find(); }
    public void readTab(String name, String displayName) {
        if (displayName == null) return;
        Matcher matcher = STAR.matcher(strip(displayName));
        // The first star tag found wins, and its at most four digits cannot overflow parseInt; a
        // display name without a tag keeps the previous value.
        if (matcher.find()) put(name, Integer.parseInt(matcher.group(1)));
    }
    @SubscribeEvent public void onChat(ClientChatReceivedEvent event) {
        // Type 2 messages are skipped; for others the star is group 1 and the name group 2, e.g.
        // "[VIP] [250✫] Foo: hi" stores foo -> 250.
        if (event.type == 2 || event.message == null) return;
        Matcher matcher = CHAT.matcher(strip(event.message.func_150260_c()));
        if (matcher.find()) put(matcher.group(2), Integer.parseInt(matcher.group(1)));
    }
    private static String strip(String value) { String clean = EnumChatFormatting.func_110646_a(value); return clean == null ? "" : clean.trim(); }
}
