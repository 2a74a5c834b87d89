/*
 * Hosts one arcade minigame picked by kind and lays out a 460 by 290 unit play field scaled to fit
 * the window. While the game is running, the field is stepped from each method_25394 call. begin
 * gives each round a fresh random receipt and clears saved. save is called from render, tick,
 * close and removal, but it submits only once the state is 2 and then sets saved, so later calls
 * do nothing. A failed save keeps saved false, so the next call retries with the same receipt. The
 * painter turns the game's drawing calls into graphics calls and depends on graphics being set
 * during method_25394.
 */
package de.dranetor.modern.gui;

import de.dranetor.client.gui.menu.MenuTheme;
import de.dranetor.modern.AscendClient;
import de.dranetor.modern.ascy.arcade.ArcadeGame;
import de.dranetor.modern.ascy.arcade.ArcadeStore;
import de.dranetor.modern.ascy.arcade.BedGame;
import de.dranetor.modern.ascy.arcade.BridgeGame;
import de.dranetor.modern.ascy.arcade.JumpGame;
import de.dranetor.modern.ascy.arcade.RainGame;

import java.io.IOException;
import java.util.Arrays;
import java.util.UUID;

import net.minecraft.class_1109;
import net.minecraft.class_11908;
import net.minecraft.class_11909;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_3414;
import net.minecraft.class_3417;
import net.minecraft.class_437;
import net.minecraft.class_5481;

import org.lwjgl.glfw.GLFW;

/** Spielflaeche und Spielstandverwaltung der Ascy-Spielhalle. */
public final class AscyArcadeScreen extends class_437 {
    /**
     * Item stacks indexed by the kind passed to Painter.item; there are 14, and any kind outside 0
     * to 13 draws nothing.
     */
    private static final class_1799[] ITEMS = Arrays.stream(new class_1792[]{class_1802.field_8620, class_1802.field_8695,
            class_1802.field_8477, class_1802.field_8687, class_1802.field_8626, class_1802.field_8251, class_1802.field_8523, class_1802.field_8557,
            class_1802.field_8463, class_1802.field_8789, class_1802.field_8575, class_1802.field_8470, class_1802.field_8681, class_1802.field_8814
    }).map(class_1799::new).toArray(class_1799[]::new);
    private final AscendClient client;
    private final class_437 back;
    private final ArcadeGame game;
    /**
     * receipt stays empty until the first begin, and save refuses to submit while it is empty.
     */
    private String receipt = "", status = "";
    private boolean saved;
    /**
     * nanoTime of the previous game step, used to measure the elapsed time for the next step.
     */
    private long last;
    /**
     * scale, x0 and y0 map play-field units to screen pixels; the actor fields are filled by
     * painter.ascy during paint and read afterwards to place the preview.
     */
    private float scale, x0, y0, actorX, actorY, actorSize;
    /**
     * Mouse position in play-field units, recomputed each render and reused on mouse release.
     */
    private int mx, my;

    public AscyArcadeScreen(AscendClient client, class_437 back, int kind) {
        super(class_2561.method_43470("Ascy-Spielhalle"));
        this.client = client;
        this.back = back;
        // Only 1, 2 and 3 select specific games; every other kind, including 0 and negatives,
        // gives RainGame.
        game = switch (kind) {
            case 1 -> new BridgeGame();
            case 2 -> new BedGame();
            case 3 -> new JumpGame();
            default -> new RainGame();
        };
        game.feedback(client.ascy()::show, sound -> {
            // A sound named "level" plays one event, and every other name plays the fallback
            // event.
            class_3414 event = sound.equals("level") ? class_3417.field_14627 : class_3417.field_15015.comp_349();
            field_22787.method_1483().method_4873(class_1109.method_4758(event, 1.0F));
        });
    }

    public ArcadeGame game() {
        return game;
    }

    private AscendButton button(int x, int y, int w, String text, Runnable action) {
        return method_37063(new AscendButton(x, y, w, 20, class_2561.method_43470(text), b -> action.run()));
    }

    @Override
    protected void method_25426() {
        // A RainGame that is not running shows a row of mode buttons at y 48, so its field starts
        // lower, at 76 instead of 40.
        int top = game instanceof RainGame && game.state() != 1 ? 76 : 40;
        // Fits the 460 by 290 field into the space left after margins and keeps the scale at least
        // 0.2; for example, width 492, height 410 and top 40 give min(1.0, 1.138) = 1.0.
        scale = Math.max(.2F, Math.min((field_22789 - 32) / 460F, (field_22790 - top - 40) / 290F));
        x0 = (field_22789 - 460 * scale) / 2;
        y0 = top;
        // The label follows the state (1 running, 2 finished, otherwise not started), and the
        // button is disabled only while the game is running.
        button(16, field_22790 - 28, (field_22789 - 40) / 2, game.state() == 1 ? "Spiel läuft" : game.state() == 2 ? "Nochmal" : "Starten", this::begin).field_22763 = game.state() != 1;
        button(24 + (field_22789 - 40) / 2, field_22790 - 28, (field_22789 - 40) / 2, "Zur Spielhalle", this::method_25419);
        if (game instanceof RainGame rain && game.state() != 1)
            for (int i = 0; i < 3; i++) {
                int mode = i;
                // mode is a per-iteration copy because the lambda cannot capture the changing i;
                // the button for the currently selected mode is disabled.
                button(16 + i * (field_22789 - 32) / 3, 48, (field_22789 - 44) / 3, new String[]{"Klassisch", "60 Sekunden", "Chaos"}[i], () -> {
                    rain.mode(mode);
                    method_41843();
                }).field_22763 = game.state() != 1 && rain.mode() != mode;
            }
    }

    /**
     * Does nothing while client.ascy().inRound() is true; the new receipt identifies this round's
     * submission, so any retry reuses it.
     */
    private void begin() {
        if (client.ascy().inRound()) return;
        saved = false;
        receipt = UUID.randomUUID().toString();
        status = "";
        game.start(System.nanoTime());
        // Resetting last keeps the first step's delta from including the time since the previous
        // round.
        last = System.nanoTime();
        method_41843();
    }

    private void save() {
        // Guards against double submission, submission before any round, and submission before the
        // game reaches state 2.
        if (saved || receipt.isEmpty() || game.state() != 2) return;
        try {
            var result = client.ascy().arcade.finish(receipt, game.key(), game instanceof RainGame rain ? rain.mode() : 0, game.score());
            status = (result.record() ? "Neuer Rekord! · " : "") + game.score() + " Punkte" + (result.food() < 0 ? "" : result.food() == 2 ? " · +1 Diamant" : " · +1 Eisen");
            client.rewards().report("regen_score", client.ascy().arcade.best("regen"));
            // Reports the lowest best score across all ArcadeStore.KEYS, so this value rises only
            // when every game's best exceeds it; with no keys it is 0.
            int minimum = ArcadeStore.KEYS.stream().mapToInt(client.ascy().arcade::best).min().orElse(0);
            client.rewards().report("arcade_all_over", minimum);
            client.friends().record(game.key(), game.score());
            saved = true;
            method_41843();
        } catch (IOException failure) {
            status = "Spielstand noch nicht gespeichert · erneuter Versuch folgt";
        }
    }

    @Override
    public void method_25393() {
        // If a round is in progress, the game is ended, a save is attempted, and the screen is
        // replaced with null.
        if (client.ascy().inRound()) {
            game.finish();
            save();
            field_22787.method_1507(null);
            return;
        }
        save();
    }

    private final ArcadeGame.Painter painter = new ArcadeGame.Painter() {
        @Override
        public void box(float x, float y, float w, float h, int color) {
            graphics.method_25294((int) x, (int) y, (int) (x + w), (int) (y + h), color);
        }

        @Override
        public void circle(float x, float y, float radius, int color) {
            // Fills one horizontal strip per row from -radius to radius with half-width sqrt(r² −
            // row²); for example, radius 3 and row 2 give dx = 2, a strip 5 pixels wide.
            for (int row = -(int) radius; row <= radius; row++) {
                int dx = (int) Math.sqrt(Math.max(0, radius * radius - row * row));
                graphics.method_25294((int) x - dx, (int) y + row, (int) x + dx + 1, (int) y + row + 1, color);
            }
        }

        @Override
        public void line(float x, float y, float ex, float ey, float w, int color) {
            // Stamps w by w squares about every 2 units along the longer axis; for example, (0,0)
            // to (10,4) gives count 5 and six squares at t = 0, 0.2 … 1.
            int count = Math.max(1, (int) (Math.max(Math.abs(ex - x), Math.abs(ey - y)) / 2));
            for (int i = 0; i <= count; i++) {
                float t = (float) i / count;
                box(x + (ex - x) * t - w / 2, y + (ey - y) * t - w / 2, w, w, color);
            }
        }

        @Override
        public void item(int kind, float x, float y) {
            if (kind >= 0 && kind < ITEMS.length) graphics.method_51427(ITEMS[kind], (int) x, (int) y);
        }

        @Override
        public void ascy(float x, float y, float size) {
            // Only records the position; the preview is drawn later, after the play-field
            // transform has been popped.
            actorX = x;
            actorY = y;
            actorSize = size;
        }

        @Override
        public void text(String text, float x, float y, int color) {
            graphics.method_51433(field_22793, text, (int) x, (int) y, color, false);
        }
    };
    /**
     * Non-null only between its assignment and reset inside method_25394, which is the only window
     * in which the painter can draw.
     */
    private class_332 graphics;

    @Override
    public void method_25394(class_332 g, int mouseX, int mouseY, float delta) {
        client.preferences().updatePalette();
        g.method_25294(0, 0, field_22789, field_22790, MenuTheme.bg0);
        g.method_51433(field_22793, game.title(), 18, 14, MenuTheme.TEXT, false);
        g.method_51433(field_22793, game.score() + " Punkte · " + game.leftInfo().replaceAll("§.", ""), 18, 29, MenuTheme.DESC, false);
        // Converts the mouse position into play-field units using the scale and offset from the
        // last layout.
        mx = (int) ((mouseX - x0) / scale);
        my = (int) ((mouseY - y0) / scale);
        long now = System.nanoTime();
        if (game.state() == 1) {
            // The delta is clamped to 0.05 s, so a stalled 0.3 s frame advances the game by only
            // 0.05 s.
            game.step(Math.min(.05F, (now - last) / 1_000_000_000F), mx, my);
            last = now;
        }
        save();
        g.method_25294((int) x0, (int) y0, (int) (x0 + 460 * scale), (int) (y0 + 290 * scale), MenuTheme.bg1);
        // Reset each frame so the preview is drawn only if the game called painter.ascy during
        // this paint.
        actorSize = 0;
        graphics = g;
        // Clips to the field and then translates and scales, so the game draws in 460 by 290
        // units.
        g.method_44379((int) x0, (int) y0, (int) (x0 + 460 * scale), (int) (y0 + 290 * scale));
        g.method_51448().pushMatrix();
        g.method_51448().translate(x0, y0);
        g.method_51448().scale(scale);
        if (game.state() != 0) {
            game.paint(painter);
            game.effects(painter, client.preferences().reducedMotion.on());
        }
        g.method_51448().popMatrix();
        g.method_44380();
        graphics = null;
        // Clips again for the preview, which is now drawn in screen pixels because the matrix has
        // been popped.
        g.method_44379((int) x0, (int) y0, (int) (x0 + 460 * scale), (int) (y0 + 290 * scale));
        if (actorSize > 0) {
            // The preview is at least 24 px; for example, actorSize 10 at scale 1 gives 10 × 1 ×
            // 2.4 = 24.
            int size = Math.max(24, (int) (actorSize * scale * 2.4F));
            int x = (int) (x0 + actorX * scale), y = (int) (y0 + actorY * scale);
            // The preview is skipped once y minus size reaches the bottom 32 px band, where the
            // buttons sit.
            if (y - size < field_22790 - 32) AscyScreen.preview(g, client, x - size / 2, y - size / 2, x + size / 2, y + size / 2, 155);
        }
        g.method_44380();
        if (game.state() == 0) {
            int y = (int) y0 + 12;
            // Before the first round, each rule has its § codes stripped and is wrapped to the
            // width minus 64 (at least 80), at 12 px per line.
            for (String line : game.rules()) for (class_5481 part : field_22793.method_1728(class_2561.method_43470(line.replaceAll("§.", "")), Math.max(80, field_22789 - 64))) {
                g.method_51430(field_22793, part, 32, y, MenuTheme.DESC, false);
                y += 12;
            }
        }
        if (!status.isEmpty()) g.method_51433(field_22793, field_22793.method_27523(status, field_22789 - 36), 18, field_22790 - 41, MenuTheme.acc, false);
        super.method_25394(g, mouseX, mouseY, delta);
    }

    @Override
    public boolean method_25404(class_11908 e) {
        // Escape always goes to super, so it keeps its default handling even mid-game.
        if (game.state() == 1 && e.comp_4795() != GLFW.GLFW_KEY_ESCAPE) {
            // Presses are forwarded only while the game is running, and returning true keeps them
            // from reaching super.
            game.key(e.comp_4795(), true);
            return true;
        }
        return super.method_25404(e);
    }

    @Override
    public boolean method_16803(class_11908 e) {
        // Releases are always forwarded, so the game also receives a release for a key still held
        // when a round ends.
        game.key(e.comp_4795(), false);
        return super.method_16803(e);
    }

    @Override
    public boolean method_25402(class_11909 e, boolean doubled) {
        // Buttons get first chance; only unhandled left clicks while the game is running reach it,
        // converted into play-field units.
        if (super.method_25402(e, doubled)) return true;
        if (e.method_74245() == 0 && game.state() == 1) {
            game.mouse((int) ((e.comp_4798() - x0) / scale), (int) ((e.comp_4799() - y0) / scale), true);
            return true;
        }
        return false;
    }

    @Override
    public boolean method_25406(class_11909 e) {
        // The release uses mx and my from the last render rather than the event's position.
        if (e.method_74245() == 0) game.mouse(mx, my, false);
        return super.method_25406(e);
    }

    /**
     * save submits only in state 2, so finish is called before it, and the screen then returns to
     * back.
     */
    @Override public void method_25419() { game.finish(); save(); field_22787.method_1507(back); }
    @Override public void method_25432() { game.finish(); save(); }
    @Override public boolean method_25421() { return false; }
}
