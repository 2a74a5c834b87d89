package de.dranetor.client.stats.feature;

import com.google.common.collect.ComparisonChain;

import de.dranetor.client.core.Bedwars;
import de.dranetor.client.core.Lang;
import de.dranetor.client.gui.Render;
import de.dranetor.client.module.general.CheatMemory;
import de.dranetor.client.module.general.FinalTargets;
import de.dranetor.client.module.general.PingTabOverlay;
import de.dranetor.client.module.general.PvpTiers;
import de.dranetor.client.module.general.RankTags;
import de.dranetor.client.module.general.SharedCosmetics;
import de.dranetor.client.module.general.SmoothPack;
import de.dranetor.client.stats.api.PlayerStats;
import de.dranetor.client.stats.config.ModConfig;
import de.dranetor.client.stats.util.Fmt;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.FontRenderer;
import net.minecraft.client.gui.Gui;
import net.minecraft.client.gui.GuiPlayerTabOverlay;
import net.minecraft.client.network.NetworkPlayerInfo;
import net.minecraft.client.renderer.GlStateManager;
import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.entity.player.EnumPlayerModelParts;
import net.minecraft.scoreboard.ScoreObjective;
import net.minecraft.scoreboard.ScorePlayerTeam;
import net.minecraft.util.EnumChatFormatting;
import net.minecraft.util.IChatComponent;
import net.minecraft.world.WorldSettings;
import net.minecraftforge.client.event.RenderGameOverlayEvent;
import net.minecraftforge.fml.common.eventhandler.SubscribeEvent;
import net.minecraftforge.fml.relauncher.ReflectionHelper;

import org.lwjgl.opengl.GL11;

/**
 * Replaces the vanilla tab overlay with a multi-column list:
 * <p>
 * optional level column, the player name, and one column each for FKDR, WLR, winstreak, final kills and wins as
 * enabled in the config, plus the server's tab-list objective score if one is set. Header/footer text is kept.
 */
public final class TabOverlay
{

    /**
     * Caps the rows drawn. Longer lists fall back to the vanilla overlay.
     */
    private static final int MAX_ROWS = 24;
    /**
     * Pixel gap between columns. rowW and drawCells must both use it, or the ping slot drifts off
     * the columns.
     */
    private static final int GAP      = 10;

    // resolved once at class load; stays null if the fields cannot be found
    private static Field headerField;
    private static Field footerField;

    /**
     * Any failure leaves both fields null, and component() then yields no header or footer.
     */
    static
    {
        try
        {
            // findField tries each listed name in turn.
            headerField = ReflectionHelper.findField(GuiPlayerTabOverlay.class, "field_175256_i", "header");
            footerField = ReflectionHelper.findField(GuiPlayerTabOverlay.class, "field_175255_h", "footer");
        }
        catch (Throwable ignored)
        {
            headerField = null;
            footerField = null;
        }
    }

    /** While true, the tab list is drawn on every frame after the full HUD, independent of the tab key. */
    public static boolean debugShow = false;

    /** Ping display in the tab list: true = numeric latency text, false = the vanilla signal-bars icon. */
    public static boolean pingNumbers = false;

    // latest tab-list rect in gui px and the time it was drawn, published each frame while our tab is drawn
    public static volatile float[] lastRect;
    /**
     * lastRect and lastShown are written separately, so a reader may briefly pair a new rect with
     * the previous time.
     */
    public static volatile long    lastShown;

    /** Whether the given rect overlaps our tab list as drawn within the last 120 ms. */
    public static boolean covers(float x, float y, float w, float h)
    {
        float[] r = lastRect;
        // Once our tab stops being drawn, this turns false 120 ms after the last frame.
        if (r == null || System.currentTimeMillis() - lastShown > 120L) return false;
        // Strict comparisons, so rects that only touch an edge do not count. r is {x, y, w, h}.
        return x < r[0] + r[2] && x + w > r[0] && y < r[1] + r[3] && y + h > r[1];
    }

    @SubscribeEvent
    public void onDebug(RenderGameOverlayEvent.Post event)
    {
        // Runs once per frame on the full HUD pass. It passes every entry, without the NPC filter
        // or the MAX_ROWS cap.
        if (!debugShow || event.type != RenderGameOverlayEvent.ElementType.ALL) return;
        Minecraft mc = Minecraft.func_71410_x();
        render(mc, event.resolution.func_78326_a(), new ArrayList<>(mc.func_147114_u().func_175106_d()));
    }

    @SubscribeEvent
    public void onOverlay(RenderGameOverlayEvent.Pre event)
    {
        if (event.type != RenderGameOverlayEvent.ElementType.PLAYER_LIST || !ModConfig.displayEnabled || !ModConfig.tabColumns) return;
        Minecraft mc = Minecraft.func_71410_x();
        if (mc.func_147114_u() == null || mc.field_71441_e == null) return;

        List<NetworkPlayerInfo> list = new ArrayList<>();
        for (NetworkPlayerInfo i : mc.func_147114_u().func_175106_d())
        {
            UUID id = i.func_178845_a().getId();
            if (!TabHandler.isNpc(id, i.func_178845_a().getName())) list.add(i);
        }
        // An empty list or more than MAX_ROWS non-NPC entries leaves the event uncancelled, so
        // vanilla draws the tab list.
        if (list.isEmpty() || list.size() > MAX_ROWS) return;

        // The slide is scaled around the horizontal screen centre by moving there, scaling, then
        // moving back. At slide 0 the list sits 14 px higher at 0.96 scale; at 0.5 it is 7 px
        // higher at 0.98.
        float slide = SmoothPack.tabProgress();
        // This push is always popped in the finally block, so the matrix is restored even if
        // rendering throws.
        GlStateManager.func_179094_E();
        try
        {
            if (slide < 1f)
            {
                float cx = event.resolution.func_78326_a() / 2f;
                GlStateManager.func_179109_b(cx, -(1f - slide) * 14f, 0f);
                GlStateManager.func_179152_a(0.96f + 0.04f * slide, 0.96f + 0.04f * slide, 1f);
                GlStateManager.func_179109_b(-cx, 0f, 0f);
            }
            render(mc, event.resolution.func_78326_a(), list);
            // The event is cancelled only after a complete render, so the vanilla list is
            // suppressed only when ours was drawn.
            event.setCanceled(true);
        }
        catch (Throwable t)
        {
            // any failure leaves the event uncancelled, so the vanilla tab list is drawn instead
            return;
        }
        finally
        {
            GlStateManager.func_179121_F();
        }
    }

    private static final class Row
    {
        NetworkPlayerInfo info;
        String[]          cells;
        boolean           spectator;
    }

    // ------------------------------------------------------------------------
    // render

    private void render(Minecraft mc, int width, List<NetworkPlayerInfo> list)
    {
        FontRenderer fr = mc.field_71466_p;

        // team grouped (spectators last, then by team name), players alphabetically inside a team
        Collections.sort(list, (a, b) ->
        {
            ScorePlayerTeam ta = a.func_178850_i();
            ScorePlayerTeam tb = b.func_178850_i();
            return ComparisonChain.start()
                    .compareTrueFirst(a.func_178848_b() != WorldSettings.GameType.SPECTATOR, b.func_178848_b() != WorldSettings.GameType.SPECTATOR)
                    .compare(ta != null ? ta.func_96661_b() : "", tb != null ? tb.func_96661_b() : "")
                    .compare(a.func_178845_a().getName(), b.func_178845_a().getName())
                    .result();
        });

        // server tab-list objective: kept as the last column so all stat columns align
        ScoreObjective objective = mc.field_71441_e.func_96441_U().func_96539_a(0);
        TabHandler th = TabHandler.get();

        // ------- column model -------
        List<String> heads = new ArrayList<>();
        List<Boolean> right = new ArrayList<>();
        // heads and right must be filled in the same order as the row cells below. A new column
        // needs an entry in all three.
        if (ModConfig.showStar) { heads.add("Lvl"); right.add(true); }
        heads.add(Lang.english() ? "Player" : "Spieler");
        right.add(false);
        if (ModConfig.showFkdr) { heads.add("FKDR"); right.add(true); }
        if (ModConfig.showWlr) { heads.add("WLR"); right.add(true); }
        if (ModConfig.showWs) { heads.add("WS"); right.add(true); }
        if (ModConfig.showFinals) { heads.add("Finals"); right.add(true); }
        if (ModConfig.showWins) { heads.add("Wins"); right.add(true); }
        if (objective != null) { heads.add(EnumChatFormatting.func_110646_a(objective.func_96678_d())); right.add(true); }

        int cols = heads.size();

        // ------- build rows -------
        List<Row> rows = new ArrayList<>();
        for (NetworkPlayerInfo info : list)
        {
            UUID id = info.func_178845_a().getId();
            String name = info.func_178845_a().getName();
            PlayerStats st = th.tabStats(id);
            boolean pending = th.isPending(id);

            Row r = new Row();
            r.info = info;
            r.spectator = info.func_178848_b() == WorldSettings.GameType.SPECTATOR;
            r.cells = new String[cols];
            int c = 0;

            // "..." means a lookup is still pending; "-" means no usable stats.
            String none = pending ? "\u00A78..." : "\u00A78-";
            // only stats that are ok get real values in the stat columns; everything else shows the placeholder
            boolean ok = st != null && st.isOk();
            // chat-replaced rows drop the team symbol and all client markers
            boolean chatReplacement = th.isChatReplacement(id);
            String base = (chatReplacement ? "" : Bedwars.teamSymbol(Bedwars.teamOf(info))) + th.serverName(info);

            if (ModConfig.showStar)
            {
                String star = none;
                // STAR_ONLY still shows the level, while the stat columns show the placeholder.
                if (st != null && (st.isOk() || st.status == PlayerStats.Status.STAR_ONLY)) star = Fmt.star(st.level);
                else if (st != null && st.status == PlayerStats.Status.NICKED) star = "\u00A7c\u00A7lNICK";
                else if (st != null && st.status == PlayerStats.Status.ERROR) star = st.notInCache() ? "\u00A78\u2013" : "\u00A78?";
                r.cells[c++] = star;
            }
            // cheat-memory tag first, then the nick-match tag, then the optional \u26a0 flag mark
            String prefix = (chatReplacement ? "" : CheatMemory.tag(id, name))
                    + (st != null ? st.nickMatchTag() : "") + (th.isFlagged(id, name) && ModConfig.showFlagIcon ? "\u00A74\u26A0 \u00A7r" : "");
            // PvP tier badge leads the cell, then the name
            String pvpTier = chatReplacement ? "" : PvpTiers.tag(id);
            // Colour codes are stripped before the italic code because a later colour code in
            // Minecraft formatting resets italic.
            r.cells[c++] = (pvpTier.isEmpty() ? "" : "\u00A7b" + pvpTier + " \u00A78| \u00A7r") + prefix
                    + (r.spectator ? "\u00A7o" + EnumChatFormatting.func_110646_a(base) : base)
                    + (chatReplacement ? "" : FinalTargets.tabMarker(Bedwars.teamOf(info)) + RankTags.tabSuffix(name)
                            + SharedCosmetics.teamSuffix(info.func_178845_a().getId()));
            if (ModConfig.showFkdr) r.cells[c++] = ok ? Fmt.fkdr(st) : none;
            if (ModConfig.showWlr) r.cells[c++] = ok ? Fmt.wlr(st) : none;
            if (ModConfig.showWs) r.cells[c++] = ok ? Fmt.ws(st) : none;
            if (ModConfig.showFinals) r.cells[c++] = ok ? ("\u00A7f" + st.finalKills) : none;
            if (ModConfig.showWins) r.cells[c++] = ok ? ("\u00A7f" + st.wins) : none;
            if (objective != null)
            {
                int score = objective.func_96682_a().func_96529_a(name, objective).func_96652_c();
                // The objective column is always last, so c is not advanced here.
                r.cells[c] = "\u00A7e" + score;
            }
            rows.add(r);
        }

        // ------- column widths -------
        int[] cw = new int[cols];
        for (int i = 0; i < cols; i++) cw[i] = Render.widthGame(heads.get(i));
        for (Row r : rows)
        {
            // Each column is as wide as its widest header or cell.
            for (int i = 0; i < cols; i++) cw[i] = Math.max(cw[i], Render.widthGame(r.cells[i]));
        }

        // heads only in singleplayer or on an encrypted connection; ping column reserved always
        boolean showHeads = mc.func_71387_A() || mc.func_147114_u().func_147298_b().func_179292_f();
        // An 8 px face plus 1 px spacing.
        int headW = showHeads ? 9 : 0;
        // reserve room for whichever ping style is active: the widest number ("9999+ms"), or the bars icon.
        int pingW = pingNumbers ? Render.widthGame("9999+ms") + 4 : 13;

        int rowW = headW + pingW;
        // Example: widths 20, 60 and 15 give 95 + 2*10 = 115. With heads (9), bars (13) and the 4
        // px padding, rowW is 141.
        for (int i = 0; i < cols; i++) rowW += cw[i] + (i > 0 ? GAP : 0);
        rowW += 4;

        // ------- header / footer text -------
        List<String> header = wrap(fr, component(headerField, mc), width - 50);
        List<String> footer = wrap(fr, component(footerField, mc), width - 50);
        int boxW = rowW;
        for (String s : header) boxW = Math.max(boxW, Render.widthGame(s));
        for (String s : footer) boxW = Math.max(boxW, Render.widthGame(s));

        int y = 10;
        int left = width / 2 - boxW / 2;
        // One header band plus 11 px per row, plus 2. For 8 rows: 9*11+2 = 101.
        int listH = (rows.size() + 1) * 11 + 2;
        // The 3 px gaps are counted only for non-empty header or footer text, matching the spacing
        // added when drawing.
        int total = header.size() * fr.field_78288_b + (header.isEmpty() ? 0 : 3) + listH + (footer.isEmpty() ? 0 : 3 + footer.size() * fr.field_78288_b);
        // publish the box rect for covers()
        lastRect = new float[] { left - 4, y - 4, boxW + 8, total + 6 };
        lastShown = System.currentTimeMillis();

        // shadow + frame
        Render.shadow(left - 4, y - 4, boxW + 8, total + 6, 6, 6, 90);
        Render.rounded(left - 4, y - 4, boxW + 8, total + 6, 6, 0xE60B0F17);

        for (String s : header)
        {
            Render.textGame(s, width / 2f - Render.widthGame(s) / 2f, y, Render.opaque(0xFFFFFFFF), true);
            y += fr.field_78288_b;
        }
        if (!header.isEmpty()) y += 3;

        // Rows stay centred even when header or footer text widens the box past rowW.
        int x0 = width / 2 - rowW / 2;

        // ------- column header -------
        Render.rounded(x0 - 1, y, rowW + 2, 10, 3, 0x40FFFFFF);
        drawCells(fr, heads.toArray(new String[0]), right, cw, x0 + 2 + headW, y + 2, 0xFFCBD5E1, true);
        y += 12;

        // ------- rows -------
        int index = 0;
        for (Row r : rows)
        {
            // Shades every other row, starting with the first.
            if (index++ % 2 == 0) Render.rounded(x0 - 1, y, rowW + 2, 10, 2, 0x16FFFFFF);

            GlStateManager.func_179141_d();
            GlStateManager.func_179147_l();
            // Standard alpha blending (source alpha, one minus source alpha) for colour; alpha is
            // written as the source value. It is set again before each row's textures.
            GlStateManager.func_179120_a(GL11.GL_SRC_ALPHA, GL11.GL_ONE_MINUS_SRC_ALPHA, 1, 0);

            if (showHeads) drawHead(mc, r.info, x0 + 1, y + 2);
            drawCells(fr, r.cells, right, cw, x0 + 2 + headW, y + 2, r.spectator ? 0xB0FFFFFF : 0xFFFFFFFF, false);
            if (pingNumbers)
            {
                // numeric ms mode: draw the latency text right-aligned in the ping slot
                String ps = PingTabOverlay.pingText(r.info);
                Render.textGame(ps, x0 + rowW - 2 - Render.widthGame(ps), y + 2, Render.opaque(0xFFFFFFFF), true);
            } else
            {
                // The 10 px bar icon sits 1 px inside the right edge of the row.
                drawPing(mc, x0 + rowW - 11, y + 2, r.info);
            }

            y += 11;
        }

        if (!footer.isEmpty())
        {
            y += 3;
            for (String s : footer)
            {
                Render.textGame(s, width / 2f - Render.widthGame(s) / 2f, y, Render.opaque(0xFFFFFFFF), true);
                y += fr.field_78288_b;
            }
        }

        // Resets the colour so HUD drawing after this is not tinted.
        GlStateManager.func_179131_c(1f, 1f, 1f, 1f);
    }

    /**
     * Brightens the darkest colour codes so they stay readable on the dark background:
     * §0 becomes §7 and §1 becomes §9; all other codes pass through untouched.
     */
    private static String readable(String s)
    {
        // Null, or text without a formatting code, is returned unchanged.
        if (s == null || s.indexOf('\u00A7') < 0) return s;
        // The replacements produce §7 and §9, so neither result is rewritten again by the other
        // step.
        return s.replace("\u00A70", "\u00A77").replace("\u00A71", "\u00A79");
    }

    private static void drawCells(FontRenderer fr, String[] cells, List<Boolean> right, int[] cw, int x, int y, int color, boolean head)
    {
        for (int i = 0; i < cells.length; i++)
        {
            String s = readable(cells[i]);
            // Right-aligned cells end at the column's right edge.
            float tx = right.get(i) ? x + cw[i] - Render.widthGame(s) : x;
            Render.textGame(s, tx, y, Render.opaque(color), true);
            x += cw[i] + GAP;
        }
    }

    private static void drawHead(Minecraft mc, NetworkPlayerInfo info, int x, int y)
    {
        // reset the tracked colour so the head texture is drawn fully opaque
        GlStateManager.func_179131_c(1f, 1f, 1f, 1f);
        mc.func_110434_K().func_110577_a(info.func_178837_g());
        // Face region of a 64x64 skin at (8, 8).
        Gui.func_152125_a(x, y, 8f, 8f, 8, 8, 8, 8, 64f, 64f);
        EntityPlayer p = mc.field_71441_e.func_152378_a(info.func_178845_a().getId());
        // Without a loaded entity, the hat layer is drawn by default.
        if (p == null || p.func_175148_a(EnumPlayerModelParts.HAT))
        {
            // Hat overlay region at (40, 8).
            Gui.func_152125_a(x, y, 40f, 8f, 8, 8, 8, 8, 64f, 64f);
        }
    }

    private static void drawPing(Minecraft mc, int x, int y, NetworkPlayerInfo info)
    {
        GlStateManager.func_179131_c(1f, 1f, 1f, 1f);
        mc.func_110434_K().func_110577_a(Gui.field_110324_m);
        int ms = info.func_178853_c();
        // Buckets: negative → 5, under 150 → 0, under 300 → 1, under 600 → 2, under 1000 → 3, else
        // 4. For example, 200 ms gives 1, and line 365 then reads source row 176 + 8 = 184.
        int i = ms < 0 ? 5 : ms < 150 ? 0 : ms < 300 ? 1 : ms < 600 ? 2 : ms < 1000 ? 3 : 4;
        mc.field_71456_v.func_73729_b(x, y, 0, 176 + i * 8, 10, 8);
    }

    private static IChatComponent component(Field f, Minecraft mc)
    {
        if (f == null) return null; // reflection never resolved on this runtime: nothing to render
        try
        {
            // Any reflection failure yields null, so the header or footer is simply omitted.
            return (IChatComponent) f.get(mc.field_71456_v.func_175181_h());
        }
        catch (Exception e)
        {
            return null;
        }
    }

    private static List<String> wrap(FontRenderer fr, IChatComponent c, int max)
    {
        if (c == null) return Collections.emptyList();
        // Wraps the formatted text, so colour codes survive across wrapped lines.
        return fr.func_78271_c(c.func_150254_d(), max);
    }
}
