/*
 * Handles the /voidwarn chat command, which accepts every sender. The lowercased first argument
 * picks a branch. Three branches each flip one boolean in the Void-Warnung ModConfig, save it
 * through the central client config and echo the new state in German. "test" starts the
 * DangerTracker red preview. Any other argument, or none, prints the help lines. Tab completion
 * offers the subcommand names for the first argument only.
 */
package de.dranetor.client.voidwarn.command;

import de.dranetor.client.voidwarn.config.ModConfig;
import de.dranetor.client.voidwarn.feature.DangerTracker;
import de.dranetor.client.voidwarn.util.Chat;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import net.minecraft.command.CommandBase;
import net.minecraft.command.ICommandSender;
import net.minecraft.util.BlockPos;

/** {@code /voidwarn} — quick toggles for the most relevant Void-Warnung settings. */
public final class VoidCommand extends CommandBase {

    /**
     * Subcommand names offered by tab completion.
     */
    private static final List<String> SUBS = Arrays.asList("toggle", "sound", "mode", "test", "help");

    @Override public String func_71517_b() { return "voidwarn"; }

    @Override public String func_71518_a(ICommandSender sender) {
        return "/voidwarn [toggle|sound|mode|test|help]";
    }

    /**
     * Every sender is accepted.
     */
    @Override public boolean func_71519_b(ICommandSender sender) { return true; }

    @Override public int func_82362_a() { return 0; }

    @Override
    public void func_71515_b(ICommandSender sender, String[] args) {
        // With no argument the command shows help. Locale.ROOT keeps lowercasing independent of
        // the system locale, so "TOGGLE" always matches.
        String sub = args.length == 0 ? "help" : args[0].toLowerCase(Locale.ROOT);
        switch (sub) {
            case "toggle":
                ModConfig.enabled = !ModConfig.enabled;
                // Each toggle is saved right away, before the confirmation is sent.
                ModConfig.save();
                Chat.send("§6[Void] §rVoid-Warnung " + onOff(ModConfig.enabled));
                break;
            case "sound":
                ModConfig.sound = !ModConfig.sound;
                ModConfig.save();
                Chat.send("§6[Void] §rWarnton " + onOff(ModConfig.sound));
                break;
            case "mode":
                ModConfig.warnWithoutEnemies = !ModConfig.warnWithoutEnemies;
                ModConfig.save();
                // The message includes the current enemyRange, for example 6 blocks, to explain
                // the alternative mode.
                Chat.send("§6[Void] §rKanten immer zeigen: " + onOff(ModConfig.warnWithoutEnemies)
                        + " §7(sonst nur, wenn ein sichtbarer Gegner in " + ModConfig.enemyRange + " Blöcken ist)");
                break;
            case "test":
                // startTest sets the preview deadline and may play the ping. The "3 Sekunden" in
                // the text is written out here, not read from DangerTracker.
                DangerTracker.get().startTest();
                Chat.send("§6[Void] §r§7Vorschau der roten Warnung für 3 Sekunden.");
                break;
            case "help":
            // Unknown subcommands fall through to the same help output.
            default:
                help();
                break;
        }
    }

    /**
     * Green "an" for on, red "aus" for off.
     */
    private static String onOff(boolean on) { return on ? "§aan" : "§caus"; }

    private static void help() {
        final String d = " §7– ";
        Chat.send("§6§lVoid-Warnung");
        Chat.send("§e/voidwarn toggle" + d + "Warnung an/aus §8(jetzt " + onOff(ModConfig.enabled) + "§8)");
        Chat.send("§e/voidwarn sound" + d + "Warnton an/aus §8(jetzt " + onOff(ModConfig.sound) + "§8)");
        // Shows the current mode in words rather than as an/aus.
        Chat.send("§e/voidwarn mode" + d + "nur mit Gegnern / immer §8(jetzt "
                + (ModConfig.warnWithoutEnemies ? "§eimmer" : "§anur mit Gegnern") + "§8)");
        Chat.send("§e/voidwarn test" + d + "rote Warnung 3 s als Vorschau");
        Chat.send("§7Weitere Einstellungen: §fRechts-Shift §7oder §f/client");
    }

    @Override
    public List<String> func_180525_a(ICommandSender sender, String[] args, BlockPos pos) {
        // Only the first argument gets suggestions, matched against SUBS. Later arguments get an
        // empty list.
        if (args.length == 1) return func_175762_a(args, SUBS);
        return Collections.emptyList();
    }
}
