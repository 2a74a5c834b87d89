package de.dranetor.client.module.general;

import net.minecraft.entity.player.EntityPlayer;

/** Macht unsichtbare Spieler bei Filmaufnahmen für die Dauer ihres Renderns sichtbar und stellt den Zustand danach wieder her. */
final class FilmActors {
    /**
     * Nesting depth is capped at 32. Deeper begin calls do nothing, and their end calls then find
     * no match.
     */
    private static final EntityPlayer[] PLAYERS = new EntityPlayer[32];
    private static final boolean[] CHANGED = new boolean[32];
    private static int depth;

    private FilmActors() {
    }

    static void begin(EntityPlayer player) {
        VideoRender video = VideoRender.current();
        if (video == null || !video.fullActorBodies() || depth >= PLAYERS.length) return;
        boolean change = player.func_82150_aj() && !player.func_175149_v();
        // CHANGED records whether visibility was switched, so restore only undoes what begin did.
        PLAYERS[depth] = player; CHANGED[depth++] = change;
        if (change) {
            player.func_82142_c(false);
            video.reconstructedActor();
        }
    }

    static void end(EntityPlayer player) {
        // Nur der zuletzt begonnene Spieler wird wiederhergestellt.
        if (depth == 0 || PLAYERS[depth - 1] != player) return;
        restore(--depth);
    }

    private static void restore(int index) {
        EntityPlayer player = PLAYERS[index];
        if (CHANGED[index]) player.func_82142_c(true);
        PLAYERS[index] = null; CHANGED[index] = false;
    }

    /** Stellt alle noch offenen Spieler wieder her. */
    static void clear() { while (depth > 0) restore(--depth); }
}
