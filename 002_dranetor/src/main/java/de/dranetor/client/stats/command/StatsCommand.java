/*
 * Handles the client `/stats` command. With no argument, or with "menu" or "gui", it opens the
 * menu on the next tick. A fixed set of subcommands reads or changes config, the blacklist, the
 * stats cache and the hack-alarm summary. Any other first argument is treated as a player name and
 * looked up. Lookups use a profile from the tab list when it has a UUID, and otherwise resolve the
 * name on one background thread. Both paths then hand `print` as the callback to
 * `StatsManager.request`.
 */
package de.dranetor.client.stats.command;

import com.mojang.authlib.GameProfile;

import de.dranetor.client.stats.api.MojangApi;
import de.dranetor.client.stats.api.PlayerStats;
import de.dranetor.client.stats.api.StatsManager;
import de.dranetor.client.stats.cheat.CheckManager;
import de.dranetor.client.stats.config.Blacklist;
import de.dranetor.client.stats.config.ModConfig;
import de.dranetor.client.stats.feature.KeyManager;
import de.dranetor.client.stats.feature.StarTracker;
import de.dranetor.client.stats.feature.TabHandler;
import de.dranetor.client.stats.util.Chat;
import de.dranetor.client.stats.util.Fmt;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Pattern;

import net.minecraft.command.CommandBase;
import net.minecraft.command.ICommandSender;
import net.minecraft.util.BlockPos;

/** {@code /stats} (also opened by Right-Shift): a lookup subcommand plus the flag/blacklist manager. */
public final class StatsCommand extends CommandBase {

    /**
     * Used only for tab completion. The switch in `func_71515_b` decides what actually runs, and
     * it also accepts "gui" and "hacks", which are not offered here.
     */
    private static final List<String> SUBS = Arrays.asList("menu", "hacker", "key", "toggle", "flags",
            "flag", "unflag", "list", "reload", "clearcache", "help");
    /** Allowed player names: 1-16 letters, digits or underscores. */
    private static final Pattern NAME = Pattern.compile("^[A-Za-z0-9_]{1,16}$");

    /**
     * One daemon thread runs name lookups one at a time, in submission order, and does not keep
     * the JVM alive. `Chat.send` is therefore called from this thread, not only from the caller's.
     */
    private final ExecutorService mojang = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "BwStats-Mojang");
        t.setDaemon(true);
        return t;
    });

    @Override
    public String func_71517_b() {
        return "stats";
    }

    @Override
    public String func_71518_a(ICommandSender sender) {
        return "/stats [name|menu|key|toggle|flags|flag|unflag|list|reload|clearcache|help]";
    }

    @Override
    public boolean func_71519_b(ICommandSender sender) {
        return true;
    }

    @Override
    public int func_82362_a() {
        return 0;
    }

    @Override
    public void func_71515_b(ICommandSender sender, String[] args) {
        // The menu is not opened here; `openMenuNextTick` defers it. Since these checks use
        // `equalsIgnoreCase`, "MENU" also opens it.
        if (args.length == 0 || args[0].equalsIgnoreCase("menu") || args[0].equalsIgnoreCase("gui")) {
            TabHandler.get().openMenuNextTick();
            return;
        }
        // The subcommand is lowercased once, so every case below matches regardless of case. A
        // token that matches no case still reaches `lookup` with its original spelling from
        // `args[0]`.
        String sub = args[0].toLowerCase();
        switch (sub) {
            case "help":
                help();
                break;
            case "hacker":
            case "hacks":
                List<String> lines = CheckManager.get().summary();
                Chat.send("\u00a76[Stats] \u00a7r" + (lines.isEmpty()
                        ? "\u00a7aKeine Hack-Alarme in dieser Runde." : "\u00a7cHack-Alarme in dieser Runde:"));
                for (String l : lines) Chat.send(" " + l);
                break;
            case "key":
                // All words after "key" are joined with no separator, so `/stats key ab cd` passes
                // "abcd" to `KeyManager.apply`.
                if (args.length < 2) { Chat.send("\u00a76[Stats] \u00a7r\u00a7cBenutzung: /stats key <KEY>"); return; }
                KeyManager.apply(String.join("", Arrays.copyOfRange(args, 1, args.length)));
                break;
            case "toggle":
                // The flag is flipped and then saved immediately. Only when it turns off does
                // `restoreAll` run, before the status message is sent.
                ModConfig.displayEnabled = !ModConfig.displayEnabled;
                ModConfig.save();
                if (!ModConfig.displayEnabled) TabHandler.get().restoreAll();
                Chat.send("\u00a76[Stats] \u00a7rTab-Anzeige " + (ModConfig.displayEnabled ? "\u00a7aan" : "\u00a7caus"));
                break;
            case "flags":
                ModConfig.flagsEnabled = !ModConfig.flagsEnabled;
                ModConfig.save();
                Chat.send("\u00a76[Stats] \u00a7rFlag-System " + (ModConfig.flagsEnabled ? "\u00a7aan" : "\u00a7caus"));
                break;
            case "flag":
                // Needs a name that passes `NAME` and at least one reason word. The reason words
                // are rejoined with spaces, so `/stats flag Foo auto click` stores "auto click"
                // for "Foo". `recheck` then runs on that name right after the add.
                if (args.length < 3 || !NAME.matcher(args[1]).matches()) { Chat.send("\u00a76[Stats] \u00a7r\u00a7cBenutzung: /stats flag <name> <grund>"); return; }
                String reason = String.join(" ", Arrays.copyOfRange(args, 2, args.length));
                Blacklist.add(args[1], reason);
                TabHandler.get().recheck(args[1]);
                Chat.send("\u00a76[Stats] \u00a7r\u00a7c" + args[1] + " \u00a77zur Blacklist hinzugefügt: \u00a7f" + reason);
                break;
            case "unflag":
                // Unlike "flag", the name is not checked against `NAME`. The boolean from
                // `Blacklist.remove` picks between the removed and not-listed messages.
                if (args.length < 2) { Chat.send("\u00a76[Stats] \u00a7r\u00a7cBenutzung: /stats unflag <name>"); return; }
                Chat.send("\u00a76[Stats] \u00a7r" + (Blacklist.remove(args[1])
                        ? "\u00a7a" + args[1] + " \u00a77von der Blacklist entfernt."
                        : "\u00a77" + args[1] + " steht nicht auf der Blacklist."));
                break;
            case "list":
                Map<String, String> all = Blacklist.all();
                // The header shows the entry count, then one chat line per name–reason pair. An
                // empty blacklist prints only the header, with "(0)".
                Chat.send("\u00a76[Stats] \u00a7rBlacklist (" + all.size() + "):");
                for (Map.Entry<String, String> e : all.entrySet())
                    Chat.send(" \u00a7c" + e.getKey() + " \u00a77" + "\u2013" + " \u00a7f" + e.getValue());
                break;
            case "reload":
                ModConfig.reload();
                Chat.send("\u00a76[Stats] \u00a7r\u00a7aConfig neu geladen.");
                break;
            case "clearcache":
                StatsManager.get().clearCache();
                Chat.send("\u00a76[Stats] \u00a7r\u00a7aCache geleert.");
                break;
            default:
                // Every unrecognised first word is a lookup target; extra arguments are ignored.
                lookup(args[0]);
        }
    }

    private void help() {
        Chat.send("\u00a76\u00a7lTab-Stats & Flags");
        Chat.send("\u00a7e/stats \u00a77oder \u00a7eRechts-Shift \u00a77\u2013 Menü öffnen (Ascend)");
        Chat.send("\u00a7e/stats <name> \u00a77\u2013 Stats eines Spielers");
        Chat.send("\u00a7e/stats hacker \u00a77\u2013 Hack-Alarme dieser Runde");
        Chat.send("\u00a7e/stats key <KEY> \u00a77\u2013 Hypixel-API-Key setzen");
        Chat.send("\u00a7e/stats toggle \u00a77\u2013 Tab-Anzeige an/aus");
        Chat.send("\u00a7e/stats flags \u00a77\u2013 Flag-System an/aus");
        Chat.send("\u00a7e/stats flag <name> <grund> \u00a77\u2013 auf die Blacklist");
        Chat.send("\u00a7e/stats unflag <name> \u00a77\u2013 von der Blacklist");
        Chat.send("\u00a7e/stats list \u00a77\u2013 Blacklist anzeigen");
        Chat.send("\u00a7e/stats reload \u00a77| \u00a7e/stats clearcache");
    }

    /** Resolve via tab data first (has UUID directly), fall back to Mojang, then fetch + print stats. */
    private void lookup(String input) {
        // Validation runs before any tab or network lookup. "Steve_1" passes; "a-b", an empty
        // string or a 17-character name are rejected with a message.
        if (!NAME.matcher(input).matches()) {
            Chat.send("\u00a76[Stats] \u00a7r\u00a7cUngültiger Spielername: " + input);
            return;
        }
        // A tab entry needs a non-null id to be used. Otherwise the code falls through to the
        // Mojang lookup even though the player is in the tab list.
        GameProfile inTab = TabHandler.get().findInTab(input);
        if (inTab != null && inTab.getId() != null) {
            StatsManager.get().request(inTab.getId(), inTab.getName(), true, StatsCommand::print);
            return;
        }
        Chat.send("\u00a76[Stats] \u00a7r\u00a77Lade Stats von " + input + " ...");
        // The Mojang request runs on the `mojang` thread so the caller is not blocked. A null
        // profile means the name was not found. An `IOException` is reported with its message, and
        // `request` is then not called.
        mojang.submit(() -> {
            try {
                MojangApi.Profile p = MojangApi.lookup(input);
                if (p == null) {
                    Chat.send("\u00a76[Stats] \u00a7r\u00a7cSpieler \u00a7f" + input + " \u00a7cnicht gefunden.");
                    return;
                }
                StatsManager.get().request(p.uuid, p.name, true, StatsCommand::print);
            } catch (IOException e) {
                Chat.send("\u00a76[Stats] \u00a7r\u00a7cFehler: " + e.getMessage());
            }
        });
    }

    /**
     * The callback's output depends on `stats.status`: NICKED and ERROR each print one line and
     * return, and every other status prints the full block. For ERROR, a star level known to
     * `StarTracker` is shown alongside the error; otherwise only the error text is shown.
     */
    private static void print(PlayerStats stats) {
        final String d = " \u00a77\u2013 ";
        switch (stats.status) {
            case NICKED:
                Chat.send("\u00a76[Stats] \u00a7r\u00a7c[NICK] \u00a7f" + stats.name + " \u00a77hat keine API-Daten (genickt oder nie auf Hypixel).");
                return;
            case ERROR:
                Integer star = StarTracker.get().getStar(stats.name);
                if (star != null) Chat.send("\u00a76[Stats] \u00a7r" + Fmt.star(star) + " \u00a7f" + stats.name + " \u00a78(nur Stern " + "\u2013" + " " + stats.error + ")");
                else Chat.send("\u00a76[Stats] \u00a7r\u00a7cFehler bei " + stats.name + ": " + stats.error);
                return;
            default:
                Chat.send("\u00a77\u00a7m-----\u00a7r " + Fmt.star(stats.level) + " \u00a7f" + stats.name + " \u00a77\u00a7m-----");
                Chat.send("\u00a77FKDR: " + Fmt.fkdr(stats) + " \u00a77(" + stats.finalKills + " FK / " + stats.finalDeaths + " FD)");
                Chat.send("\u00a77WLR: " + Fmt.wlr(stats) + " \u00a77(" + stats.wins + " W / " + stats.losses + " L)");
                Chat.send("\u00a77Winstreak: " + Fmt.ws(stats));
                // The blacklist reason is appended only to a full stats block, looked up by the
                // name the stats carry.
                String bl = Blacklist.getReason(stats.name);
                if (bl != null) Chat.send("\u00a74\u26a0 Blacklist" + d + "\u00a7c" + bl);
        }
    }

    /**
     * For the first argument, the subcommands plus current tab names are passed to
     * `func_175762_a`. For the second argument, "unflag" offers blacklisted names and "flag"
     * offers tab names. Any other position gets an empty list.
     */
    @Override
    public List<String> func_180525_a(ICommandSender sender, String[] args, BlockPos pos) {
        if (args.length == 1) {
            List<String> opts = new ArrayList<>(SUBS);
            opts.addAll(TabHandler.get().tabNames());
            return func_175762_a(args, opts);
        }
        if (args.length == 2 && (args[0].equalsIgnoreCase("flag") || args[0].equalsIgnoreCase("unflag")))
            return func_175762_a(args, args[0].equalsIgnoreCase("unflag") ? Blacklist.all().keySet()
                    : TabHandler.get().tabNames());
        return Collections.emptyList();
    }

}
