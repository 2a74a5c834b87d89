/*
 * Derives the friend group's weekly challenge from a board and rewards it once per week. of()
 * picks a kind from the week string's hash, scales its per-player amount by the active member
 * count and sums that stat over this week's rows. check() runs after each board FriendsBoard
 * applies. It stores the week in CHALLENGE_DONE before announcing, so repeated boards of that week
 * stay silent.
 */
package de.dranetor.client.module.general;

import de.dranetor.client.core.ClientConfig;
import de.dranetor.client.core.Lang;
import de.dranetor.client.gui.ToastHud;

import net.minecraft.client.Minecraft;
import net.minecraft.util.ChatComponentText;

/**
 * Team-Wochen-Challenge: Ziel = Wert pro Spieler × Zahl der aktiven
 * Mitglieder (mindestens 2); der Fortschritt zählt alle Spieler der
 * Bestenliste zusammen. Aktiv ist, wer diese oder letzte Woche Runden hat.
 * Geschafft → einmal pro Woche Meldung und Belohnung.
 */
public final class FriendsChallenge {

    // Key, Deutsch, Englisch, Wert pro Spieler – Auswahl per Wochen-Hash
    private static final Object[][] KINDS = {
            {"beds", "Betten", "beds", 4},
            {"wins", "Siege", "wins", 3},
            {"finals", "Final Kills", "final kills", 8},
            {"kills", "Kills", "kills", 25},
            {"rounds", "Runden", "rounds", 10}
    };

    public static final class Challenge {
        public String key, name;
        public int target, progress, members;
        public boolean done() { return progress >= target; }
    }

    private FriendsChallenge() {}
    private static String tr(String de, String en) { return Lang.english() ? en : de; }

    /**
     * Any key not listed counts rounds.
     */
    private static int value(FriendsBoard.Row r, String key) {
        switch (key) {
            case "beds": return r.beds;
            case "wins": return r.wins;
            case "finals": return r.finals;
            case "kills": return r.kills;
            default: return r.rounds;
        }
    }

    /** Aktueller Challenge-Stand – zählt alle Mitglieder zusammen (live) */
    public static Challenge of(FriendsBoard.Board b) {
        // No challenge while fewer than two players are on the board.
        if (b == null || b.players.size() < 2) return null;
        // Aktive: wer diese oder die letzte Woche mindestens eine Runde hat
        int members = 0;
        // A player on this week's board is active if they have rounds now or a same-named row,
        // ignoring case, with rounds in last. Players found only in last are not counted.
        for (FriendsBoard.Row r : b.players) {
            boolean act = r.rounds > 0;
            for (FriendsBoard.Row l : b.last)
                if (l.name.equalsIgnoreCase(r.name) && l.rounds > 0) act = true;
            if (act) members++;
        }
        // The floor of 2 keeps targets meaningful for small groups: one active player still needs
        // twice the per-player amount.
        members = Math.max(2, members);
        // The index depends only on the week string, so every client showing the same week picks
        // the same kind.
        Object[] k = KINDS[Math.abs(b.week.hashCode()) % KINDS.length];
        Challenge c = new Challenge();
        c.key = (String) k[0];
        c.name = Lang.english() ? (String) k[2] : (String) k[1];
        c.members = members;
        // Example: 3 active members on a wins week gives a target of 3 × 3 = 9.
        c.target = ((Integer) k[3]) * members;
        for (FriendsBoard.Row r : b.players) c.progress += value(r, c.key);
        return c;
    }

    public static String title(Challenge c) {
        return tr("Zusammen ", "Together ") + c.target + " " + c.name;
    }

    /** Geschafft → einmalige Belohnung (pro Woche genau eine Gutschrift) */
    static void check(FriendsBoard.Board b) {
        Challenge c = of(b);
        // Stops if there is no challenge, it is unfinished, or this week was already credited.
        if (c == null || !c.done() || b.week.equals(FriendsOnline.CHALLENGE_DONE.get())) return;
        // Saved before any message or reward, so a later board in the same week cannot credit
        // again.
        FriendsOnline.CHALLENGE_DONE.set(b.week);
        ClientConfig.save();
        Minecraft mc = Minecraft.func_71410_x();
        String msg = tr("Wochen-Challenge geschafft: " + title(c) + "! +200 XP",
                "Weekly challenge done: " + title(c) + "! +200 XP");
        ToastHud.notice("\u2605 " + msg, 0xFFFACC15);
        if (mc.field_71439_g != null) {
            mc.field_71439_g.func_145747_a(new ChatComponentText("\u00a76\u00a7l\u2605 \u00a7e" + msg
                    + " \u00a77" + tr("\u2013 danke an alle aus der Gruppe!",
                    "\u2013 thanks to everyone in the group!")));
            mc.field_71439_g.func_85030_a("random.levelup", 0.9f, 0.9f);
        }
        if (FriendsOnline.BOARD_VOICE.on())
            Jarvis.say(tr("Gl\u00fcckwunsch! Eure Wochen-Challenge ist geschafft.",
                    "Congratulations! Your weekly challenge is done."), true);
        // Runs at most once per distinct week value stored in CHALLENGE_DONE.
        Career.teamChallengeDone();
    }
}
