/*
 * Static facade that forwards replay actions, mouse and key input and bar drawing to whichever
 * EchtReplayPlayer is current. Each call looks up EchtReplayPlayer.current() afresh, so this class
 * holds no state and the calls can come in any order. With no active player, actions do nothing,
 * queries return false or an empty string, and bars() returns true. Only the two start methods and
 * delete act without a player, and delete refuses while one is active.
 */
package de.dranetor.client.module.general;

import java.io.File;

import net.minecraft.client.gui.ScaledResolution;

/**
 * Hook into the replay player for UI routing, key handling and rendering.
 */
public final class EchtReplayControl {

    private EchtReplayControl() {
    }

    /**
     * Hands the replay to EchtReplayPlayer.start, which sets up the player that every other method
     * here reaches through current().
     */
    public static void start(EchtReplay.Info info) {
        EchtReplayPlayer.start(info);
    }

    /**
     * Same as start(info), but also passes a starting tick, a playback speed and a follow target
     * on to the player.
     */
    public static void start(EchtReplay.Info info, long tick, int speed, String follow) {
        EchtReplayPlayer.start(info, tick, speed, follow);
    }

    /**
     * Returns false without touching any file while a replay is playing.
     */
    public static boolean delete(EchtReplay.Info info) {
        EchtReplayPlayer player = EchtReplayPlayer.current();
        if (player != null) {
            return false;
        }
        // The return value reflects only this deletion, and the PovCapture data keyed by
        // info.start is discarded only when it succeeds.
        boolean ok = info.file.delete();
        if (ok) {
            PovCapture.discard(info.start);
        }
        // Deletes the matching .json file next to the replay whether or not the replay file was
        // deleted, and ignores the result.
        new File(info.file.getParentFile(), info.file.getName().replace(".ascr", ".json")).delete();
        return ok;
    }

    public static boolean active() {
        return EchtReplayPlayer.current() != null;
    }

    public static boolean paused() {
        EchtReplayPlayer player = EchtReplayPlayer.current();
        return player != null && player.paused;
    }

    public static void togglePause() {
        EchtReplayPlayer player = EchtReplayPlayer.current();
        if (player != null) {
            player.togglePause();
        }
    }

    public static void seekBy(long delta) {
        EchtReplayPlayer player = EchtReplayPlayer.current();
        if (player != null) {
            // Seeks relative to the player's current tick t; a negative delta seeks backwards.
            player.seek(player.t + delta);
        }
    }

    public static void faster(int direction) {
        EchtReplayPlayer player = EchtReplayPlayer.current();
        if (player != null) {
            player.faster(direction);
        }
    }

    public static void followNext() {
        EchtReplayPlayer player = EchtReplayPlayer.current();
        if (player != null) {
            player.followNext();
        }
    }

    public static void freeCamera() {
        EchtReplayPlayer player = EchtReplayPlayer.current();
        if (player != null) {
            player.freeCamera();
        }
    }

    public static void addKey() {
        EchtReplayPlayer player = EchtReplayPlayer.current();
        if (player != null) {
            player.addKey();
        }
    }

    public static void playPath() {
        EchtReplayPlayer player = EchtReplayPlayer.current();
        if (player != null) {
            player.playPath();
        }
    }

    public static void jumpMark(int direction) {
        EchtReplayPlayer player = EchtReplayPlayer.current();
        if (player != null) {
            player.jumpMark(direction);
        }
    }

    public static void cycleHighlight() {
        EchtReplayPlayer player = EchtReplayPlayer.current();
        if (player != null) {
            player.cycleHighlight();
        }
    }

    public static String highlightName() {
        EchtReplayPlayer player = EchtReplayPlayer.current();
        return player == null ? "" : player.highlightName();
    }

    public static void leave() {
        EchtReplayPlayer player = EchtReplayPlayer.current();
        if (player != null) {
            player.stop(true);
        }
    }

    public static void drawBar(ScaledResolution res, int mouseX, int mouseY) {
        EchtReplayPlayer player = EchtReplayPlayer.current();
        if (player != null) {
            player.drawBar(res, mouseX, mouseY);
        }
    }

    /**
     * Returns false with no player, so the caller can handle the click itself; the same holds for
     * key.
     */
    public static boolean click(int mouseX, int mouseY, int button) {
        EchtReplayPlayer player = EchtReplayPlayer.current();
        return player != null && player.click(mouseX, mouseY, button);
    }

    public static void drag(int mouseX, int mouseY) {
        EchtReplayPlayer player = EchtReplayPlayer.current();
        if (player != null) {
            player.drag(mouseX, mouseY);
        }
    }

    public static void release(int mouseX, int mouseY) {
        EchtReplayPlayer player = EchtReplayPlayer.current();
        if (player != null) {
            player.release(mouseX, mouseY);
        }
    }

    public static boolean key(int keyCode) {
        EchtReplayPlayer player = EchtReplayPlayer.current();
        return player != null && player.key(keyCode);
    }

    public static boolean pathPlayable() {
        EchtReplayPlayer player = EchtReplayPlayer.current();
        return player != null && player.path.playable();
    }

    public static boolean bars() {
        EchtReplayPlayer player = EchtReplayPlayer.current();
        // Reports true with no player, so callers treat the bars as shown.
        return player == null || player.bars;
    }

    public static void toggleBars() {
        EchtReplayPlayer player = EchtReplayPlayer.current();
        if (player != null) {
            // Only flips the flag; drawing code reads bars to decide what to show.
            player.bars = !player.bars;
        }
    }

    /**
     * The source code is narrowed to 0, 1 or 2 before seconds and fps are passed to startRender.
     */
    public static void render(int source, int seconds, int fps) {
        EchtReplayPlayer player = EchtReplayPlayer.current();
        if (player != null) {
            // Unknown sources fall back to 1
            player.startRender(source == 0 ? 0
                    : source == 2 ? 2
                    : 1, seconds, fps);
        }
    }
}
