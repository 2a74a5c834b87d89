/*
 * Follows one BedWars round from its start line, through beds the player destroys, to a victory or
 * defeat title, and reports it once through Completed. A non-null receipt marks a running round.
 * The win streak carries across rounds and resets on a loss or reset. Completed runs before state
 * is cleared, so if it throws, the round stays open.
 */
package de.dranetor.modern.ascy;

import java.util.UUID;

/** Applies BedWars start, bed, and end evidence in that order. */
public final class RoundProgress {
    @FunctionalInterface public interface Completed {void finish(String id, boolean won, int beds, int finals, int streak) throws java.io.IOException;}
    private final Completed completed;
    private String receipt;
    private int beds, finalsAtStart, streak;

    public RoundProgress(Completed completed) {this.completed = completed;}
    public boolean running() {return receipt != null;}
    public int beds() {return beds;}
    public void begin(String id, int finals) {if(receipt == null) {receipt = id; beds = 0; finalsAtStart = finals;}}
    public void complete(String id, boolean won, int beds, int finals) throws java.io.IOException {
        // Only the running round's id completes; beds and finals are passed through unchanged.
        if(!id.equals(receipt)) return; int next = won ? streak + 1 : 0; completed.finish(id, won, beds, finals, next); receipt = null; streak = next;
    }
    public void reset() {receipt = null; beds = 0; streak = 0;}

    public void message(boolean bedwars, String serverText, String self, int finals) throws java.io.IOException {
        // Drops each section sign together with the character after it, removing formatting codes.
        String text = serverText.replaceAll("§.", "").strip();
        if(!bedwars) return;
        if(text.equals("Protect your bed and destroy the enemy beds.")) {
            if(receipt == null) {receipt = UUID.randomUUID().toString(); beds = 0; finalsAtStart = finals;}
            return;
        }
        // Counts only destructions credited to self, capped at 8; the text is then also checked as
        // a title, so result lines in chat end the round too.
        if(receipt != null && text.startsWith("BED DESTRUCTION >") && text.endsWith(" by " + self + "!")) beds = Math.min(8, beds + 1);
        title(bedwars, text, finals);
    }

    public void title(boolean bedwars, String title, int finals) throws java.io.IOException {
        if(!bedwars || receipt == null) return;
        String text = title.replaceAll("§.", "").strip();
        boolean won = text.equals("VICTORY!");
        if(!won && !text.equals("DEFEAT!")) return;
        int nextStreak = won ? streak + 1 : 0;
        // Finals are the gain since the start, floored at zero: 12 at start and 15 now give 3.
        completed.finish(receipt, won, beds, Math.max(0, finals - finalsAtStart), nextStreak);
        receipt = null; streak = nextStreak;
    }
}
