/*
 * Drives two Ascy games through their screens. A jump-game run is rendered until it scores 3 or
 * leaves state 1, then the record, the spent play and the daily iron are checked. A sliding
 * puzzle, opened by a click on the AscendScreen under the "Minimal" palette, is solved with moves
 * from a breadth-first search, and the fourth seal must break only on the last move.
 */
package de.dranetor.modern.ascy;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.dranetor.modern.AscendClient;
import de.dranetor.modern.TestClient;
import de.dranetor.modern.gui.AscendScreen;
import de.dranetor.modern.gui.AscyArcadeScreen;
import de.dranetor.modern.gui.AscyScreen;
import de.dranetor.modern.gui.PixelPuzzleScreen;

import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import net.minecraft.class_11909;
import net.minecraft.class_11910;
import net.minecraft.class_310;
import net.minecraft.class_4185;

import org.junit.jupiter.api.Test;

class AscyGamesTest {
    @Test
    void aRunOfTheJumpGameIsScoredOnceAndPaysItsDailyFood() throws Exception {
        AscendClient client = TestClient.get();
        class_310 mc = class_310.method_1551();
        // The remaining plays and the iron are captured first so both can be checked as deltas.
        int left = client.ascy().arcade.left(), iron = client.ascy().state.food(0);
        mc.method_1507(new AscyScreen(client, null, 9));
        TestClient.press("Ascy-Spielhalle öffnen");
        TestClient.press("Ascy-Sprung");
        AscyArcadeScreen screen = (AscyArcadeScreen) mc.field_1755;
        TestClient.press("Starten");
        // Frames step the running game by the time that passed, at most 50 ms each.
        while (screen.game().score() < 3 && screen.game().state() == 1) {
            Thread.sleep(20);
            mc.render(0, 0);
        }
        TestClient.press("Zur Spielhalle");
        // The score is read after leaving, so it is the final one the record is compared with.
        int score = screen.game().score();
        assertEquals(score, client.ascy().arcade.best("sprung"));
        assertEquals(left - 1, client.ascy().arcade.left());
        // Below the game's threshold the day's reward is one iron.
        assertEquals(iron + 1, client.ascy().state.food(0));
        // The arcade list shows the game with its record, so a score of 3 must give "Ascy-Sprung ·
        // Rekord 3".
        assertTrue(mc.field_1755.method_25396().stream().anyMatch(b -> b instanceof class_4185 button
            && button.method_25369().getString().equals("Ascy-Sprung · Rekord " + score)));
        mc.method_1507(null);
    }

    @Test
    void theHiddenPuzzleOfTheMinimalThemeBreaksTheFourthSeal() throws Exception {
        AscendClient client = TestClient.get();
        class_310 mc = class_310.method_1551();
        // Theme mode and palette are saved here and set back in finally.
        String mode = client.preferences().themeMode.get(), palette = client.preferences().palette.get();
        client.preferences().themeMode.set("Komplettes Design");
        client.preferences().palette.set("Minimal");
        try {
            // Seal 4 must start unbroken, or the later check would prove nothing.
            assertFalse(client.ascy().journal.seal(4));
            mc.method_1507(new AscendScreen(client, null));
            mc.render(0, 0);
            int w = mc.field_1755.field_22789, h = mc.field_1755.field_22790;
            // The click sits one unit right of and below the point at 73.2% of the width and 61.8%
            // of the height. On a 400 × 200 screen that is (293.8, 124.6).
            class_11909 click = new class_11909(w * .732 + 1, h * .618 + 1, new class_11910(0, 0));
            mc.field_1755.method_25402(click, false);
            PixelPuzzleScreen puzzle = (PixelPuzzleScreen) mc.field_1755;
            // The moves are computed from whatever board the puzzle actually starts with.
            int[] moves = solution(puzzle.puzzle().tiles());
            for (int i = 0; i < moves.length - 1; i++) TestClient.press("Teil " + moves[i]);
            // Checking the seal before the final move shows that it breaks only when the board is
            // completed.
            assertFalse(client.ascy().journal.seal(4));
            TestClient.press("Teil " + moves[moves.length - 1]);
            assertTrue(puzzle.puzzle().solved());
            assertTrue(client.ascy().journal.seal(4));
        } finally {
            client.preferences().themeMode.set(mode);
            client.preferences().palette.set(palette);
            mc.method_1507(null);
        }
    }

    /** The tiles to move, in order, from this board to the solved one (breadth-first). */
    private static int[] solution(int[] start) {
        // Tiles 1 to 8 in order with the empty cell, written as 0, last. This one-character
        // encoding assumes single-digit tiles.
        String goal = "123456780";
        // Maps every reached board to the tiles moved to get there from the start. It also serves
        // as the visited set.
        Map<String, String> from = new HashMap<>();
        ArrayDeque<String> queue = new ArrayDeque<>();
        // Concatenates the tiles, so {1,2,3,4,5,6,0,7,8} becomes "123456078".
        String first = Arrays.stream(start).mapToObj(String::valueOf).reduce("", String::concat);
        from.put(first, "");
        queue.add(first);
        // The start must be solvable. If the queue empties first, poll returns null and indexOf
        // throws a NullPointerException.
        while (!from.containsKey(goal)) {
            String board = queue.poll();
            int empty = board.indexOf('0');
            // Each index from neighbours(empty) is swapped with the empty cell to form a next
            // board.
            for (int next : SlidingPuzzle.neighbours(empty)) {
                char[] moved = board.toCharArray();
                moved[empty] = moved[next];
                moved[next] = '0';
                String key = new String(moved);
                // After the swap, moved[empty] is the tile that slid, and it is appended to the
                // path. putIfAbsent is null only for a new board, so each board keeps its first
                // path, which is a shortest one.
                if (from.putIfAbsent(key, from.get(board) + moved[empty]) == null) queue.add(key);
            }
        }
        // Turns the path back into tile numbers, so "68" gives {6, 8}.
        return from.get(goal).chars().map(c -> c - '0').toArray();
    }
}
