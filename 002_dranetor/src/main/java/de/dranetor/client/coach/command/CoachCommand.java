/*
 * Handles the /coach command by lower-casing its first argument and switching on it. With no
 * argument or "fenster" it schedules the coach window. The other subcommands print long-term
 * statistics from CoachStats, replay FightTracker's last report, flip and persist
 * ModConfig.enabled, or wipe the statistics after a second "confirm" word. Any unknown word falls
 * through to the help text. Completion suggests the subcommands for the first argument and
 * "confirm" after "reset".
 */
package de.dranetor.client.coach.command;

import de.dranetor.client.coach.config.ModConfig;
import de.dranetor.client.coach.fight.FightTracker;
import de.dranetor.client.coach.fight.Tip;
import de.dranetor.client.coach.stats.CoachStats;
import de.dranetor.client.coach.util.Chat;
import de.dranetor.client.core.MenuOpener;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import net.minecraft.command.CommandBase;
import net.minecraft.command.ICommandSender;
import net.minecraft.util.BlockPos;

/** {@code /coach} {@code /coach info} {@code /coach letzte} {@code /coach toggle} {@code /coach reset}. */
public final class CoachCommand extends CommandBase {

    /**
     * Used only for completion; the aliases "fenster", "stats" and "last" are accepted but never
     * suggested.
     */
    private static final List<String> SUBS =
            Arrays.asList("info", "letzte", "toggle", "reset", "help");

    @Override public String func_71517_b() { return "coach"; }

    @Override public List<String> func_71514_a() { return Collections.singletonList("kampfcoach"); }

    @Override public String func_71518_a(ICommandSender sender) { return "/coach [info|letzte|toggle|reset|help]"; }

    @Override public boolean func_71519_b(ICommandSender sender) { return true; }

    @Override public int func_82362_a() { return 0; }

    @Override public void func_71515_b(ICommandSender sender, String[] args) {
        // Locale.ROOT keeps matching independent of the default locale; no arguments map to "" and
        // hit the window case.
        String sub = args.length == 0 ? "" : args[0].toLowerCase(Locale.ROOT);
        switch (sub) {
            case "":
            case "fenster": { // ohne Argument öffnet sich das Coach-Fenster
                MenuOpener.openCoachNextTick();
                break;
            }
            case "info":
            case "stats": {
                overview();
                break;
            }
            case "letzte":
            case "last": {
                // An empty report means no fight has been evaluated yet.
                List<String> last = FightTracker.get().lastReport();
                if (last.isEmpty()) {
                    Chat.send("§6[Coach] §r§7Noch kein Kampf ausgewertet.");
                } else {
                    Chat.sendAll(last);
                }
                break;
            }
            case "toggle": {
                // The flag is flipped and saved before the message is sent, so the message shows
                // the new state.
                ModConfig.enabled = !ModConfig.enabled;
                ModConfig.save();
                // Switching the coach off also resets FightTracker; switching it on leaves the
                // tracker as it is.
                if (!ModConfig.enabled) {
                    FightTracker.get().reset();
                }
                Chat.send("§6[Coach] §rKampf-Coach " + (ModConfig.enabled ? "§gan" : "§haus"));
                break;
            }
            case "reset": {
                // Deletion needs "confirm" as the second word, in any letter case; otherwise only
                // the warning is sent and nothing is deleted.
                if (args.length < 2 || !args[1].equalsIgnoreCase("confirm")) {
                    Chat.send("§6[Coach] §r§hWirklich alle Kampfdaten löschen? §7Bestätigen mit §e/coach reset confirm");
                    break;
                }
                CoachStats.reset();
                Chat.send("§6[Coach] §r§gStatistik gelöscht.");
                break;
            }
            case "help":
            // Every unmatched word, typos included, prints the help; as the final case it needs no
            // break.
            default: {
                help();
            }
        }
    }

    private void overview() {
        CoachStats.Data d = CoachStats.get();
        // Returning on zero fights also keeps the combo average below from dividing by zero.
        if (d.fights == 0) {
            Chat.send("§6[Coach] §r§7Noch keine ausgewerteten Kämpfe. Kämpfe in Bedwars, dann gibt's hier deinen Trend.");
            return;
        }
        String sep = " §8| ";
        // The win rate counts only decided fights; for example, 7 wins and 3 losses give 70 %, and
        // with none decided a dash is shown.
        int decided = d.wins + d.losses;
        Chat.send("§8§m-----§r §6Kampf-Coach §8§m-----");
        Chat.send("§7Kämpfe §f" + d.fights + sep + "§7Siege §g" + d.wins + sep
                + "§7Niederlagen §h" + d.losses + sep + "§7Siegquote §f"
                + (decided == 0 ? "–" : pct(d.wins / (double) decided)));
        // Hit rate = (clicks - missClicks) / clicks, so 50 clicks with 10 misses give 80 %. The
        // combo average uses German formatting, so 23 over 10 fights prints "2,3".
        Chat.send("§7Ø Trefferquote §f"
                + (d.clicks == 0 ? "–" : pct((d.clicks - d.missClicks) / (double) d.clicks)) + sep
                + "§7Ø Combo §f" + String.format(Locale.GERMANY, "%.1f",
                (double) d.bestComboSum / d.fights) + sep
                + "§7Sprint-Anteil §f"
                + (d.hitsGiven == 0 ? "–" : pct(d.hitsSprinting / (double) d.hitsGiven)));
        // The air-hit share is measured against hits given, the same base as the sprint share
        // above.
        Chat.send("§7Treffer gesamt §g" + d.hitsGiven + "§7:§h" + d.hitsTaken + sep
                + "§7Sprint-Resets §f" + d.sprintResets + sep
                + "§7Luft-Treffer §f"
                + (d.hitsGiven == 0 ? "–" : pct(d.hitsAir / (double) d.hitsGiven)));
        // Null means no recurring tip exists; otherwise its count is shown against the total
        // number of fights.
        Tip top = CoachStats.mostCommonTip();
        if (top != null) {
            Chat.send("§7Dein häufigster Fehler: §e" + top.title + " §8(in "
                    + CoachStats.tipCount(top) + " von " + d.fights + " Kämpfen)");
        } else {
            Chat.send("§gBisher keine wiederkehrenden Fehler – stark!");
        }
    }

    private void help() {
        Chat.send("§6§lKampf-Coach");
        Chat.send("§e/coach §7oder Taste §eK §7– Coach-Fenster mit allen Kämpfen");
        Chat.send("§e/coach info §7– Langzeit-Übersicht im Chat");
        Chat.send("§e/coach letzte §7– letzte Kampfauswertung erneut zeigen");
        Chat.send("§e/coach toggle §7– Coach an/aus (jetzt " + (ModConfig.enabled ? "§gan" : "§haus") + "§7)");
        Chat.send("§e/coach reset §7– Statistik löschen (mit §e/coach reset confirm§7)");
        Chat.send("§8Einstellungen: Menü mit §7Rechts-Shift §8oder §7/client");
    }

    /**
     * Rounds to a whole percent; for example, 0.666 gives "67%".
     */
    private static String pct(double frac) {
        return Math.round(frac * 100.0) + "%";
    }

    @Override
    public List<String> func_180525_a(ICommandSender sender, String[] args, BlockPos pos) {
        // Only the first word, and the second word after "reset", get suggestions; every other
        // position gets an empty list.
        if (args.length == 1) {
            return func_175762_a(args, SUBS);
        }
        if (args.length == 2 && args[0].equalsIgnoreCase("reset")) {
            return func_71530_a(args, new String[]{"confirm"});
        }
        return Collections.emptyList();
    }
}
