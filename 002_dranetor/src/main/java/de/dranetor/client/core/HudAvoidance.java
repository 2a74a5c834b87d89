/*
 * Computes screen rectangles the HUD must leave free and finds the nearest free spot for a panel.
 * observeChat runs from the chat overlay event and writes static fields that every instance reads.
 * begin compares the GUI tick, viewport, world, chat-open state and the observation counter with
 * its cached copies, and rebuilds the chat and sidebar boxes only when one of them differs. Each
 * call then refills the one reused Frame, so a caller must finish placing panels before the next
 * begin. Frame.place clamps a requested position to the screen and, if that spot overlaps a box,
 * tries spots that touch each box and the four corners, keeping the closest free one.
 */
package de.dranetor.client.core;

import de.dranetor.client.stats.feature.TabOverlay;

import java.util.Collection;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.ChatLine;
import net.minecraft.client.gui.GuiNewChat;
import net.minecraft.client.gui.ScaledResolution;
import net.minecraft.entity.boss.BossStatus;
import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.scoreboard.Score;
import net.minecraft.scoreboard.ScoreObjective;
import net.minecraft.scoreboard.ScorePlayerTeam;
import net.minecraft.scoreboard.Scoreboard;
import net.minecraftforge.client.event.RenderGameOverlayEvent;
import net.minecraftforge.fml.relauncher.ReflectionHelper;

/**
 * Provides collision boxes for HUD layers whose Minecraft rectangles are not
 * exposed as a public API: chat clearance from the observed chat event, the
 * sidebar from the local scoreboard and the Tab overlay from its last captured
 * rectangle. Snapshots are reused until one of those sources or the viewport
 * changes.
 */
public final class HudAvoidance {
    private final Frame frame = new Frame();
    /**
     * Boxes are stored as x, y, width, height; a zero width or height means there is no box, and
     * Frame.add skips it.
     */
    private final float[] chat = new float[4];
    private final float[] sidebar = new float[4];
    /**
     * Inputs of the last rebuild; tick starts at -1 so the first begin rebuilds.
     */
    private int tick = -1;
    private int width;
    private int height;
    private Object world;
    private boolean chatOpen;
    private int seenChatPosition = -1;
    /**
     * Static state written by observeChat and shared by every HudAvoidance instance.
     */
    private static int chatX, chatY, chatTick = -1, chatWidth, chatHeight, chatPosition;
    private static Object chatWorld;
    private static boolean chatCancelled;

    /** Records where the chat overlay event placed the chat and whether it was cancelled. */
    public static void observeChat(RenderGameOverlayEvent.Chat event) {
        Minecraft mc = Minecraft.func_71410_x();
        // The counter changes only when the position or the cancelled flag changes, so repeated
        // identical events do not force begin to rebuild.
        if (chatX != event.posX || chatY != event.posY || chatCancelled != event.isCanceled())
            chatPosition++;
        chatX = event.posX;
        chatY = event.posY;
        chatCancelled = event.isCanceled();
        chatTick = mc.field_71456_v.func_73834_c();
        chatWorld = mc.field_71441_e;
        chatWidth = event.resolution.func_78326_a();
        chatHeight = event.resolution.func_78328_b();
    }

    public Frame begin(Minecraft mc, ScaledResolution res) {
        int sw = res.func_78326_a();
        int sh = res.func_78328_b();
        boolean open = mc.field_71456_v.func_146158_b().func_146241_e();
        // Any change in tick, size, world, chat-open state or observed placement invalidates both
        // cached boxes.
        if (tick != mc.field_71456_v.func_73834_c() || sw != width || sh != height
                || world != mc.field_71441_e || open != chatOpen || seenChatPosition != chatPosition) {
            tick = mc.field_71456_v.func_73834_c();
            width = sw;
            height = sh;
            world = mc.field_71441_e;
            chatOpen = open;
            seenChatPosition = chatPosition;
            chat(mc, sh, open);
            sidebar(mc, sw, sh);
        }
        // reset drops all boxes, so the cached chat and sidebar boxes are added again on every
        // call.
        frame.reset(sw, sh);
        frame.add(chat[0], chat[1], chat[2], chat[3]);
        frame.add(sidebar[0], sidebar[1], sidebar[2], sidebar[3]);
        // Vanilla always occupies the lower edge while chat is open, even when
        // no message is currently visible.
        if (open) frame.add(0, sh - 16, sw, 16);
        // The hotbar and status bars occupy a 192x57 area at the bottom centre;
        // treat it as permanently occupied space.
        frame.add(sw / 2F - 96, sh - 57, 192, 57);
        float[] tab = TabOverlay.lastRect;
        // The Tab rectangle only counts if it was shown within the last 120 ms, so it stops
        // blocking shortly after the overlay disappears.
        if (tab != null && System.currentTimeMillis() - TabOverlay.lastShown < 120)
            frame.add(tab[0], tab[1], tab[2], tab[3]);
        if (BossStatus.field_82827_c != null && BossStatus.field_82826_b > 0)
            frame.add(sw / 2F - 110, 8, 220, 35);
        return frame;
    }

    private void chat(Minecraft mc, int sh, boolean open) {
        float[] chat = this.chat;
        // Clearing the size first leaves no box on every early return below.
        chat[2] = chat[3] = 0;
        if (mc.field_71474_y.field_74343_n == EntityPlayer.EnumChatVisibility.HIDDEN) return;
        // The observed position is used only when it was captured in the same world at the same
        // resolution and within one tick; otherwise the box falls back to the bottom-left default.
        boolean observed = chatWorld == mc.field_71441_e && chatWidth == width && chatHeight == sh
                && Math.abs(mc.field_71456_v.func_73834_c() - chatTick) <= 1;
        // A cancelled chat event means nothing was drawn, so no box is needed.
        if (observed && chatCancelled) return;
        GuiNewChat gui = mc.field_71456_v.func_146158_b();
        int lines = 0, maximum = gui.func_146232_i();
        try {
            List<ChatLine> drawn = ReflectionHelper.getPrivateValue(GuiNewChat.class, gui,
                    "drawnChatLines", "field_146253_i");
            Integer scroll = ReflectionHelper.getPrivateValue(GuiNewChat.class, gui,
                    "scrollPos", "field_146250_j");
            // lines ends as one more than the highest counted index that is open or younger than
            // 200 ticks. For example, with maximum 10, scroll 0 and lines aged 50, 150 and 300
            // ticks, lines is 2.
            for (int i = 0; i < maximum && i + scroll < drawn.size(); i++)
                if (open || mc.field_71456_v.func_73834_c() - drawn.get(i + scroll).func_74540_b() < 200)
                    lines = i + 1;
        } catch (RuntimeException unavailable) {
            // The chat fields could not be read; assume the full visible
            // maximum while chat is open.
            if (open) lines = maximum;
        }
        if (lines == 0) return;
        float scale = gui.func_146244_h();
        chat[0] = observed ? chatX : 0;
        // The bottom edge is chatY + 20, or sh - 28 when not observed. With chatY 200, 3 lines and
        // scale 1, the top is 220 - 27 = 193 and the height is 32.
        chat[1] = (observed ? chatY + 20 : sh - 28) - lines * 9 * scale;
        chat[2] = gui.func_146228_f() + 8;
        chat[3] = lines * 9 * scale + 5;
    }

    private void sidebar(Minecraft mc, int sw, int sh) {
        float[] sidebar = this.sidebar;
        sidebar[2] = sidebar[3] = 0;
        if (mc.field_71441_e == null || mc.field_71439_g == null) return;
        Scoreboard board = mc.field_71441_e.func_96441_U();
        ScoreObjective objective = null;
        ScorePlayerTeam own = board.func_96509_i(mc.field_71439_g.func_70005_c_());
        // When the player's team gives a non-negative value, display slot 3 plus that value is
        // tried first; slot 1 is the fallback.
        if (own != null && own.func_178775_l().func_175746_b() >= 0)
            objective = board.func_96539_a(3 + own.func_178775_l().func_175746_b());
        if (objective == null) objective = board.func_96539_a(1);
        if (objective == null) return;
        Collection<Score> scores = board.func_96534_i(objective);
        int count = 0, widest = mc.field_71466_p.func_78256_a(objective.func_96678_d());
        for (Score score : scores)
            if (score.func_96653_e() != null && !score.func_96653_e().startsWith("#")) count++;
        // Only the last 15 counted entries are measured. With 20 entries, the first 5 are skipped.
        int skip = Math.max(0, count - 15), index = 0;
        for (Score score : scores) {
            String name = score.func_96653_e();
            if (name == null || name.startsWith("#")) continue;
            if (index++ < skip) continue;
            String line = ScorePlayerTeam.func_96667_a(board.func_96509_i(name), name)
                    + ": " + score.func_96652_c();
            widest = Math.max(widest, mc.field_71466_p.func_78256_a(line));
        }
        int lineHeight = mc.field_71466_p.field_78288_b;
        int h = Math.min(count, 15) * lineHeight;
        // Example: sh 240 with 15 lines of 9 gives h 135 and bottom 165. The box then starts at 17
        // with a height of 151.
        int bottom = sh / 2 + h / 3;
        sidebar[0] = sw - widest - 10;
        sidebar[1] = bottom - h - lineHeight - 4;
        sidebar[2] = widest + 10;
        sidebar[3] = h + lineHeight + 7;
    }

    /** Reusable set of occupied boxes; finds the nearest free spot for a panel. */
    public static final class Frame {
        /**
         * 1024 floats hold 256 boxes of four values; add ignores any box beyond 256.
         */
        private final float[] boxes = new float[1024];
        private int count;
        /**
         * Scratch state shared by place, offer and clear for one placement at a time.
         */
        private float sw, sh, ox, oy, w, h, bestX, bestY, distance;

        public void reset(float width, float height) {
            sw = width;
            sh = height;
            count = 0;
        }

        public void add(float x, float y, float width, float height) {
            if (width <= 0 || height <= 0 || count == 256) return;
            int i = count++ * 4;
            // Each box is grown by 3 px on every side, so panels keep a small gap.
            boxes[i] = x - 3;
            boxes[i + 1] = y - 3;
            boxes[i + 2] = width + 6;
            boxes[i + 3] = height + 6;
        }

        public void place(float[] position, float width, float height) {
            w = width;
            h = height;
            ox = Math.max(0, Math.min(sw - w, position[0]));
            oy = Math.max(0, Math.min(sh - h, position[1]));
            position[0] = ox;
            position[1] = oy;
            bestX = ox;
            bestY = oy;
            distance = Float.MAX_VALUE;
            // A free clamped request is kept as it is.
            if (clear(ox, oy)) return;

            for (int i = 0; i < count * 4; i += 4) {
                // Candidate edges put the panel flush against the left, right, top or bottom of
                // the padded box.
                float left = boxes[i] - w, right = boxes[i] + boxes[i + 2];
                float above = boxes[i + 1] - h, below = boxes[i + 1] + boxes[i + 3];
                offer(left, oy);
                offer(right, oy);
                offer(ox, above);
                offer(ox, below);
                offer(left, above);
                offer(right, above);
                offer(left, below);
                offer(right, below);
            }
            // Screen corners are last-resort candidates. If nothing is free, the clamped request
            // stays, because bestX and bestY start there.
            offer(0, 0);
            offer(sw - w, 0);
            offer(0, sh - h);
            offer(sw - w, sh - h);
            position[0] = bestX;
            position[1] = bestY;
        }

        private void offer(float x, float y) {
            // Candidates are clamped to the screen first, so clear must check the clamped spot,
            // which may overlap again.
            x = Math.max(0, Math.min(sw - w, x));
            y = Math.max(0, Math.min(sh - h, y));
            // Squared distance is enough for comparing candidates.
            float d = (x - ox) * (x - ox) + (y - oy) * (y - oy);
            if (d < distance && clear(x, y)) {
                distance = d;
                bestX = x;
                bestY = y;
            }
        }

        private boolean clear(float x, float y) {
            for (int i = 0; i < count * 4; i += 4)
                if (x < boxes[i] + boxes[i + 2] && x + w > boxes[i]
                        && y < boxes[i + 1] + boxes[i + 3] && y + h > boxes[i + 1])
                    return false;
            return true;
        }
    }
}
