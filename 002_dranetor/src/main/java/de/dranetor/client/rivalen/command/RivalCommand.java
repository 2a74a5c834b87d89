/*
 * Handles the client chat command /rival (alias rivalen). The first argument picks a subcommand,
 * and any other word is treated as a player name whose card is printed to chat. Names resolve
 * first through the tab list's profiles and then through RivalStore's name lookup. Note edits
 * change a Rival's notes list in place and then mark the store dirty. Play patterns from
 * recordings come from RivalPatterns, where a null list means they are still being read. Tab
 * completion merges the subcommand words with names from the tab list and the store.
 */
package de.dranetor.client.rivalen.command;

import com.mojang.authlib.GameProfile;

import de.dranetor.client.module.general.RivalPatterns;
import de.dranetor.client.rivalen.config.ModConfig;
import de.dranetor.client.rivalen.data.ObsType;
import de.dranetor.client.rivalen.data.Rival;
import de.dranetor.client.rivalen.data.RivalStore;
import de.dranetor.client.rivalen.feature.RoundTracker;
import de.dranetor.client.rivalen.util.Chat;
import de.dranetor.client.rivalen.util.Tab;

import java.text.SimpleDateFormat;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.command.CommandBase;
import net.minecraft.command.ICommandSender;
import net.minecraft.util.BlockPos;

public final class RivalCommand extends CommandBase {

    /**
     * Used only to complete the first argument. "ich", although shown in help, is not listed here
     * and no case handles it, so it reaches card() as a name.
     */
    private static final List<String> SUBS =
            Arrays.asList("note", "delnote", "list", "toggle", "reset", "help");
    /**
     * Note text longer than this is cut to its first 100 characters.
     */
    private static final int MAX_NOTE = 100;
    /**
     * Per-player cap: the twentieth note is accepted, the twenty-first refused.
     */
    private static final int MAX_NOTES = 20;

    @Override
    public String func_71517_b() {
        return "rival";
    }

    @Override
    public List<String> func_71514_a() {
        return Collections.singletonList("rivalen");
    }

    @Override
    public String func_71518_a(ICommandSender sender) {
        return "/rival <name|note|delnote|list|toggle|reset|help>";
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
        if (args.length == 0) {
            help();
            return;
        }
        // Subcommand words match case-insensitively, so a player literally named e.g. "list" or
        // "Reset" cannot be looked up with /rival <name>; it runs the subcommand instead.
        switch (args[0].toLowerCase()) {
            case "help":
                help();
                break;
            case "list":
                list();
                break;
            case "toggle":
                // The flipped flag is saved immediately, so the setting persists without any
                // further call.
                ModConfig.enabled = !ModConfig.enabled;
                ModConfig.save();
                Chat.send("§c[Rivalen] §rRivalen-Gedächtnis "
                        + (ModConfig.enabled ? "§aan" : "§caus"));
                break;
            case "note":
                note(args);
                break;
            case "delnote":
                delNote(args);
                break;
            case "reset":
                reset(args);
                break;
            default:
                card(args[0]);
                break;
        }
    }

    private void help() {
        String d = " §7– ";
        Chat.send("§c§lRivalen-Gedächtnis");
        Chat.send("§e/rival <name>" + d + "Karte eines Spielers");
        Chat.send("§e/rival note <name> <text>" + d + "Notiz hinzufügen");
        Chat.send("§e/rival delnote <name> <nr>" + d + "Notiz löschen");
        Chat.send("§e/rival ich" + d + "Deine eigene Spielweise aus den Aufnahmen");
        Chat.send("§e/rival list" + d + "Top 10 Nemesis und Opfer");
        Chat.send("§e/rival toggle" + d + "Mod an/aus §8(jetzt "
                + (ModConfig.enabled ? "§aan" : "§caus") + "§8)");
        Chat.send("§e/rival reset <name>" + d + "Daten eines Spielers löschen");
    }

    /** Name → Datensatz über Tab-Liste, dann Store. */
    private static Map.Entry<UUID, Rival> find(String name) {
        // The tab-list profile is used only if the store already holds a record under its UUID.
        // Otherwise the store's own name search decides, and null means neither source knows the
        // name.
        GameProfile p = Tab.find(Minecraft.func_71410_x(), name);
        if (p != null) {
            Rival r = RivalStore.get().get(p.getId());
            if (r != null) {
                return new AbstractMap.SimpleEntry<>(p.getId(), r);
            }
        }
        return RivalStore.get().findByName(name);
    }

    /** Spielweise aus den Aufnahmen (RivalPatterns).
     *  null = Aufnahmen werden noch eingelesen. */
    private static void patterns(String name, List<String> pat) {
        // An empty list prints nothing at all, so players without recorded patterns show no
        // pattern section.
        if (pat == null) {
            Chat.send("§7Aus deinen Aufnahmen: §8werden eingelesen"
                    + " – gleich nochmal §e/rival " + name);
        } else if (!pat.isEmpty()) {
            Chat.send("§bAus deinen Aufnahmen:");
            for (String l : pat) {
                Chat.send(" " + l);
            }
        }
    }

    private void card(String name) {
        Map.Entry<UUID, Rival> e = find(name);
        // Without a stored record the card can still consist of recording patterns alone. The
        // header reads "Deine Spielweise" when RivalPatterns.isSelf matches the name.
        if (e == null) {
            List<String> pat = RivalPatterns.lines(name);
            if (pat != null && !pat.isEmpty()) {
                boolean self = RivalPatterns.isSelf(name);
                Chat.send("§8§m-----§r §f" + (self ? "Deine Spielweise" : name)
                        + " §8§m-----");
                patterns(name, pat);
            } else {
                // A null pattern list adds the "still loading" hint, while an empty list gives the
                // plain "no data" message.
                Chat.send("§c[Rivalen] §r§7Keine Daten zu §f" + name + "§7."
                        + (pat == null ? " §8(Aufnahmen werden eingelesen"
                        + " – gleich nochmal)" : ""));
            }
            return;
        }
        Rival r = e.getValue();
        Rival.Category c = r.category();
        Chat.send("§8§m-----§r " + c.color + c.label + " §f" + r.name + " §8§m-----");
        Chat.send("§7Bilanz: " + r.balance() + " §8| §7Finals: " + r.finals());
        Chat.send("§7Gemeinsame Runden: §f" + r.rounds + " §8| §7Zuletzt gesehen: §f"
                + (r.lastSeen > 0
                ? new SimpleDateFormat("dd.MM.yyyy HH:mm").format(new Date(r.lastSeen)) : "-"));
        StringBuilder obs = new StringBuilder();
        // Only observation types with a count above zero are listed, comma-separated in enum
        // order. For example, counts 3 and 1 give "A 3x, B 1x". With none, "keine" is shown.
        for (ObsType t : ObsType.values()) {
            int n = r.seenCount(t);
            if (n > 0) {
                obs.append(obs.length() > 0 ? "§7, " : "").append("§f").append(t.label)
                        .append(" §8").append(n).append("x");
            }
        }
        Chat.send("§7Beobachtungen: " + (obs.length() > 0 ? obs : "§8keine")
                + " §8(Runden mit Sichtung)");
        List<String> tend = r.tendencies();
        if (!tend.isEmpty()) {
            Chat.send("§7Tendenz: §e" + String.join("§7, §e", tend));
        }
        // The pattern lookup uses the stored name, not the typed one, so a differently cased query
        // still finds the record's patterns.
        patterns(r.name, RivalPatterns.lines(r.name));
        if (r.notes.isEmpty()) {
            Chat.send("§7Notizen: §8keine §7(§e/rival note " + r.name + " <text>§7)");
        } else {
            Chat.send("§7Notizen:");
            // Notes are shown numbered from 1, the same numbering delnote expects.
            for (int i = 0; i < r.notes.size(); i++) {
                Chat.send(" §e" + (i + 1) + ". §f" + r.notes.get(i));
            }
        }
    }

    private void note(String[] args) {
        if (args.length < 3) {
            Chat.send("§c[Rivalen] §r§cBenutzung: /rival note <name> <text>");
            return;
        }
        // Everything after the name becomes the note, joined with single spaces and trimmed before
        // the length cut.
        String text = String.join(" ", Arrays.copyOfRange(args, 2, args.length)).trim();
        if (text.length() > MAX_NOTE) {
            text = text.substring(0, MAX_NOTE);
        }
        // Notizen gehen auch an Spieler ohne bisherige Daten – dafür braucht
        // es die Tab-Liste (UUID), anders als bei /rival <name>.
        GameProfile p = Tab.find(Minecraft.func_71410_x(), args[1]);
        Rival r;
        // A profile whose id equals the id taken from the Minecraft instance's player is refused
        // as being oneself.
        if (p != null) {
            if (p.getId().equals(Minecraft.func_71410_x().field_71439_g
                    .func_146103_bH().getId())) {
                Chat.send("§c[Rivalen] §r§cDas bist du selbst.");
                return;
            }
            // New records are created through RoundTracker rather than the store, so a tab-listed
            // player gets a record on the first note.
            r = RoundTracker.get().getOrCreate(p.getId(), p.getName());
        } else {
            // Players absent from the tab list can only receive notes if the store already has
            // them.
            Map.Entry<UUID, Rival> e = RivalStore.get().findByName(args[1]);
            if (e == null) {
                Chat.send("§c[Rivalen] §r§c" + args[1] + " ist weder in der"
                        + " Tab-Liste noch gespeichert.");
                return;
            }
            r = e.getValue();
        }
        if (r.notes.size() >= MAX_NOTES) {
            Chat.send("§c[Rivalen] §r§cMaximal " + MAX_NOTES + " Notizen pro Spieler.");
            return;
        }
        r.notes.add(text);
        // The list is mutated directly, so the store is told about the change only by this call.
        RivalStore.get().markDirty();
        Chat.send("§c[Rivalen] §r§aNotiz zu §f" + r.name + " §agespeichert §8(Nr. "
                + r.notes.size() + ")");
    }

    private void delNote(String[] args) {
        if (args.length < 3) {
            Chat.send("§c[Rivalen] §r§cBenutzung: /rival delnote <name> <nr>");
            return;
        }
        Map.Entry<UUID, Rival> e = find(args[1]);
        if (e == null) {
            Chat.send("§c[Rivalen] §r§7Keine Daten zu §f" + args[1] + "§7.");
            return;
        }
        Rival r = e.getValue();
        int nr;
        try {
            // A non-numeric argument becomes -1 so it shares the range check. With 3 notes, "4" or
            // "x" both report "1-3", and with no notes the message reads "1-0".
            nr = Integer.parseInt(args[2]);
        } catch (NumberFormatException ex) {
            nr = -1;
        }
        if (nr < 1 || nr > r.notes.size()) {
            Chat.send("§c[Rivalen] §r§cUngültige Nummer (1-" + r.notes.size() + ").");
            return;
        }
        // nr - 1 turns the shown number into a list index. Later notes move down one number.
        String removed = r.notes.remove(nr - 1);
        RivalStore.get().markDirty();
        Chat.send("§c[Rivalen] §r§7Notiz gelöscht: §f" + removed);
    }

    private void reset(String[] args) {
        if (args.length < 2) {
            Chat.send("§c[Rivalen] §r§cBenutzung: /rival reset <name>");
            return;
        }
        Map.Entry<UUID, Rival> e = find(args[1]);
        // A missing record and a failed removal produce the same message. The name for the success
        // message comes from the entry found before removal.
        if (e == null || !RivalStore.get().remove(e.getKey())) {
            Chat.send("§c[Rivalen] §r§7Keine Daten zu §f" + args[1] + "§7.");
            return;
        }
        Chat.send("§c[Rivalen] §r§aDaten zu §f" + e.getValue().name + " §agelöscht.");
    }

    private void list() {
        List<Rival> nemesis = new ArrayList<>();
        List<Rival> victims = new ArrayList<>();
        // Only NEMESIS and OPFER records are collected; every other category is left out of both
        // lists.
        for (Rival r : RivalStore.get().all().values()) {
            if (r.category() == Rival.Category.NEMESIS) {
                nemesis.add(r);
            } else if (r.category() == Rival.Category.OPFER) {
                victims.add(r);
            }
        }
        // Nemesis order is deaths minus kills, descending, with more deaths breaking ties. For
        // example, 8 deaths/2 kills and 7/1 both give 6, so the 8-death player comes first.
        nemesis.sort((a, b) -> (a.deaths - a.kills) != (b.deaths - b.kills)
                ? Integer.compare(b.deaths - b.kills, a.deaths - a.kills)
                : Integer.compare(b.deaths, a.deaths));
        // Victims mirror this with kills minus deaths, descending, and more kills first on ties.
        victims.sort((a, b) -> (a.kills - a.deaths) != (b.kills - b.deaths)
                ? Integer.compare(b.kills - b.deaths, a.kills - a.deaths)
                : Integer.compare(b.kills, a.kills));
        Chat.send("§8§m-----§r §c§lTop Nemesis §8§m-----");
        printTop(nemesis);
        Chat.send("§8§m-----§r §a§lTop Opfer §8§m-----");
        printTop(victims);
    }

    private static void printTop(List<Rival> list) {
        if (list.isEmpty()) {
            Chat.send(" §8keine");
            return;
        }
        // At most ten entries per list are printed.
        for (int i = 0; i < Math.min(10, list.size()); i++) {
            Rival r = list.get(i);
            Chat.send(" §7" + (i + 1) + ". " + r.category().color + r.name + " "
                    + r.balance() + " §8(Finals " + r.finals() + "§8, " + r.rounds + " Runden)");
        }
    }

    @Override
    public List<String> func_180525_a(ICommandSender sender, String[] args, BlockPos pos) {
        // The case-insensitive set sorts candidates and keeps one entry per name differing only in
        // case, so subcommands and names are merged.
        if (args.length == 1) {
            java.util.TreeSet<String> opts = new java.util.TreeSet<>(String.CASE_INSENSITIVE_ORDER);
            opts.addAll(SUBS);
            opts.addAll(allNames());
            return func_175762_a(args, opts);
        }
        String sub = args[0].toLowerCase();
        // The second argument of note, delnote and reset completes to player names.
        if (args.length == 2 && (sub.equals("note") || sub.equals("delnote")
                || sub.equals("reset"))) {
            return func_175762_a(args, allNames());
        }
        // The third argument of delnote completes to the valid note numbers 1..n of the resolved
        // record, or nothing if the name resolves to no record.
        if (args.length == 3 && sub.equals("delnote")) {
            Map.Entry<UUID, Rival> e = find(args[1]);
            List<String> nums = new ArrayList<>();
            if (e != null) {
                for (int i = 1; i <= e.getValue().notes.size(); i++) {
                    nums.add(String.valueOf(i));
                }
            }
            return func_175762_a(args, nums);
        }
        return Collections.emptyList();
    }

    /**
     * Tab-list names are added first, so when the store has the same name in different case, the
     * tab list's spelling is the one kept.
     */
    private static java.util.TreeSet<String> allNames() {
        java.util.TreeSet<String> names =
                new java.util.TreeSet<>(String.CASE_INSENSITIVE_ORDER);
        names.addAll(Tab.names(Minecraft.func_71410_x()));
        names.addAll(RivalStore.get().names());
        return names;
    }
}
