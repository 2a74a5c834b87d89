/*
 * Keeps a static, process-wide record of who is in the local player's party by reading chat lines:
 * list, join, leave, party chat and disband messages. MEMBERS holds lowercase names and NAMES maps
 * them back to the casing last seen; add fills both, and inParty and members read them. The single
 * chat listener is registered lazily by ensure, which members calls; inParty does not call ensure,
 * so it returns false until the tracker has been registered and matching lines have arrived.
 */
package de.dranetor.client.module.general;

import de.dranetor.client.core.SafeEvents;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.client.Minecraft;
import net.minecraftforge.client.event.ClientChatReceivedEvent;
import net.minecraftforge.fml.common.eventhandler.SubscribeEvent;

public final class PartyTracker {

    /** Mitglieder der aktuellen Party (lowercase) */
    private static final Set<String> MEMBERS = Collections.synchronizedSet(new HashSet<>());
    private static final Map<String, String> NAMES = new ConcurrentHashMap<>(); // lower -> echter Name
    /**
     * Guarded by the synchronized ensure so the listener is registered at most once.
     */
    private static boolean registered;

    /**
     * Optional rank prefix such as "[MVP+] " shared by the patterns below.
     */
    private static final String RANK = "(?:\\[[^\\]]+\\] )?";
    private static final Pattern LIST = Pattern.compile(
            "^Party (?:Leader|Moderators|Members): (.+)$");
    private static final Pattern JOIN = Pattern.compile(
            "^" + RANK + "(\\w{1,16}) joined the party\\.?$");
    /**
     * Example: "You have joined [MVP++] Bob's party!" yields Bob; only the leader is added here,
     * other members come from a later list line.
     */
    private static final Pattern JOINED_YOU = Pattern.compile(
            "^You have joined " + RANK + "(\\w{1,16})'s? party!?$");
    private static final Pattern LEFT = Pattern.compile(
            "^" + RANK + "(\\w{1,16}) (?:has left the party|has been removed from the party|was removed from your party)");
    private static final Pattern CHAT = Pattern.compile(
            "^Party > " + RANK + "(\\w{1,16}): ");
    /**
     * Same as JOIN without the end anchor, so it also catches join lines with trailing text that
     * JOIN rejects.
     */
    private static final Pattern INVITE_ACCEPT = Pattern.compile(
            "^" + RANK + "(\\w{1,16}) joined the party");

    private PartyTracker() { }

    static synchronized void ensure() {
        if (!registered) {
            registered = true;
            SafeEvents.register(new PartyTracker());
        }
    }

    public static boolean inParty(String name) {
        return name != null && MEMBERS.contains(name.toLowerCase(java.util.Locale.ROOT));
    }

    /** Aktuelle Party-Mitglieder (ohne mich) */
    public static List<String> members() {
        ensure();
        List<String> out = new ArrayList<>();
        // Iterating a synchronizedSet requires holding its lock, otherwise a concurrent add from
        // the chat handler could break the loop.
        synchronized (MEMBERS) {
            for (String m : MEMBERS) out.add(NAMES.getOrDefault(m, m));
        }
        Minecraft mc = Minecraft.func_71410_x();
        // The local player's own name is dropped case-insensitively, since CHAT adds it when the
        // player writes in party chat.
        out.removeIf(n -> mc.field_71439_g != null && n.equalsIgnoreCase(mc.field_71439_g.func_70005_c_()));
        Collections.sort(out, String.CASE_INSENSITIVE_ORDER);
        return out;
    }

    private static void add(String name) {
        NAMES.put(name.toLowerCase(java.util.Locale.ROOT), name);
        MEMBERS.add(name.toLowerCase(java.util.Locale.ROOT));
    }

    @SubscribeEvent
    public void onChat(ClientChatReceivedEvent e) {
        if (e.type == 2) return;
        // All § colour codes are removed before matching.
        String m = e.message.func_150260_c().replaceAll("§.", "").trim();

        // Party aufgeloest / verlassen -> Liste leeren
        if (m.startsWith("You left the party") || m.contains("party was disbanded")
            || m.contains("has disbanded the party") || m.startsWith("You are not currently in a party")
            || m.startsWith("You have been kicked from the party")
            || m.startsWith("You are not in a party")) {
            // Only MEMBERS is cleared; NAMES keeps old spellings, which getOrDefault reuses if
            // that name returns.
            MEMBERS.clear();
            return;
        }

        Matcher x = LIST.matcher(m);
        if (x.find()) {
            for (String part : x.group(1).split("●")) {
                // Removes every [..] tag anywhere in the part, then keeps only plain names of 1 to
                // 16 word characters.
                String n = part.replaceAll("\\[[^\\]]+\\]", "").trim();
                if (n.matches("\\w{1,16}")) add(n);
            }
            return;
        }
        // Patterns are tried in this order and the first hit adds group 1; a party chat line
        // counts as proof of membership.
        for (Pattern p : new Pattern[]{JOIN, JOINED_YOU, CHAT, INVITE_ACCEPT}) {
            x = p.matcher(m);
            if (x.find()) { add(x.group(1)); return; }
        }
        x = LEFT.matcher(m);
        // Leave and removal lines delete only the MEMBERS entry.
        if (x.find()) MEMBERS.remove(x.group(1).toLowerCase(java.util.Locale.ROOT));
    }
}
