/*
 * Four client chat commands sharing one base class, which fixes the name, aliases, usage text and
 * the answers that ignore the sender. Each execute method hands off to a screen or module. Screens
 * open through `openLater` or `openNextTick` rather than directly. `Profil` validates its argument
 * before opening anything, and `JarvisCmd` either opens the console or forwards the text as a
 * question.
 */
package de.dranetor.client.core;

import de.dranetor.client.gui.JarvisScreen;
import de.dranetor.client.gui.PlayerProfileScreen;
import de.dranetor.client.gui.RecapScreen;
import de.dranetor.client.gui.RoundCenterScreen;
import de.dranetor.client.module.general.Jarvis;
import de.dranetor.client.module.general.SessionRecap;

import java.util.Arrays;
import java.util.List;

import net.minecraft.command.CommandBase;
import net.minecraft.command.ICommandSender;
import net.minecraft.util.ChatComponentText;

/**
 * Die Chat-Befehle aus Version 4: /runden (Rundenzentrale), /rueckblick (Sitzungs-Rückblick),
 * /jarvis (Konsole oder direkte Frage) und /profil (Spieler-Profil). Bildschirme öffnen erst im
 * nächsten Tick, weil sich der Chat nach dem Befehl noch schließt.
 */
public final class V4Commands {
    private V4Commands() {
    }

    /** Gemeinsame Grundlage: jeder darf sie nutzen, sie laufen nur im Client. */
    private abstract static class Base extends CommandBase {
        private final String name, usage;
        private final List<String> aliases;

        /**
         * Varargs become a fixed-size list; a command without aliases gets an empty list.
         */
        Base(String name, String usage, String... aliases) {
            this.name = name;
            this.usage = usage;
            this.aliases = Arrays.asList(aliases);
        }

        @Override public String func_71517_b() { return name; }
        @Override public List<String> func_71514_a() { return aliases; }
        @Override public String func_71518_a(ICommandSender sender) { return usage; }
        @Override public boolean func_71519_b(ICommandSender sender) { return true; }
        @Override public int func_82362_a() { return 0; }
    }

    /** /runden – alle gespeicherten Runden in der Rundenzentrale. */
    public static final class Runden extends Base {
        /**
         * "rounds" is accepted as an alias.
         */
        public Runden() { super("runden", "/runden", "rounds"); }

        @Override public void func_71515_b(ICommandSender sender, String[] args) {
            RoundCenterScreen.openLater();
        }
    }

    /** /rueckblick – Rückblick auf die laufende oder letzte Sitzung. */
    public static final class Rueckblick extends Base {
        /**
         * Accepts both German spellings and "recap".
         */
        public Rueckblick() { super("rueckblick", "/rueckblick", "rückblick", "recap"); }

        @Override public void func_71515_b(ICommandSender sender, String[] args) {
            // The recap data is taken when the command runs, not when the screen appears a tick
            // later.
            MenuOpener.openNextTick(new RecapScreen(null, SessionRecap.data()));
        }
    }

    /** /jarvis öffnet die Konsole, /jarvis &lt;frage&gt; fragt direkt. */
    public static final class JarvisCmd extends Base {
        public JarvisCmd() { super("jarvis", "/jarvis [frage]"); }

        @Override public void func_71515_b(ICommandSender sender, String[] args) {
            // Example: "/jarvis wie spät" asks "wie spät"; the argument words are re-joined with
            // single spaces.
            if (args.length == 0) MenuOpener.openNextTick(new JarvisScreen());
            else Jarvis.ask(String.join(" ", args));
        }
    }

    /** /profil &lt;name&gt; – Profil eines Spielers. */
    public static final class Profil extends Base {
        public Profil() { super("profil", "/profil <name>", "profile"); }

        @Override public void func_71515_b(ICommandSender sender, String[] args) {
            // Minecraft names are 1 to 16 letters, digits or underscores.
            if (args.length != 1 || !args[0].matches("\\w{1,16}")) {
                // A wrong argument count or an invalid name, such as "/profil a b" or "/profil
                // ab-c", sends the usage line back to the sender instead of opening anything.
                sender.func_145747_a(new ChatComponentText("\u00a78\u00bb \u00a77" + func_71518_a(sender)));
                return;
            }
            // The name is passed on exactly as typed, including its case.
            PlayerProfileScreen.openLater(args[0]);
        }
    }
}
