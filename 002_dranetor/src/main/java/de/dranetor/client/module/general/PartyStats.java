/*
 * Prints a one-line stats summary in chat for names found in "Party Leader/Moderators/Members:"
 * list lines or "X joined the party" lines, while the hidden ON setting is true. onChat extracts
 * names and passes each to show, which skips the local player, throttles repeats per name for a
 * minute, and resolves a UUID either from the tab list or through a Mojang lookup on a background
 * thread. StatsManager then delivers PlayerStats to print, which formats the line inside
 * func_152344_a. The shown map is shared by every show call and keyed by lowercase name.
 */
package de.dranetor.client.module.general;

import com.mojang.authlib.GameProfile;

import de.dranetor.client.core.Category;
import de.dranetor.client.core.Module;
import de.dranetor.client.core.SafeEvents;
import de.dranetor.client.setting.BoolSetting;
import de.dranetor.client.setting.InfoSetting;
import de.dranetor.client.stats.api.MojangApi;
import de.dranetor.client.stats.api.PlayerStats;
import de.dranetor.client.stats.api.StatsManager;
import de.dranetor.client.stats.feature.TabHandler;
import de.dranetor.client.stats.util.Fmt;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.client.Minecraft;
import net.minecraft.util.EnumChatFormatting;
import net.minecraftforge.client.event.ClientChatReceivedEvent;
import net.minecraftforge.fml.common.eventhandler.SubscribeEvent;

public final class PartyStats extends Module {

    /**
     * Defaults to false, so the module does nothing until enabled.
     */
    static final BoolSetting ON = (BoolSetting) new BoolSetting("enabledState", "Aktiv", false).hidden();

    private static final Pattern LIST = Pattern.compile("^Party (Leader|Moderators|Members): (.+)$");

    private static final Pattern JOIN = Pattern.compile(
            "^(?:\\[[^\\]]+\\] )?(\\w{1,16}) joined the party\\.?$");

    private static final Pattern NAME = Pattern.compile("^\\w{1,16}$");

    /**
     * One daemon thread: Mojang lookups run one after another and do not keep the JVM alive on
     * exit.
     */
    private static final ExecutorService POOL = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "bwclient-party");
        t.setDaemon(true);
        return t;
    });

    /**
     * Lowercase player name mapped to the time in ms of the last accepted show; entries are never
     * removed here.
     */
    private final Map<String, Long> shown = new HashMap<>();

    public PartyStats() {
        super("partystats", "Party-Stats",
                "Party-Stats im Chat bei /p list und Beitritt", Category.SOZIAL);
    }

    @Override public String icon() { return "stats"; }

    @Override
    public void init() {
        bindEnabled(ON::get, ON::set);
        add(new InfoSetting("how", "So geht's", () -> Arrays.asList(
                "§7Schreib §f/p list §7– die Stats erscheinen darunter.",
                "§7Tritt jemand der Party bei, kommen seine Stats automatisch.")));
        SafeEvents.register(this);
    }

    @SubscribeEvent
    public void onChat(ClientChatReceivedEvent event) {
        if (!ON.on() || event.type == 2 || event.message == null) return;
        String msg = EnumChatFormatting.func_110646_a(event.message.func_150260_c()).trim();

        Matcher m = LIST.matcher(msg);
        if (m.matches()) {
            for (String part : m.group(2).split("●")) {
                // Only a leading [..] rank tag is stripped; e.g. "[VIP] Alex " becomes "Alex",
                // while a part with other leftover text fails NAME and is skipped.
                String n = part.trim().replaceAll("^\\[[^\\]]+\\]\\s*", "").trim();
                if (NAME.matcher(n).matches()) show(n);
            }
            // A list line never falls through to the join check.
            return;
        }
        Matcher j = JOIN.matcher(msg);
        if (j.matches()) show(j.group(1));
    }

    private void show(String name) {
        Minecraft mc = Minecraft.func_71410_x();
        // Nothing runs before the local player exists, and the player's own name is skipped
        // case-insensitively.
        if (mc.field_71439_g == null || name.equalsIgnoreCase(mc.field_71439_g.func_70005_c_())) return;
        // Checked before the timestamp is stored, so a name refused here can still be shown on a
        // later message.
        if (!StatsManager.get().canFetch()) return;
        long now = System.currentTimeMillis();
        Long last = shown.get(name.toLowerCase(Locale.ROOT));
        // Per-name throttle: shown at now=0, the same name at 59 999 ms is skipped and at 60 000
        // ms it goes through. The time is stored before fetching, so a failed lookup also blocks
        // that name for a minute.
        if (last != null && now - last < 60_000L) return;
        shown.put(name.toLowerCase(Locale.ROOT), now);

        // A tab-list profile with an id skips the network lookup and uses the tab's spelling of
        // the name.
        GameProfile inTab = TabHandler.get().findInTab(name);
        if (inTab != null && inTab.getId() != null) {
            StatsManager.get().request(inTab.getId(), inTab.getName(), true, PartyStats::print);
            return;
        }
        // Exceptions and a null profile end the task silently, so no line is printed for that
        // name.
        POOL.submit(() -> {
            try {
                MojangApi.Profile p = MojangApi.lookup(name);
                if (p != null) StatsManager.get().request(p.uuid, p.name, true, PartyStats::print);
            } catch (Exception ignored) { }
        });
    }

    /**
     * A null result prints nothing, and so does any status that is neither NICKED nor accepted by
     * isOk.
     */
    private static void print(PlayerStats s) {
        Minecraft.func_71410_x().func_152344_a(() -> {
            if (s == null) return;
            if (s.status == PlayerStats.Status.NICKED) {
                ProModules.chat("§7Party: §c[NICK] §f" + s.name);
            } else if (s.isOk()) {
                ProModules.chat("§7Party: " + Fmt.star(s.level) + " §f" + s.name
                        + " §7· FKDR " + Fmt.fkdr(s) + " §7· WLR " + Fmt.wlr(s)
                        + " §7· WS " + Fmt.ws(s));
            }
        });
    }
}
