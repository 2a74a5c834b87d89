/*
 * Records the own player's health drops on every client tick, tags each with a cause guessed from
 * nearby entities and player state, and samples the own and nearby players' positions every fifth
 * tick into the static lists. When a chat line that starts with the own name is judged to be a
 * death, build turns the recent hurts into card lines with a tip, and if MAP is on, snapshotMap
 * freezes the last 10 s of positions plus a top-down color grid. The text HUD and the overlay map
 * are both shown only until SHOW seconds after cardAt. drawMap uploads the grid into a
 * DynamicTexture only when the grid array changes, and debugDeath fills the same state with
 * generated paths.
 */
package de.dranetor.client.module.general;

import de.dranetor.client.core.Bedwars;
import de.dranetor.client.core.Category;
import de.dranetor.client.core.Lang;
import de.dranetor.client.core.Module;
import de.dranetor.client.core.ModuleManager;
import de.dranetor.client.core.SafeEvents;
import de.dranetor.client.core.TextHud;
import de.dranetor.client.core.Visibility;
import de.dranetor.client.gui.Render;
import de.dranetor.client.gui.SignalText;
import de.dranetor.client.rivalen.feature.KillParser;
import de.dranetor.client.setting.BoolSetting;
import de.dranetor.client.setting.SliderSetting;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.block.material.MapColor;
import net.minecraft.block.material.Material;
import net.minecraft.block.state.IBlockState;
import net.minecraft.client.Minecraft;
import net.minecraft.client.entity.EntityOtherPlayerMP;
import net.minecraft.client.renderer.GlStateManager;
import net.minecraft.client.renderer.Tessellator;
import net.minecraft.client.renderer.WorldRenderer;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.client.renderer.vertex.DefaultVertexFormats;
import net.minecraft.entity.Entity;
import net.minecraft.entity.item.EntityTNTPrimed;
import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.entity.projectile.EntityArrow;
import net.minecraft.entity.projectile.EntityFireball;
import net.minecraft.util.BlockPos;
import net.minecraft.world.World;
import net.minecraftforge.client.event.ClientChatReceivedEvent;
import net.minecraftforge.client.event.RenderGameOverlayEvent;
import net.minecraftforge.fml.common.eventhandler.EventPriority;
import net.minecraftforge.fml.common.eventhandler.SubscribeEvent;
import net.minecraftforge.fml.common.gameevent.TickEvent;

/**
 * Death Recap: after the own death a short card appears - who, with what,
 * how much damage shortly before and a tip. Damage is recorded while playing
 * and attributed to a guessed source: explosion, arrows (EntityArrow shooter),
 * melee (nearest visible enemy with weapon), fire, falling or void.
 * Optionally a mini map shows the movement of the last 10 seconds.
 */
public final class DeathRecap extends Module {

    /**
     * Hidden setting bound to the module's enabled state in init; onChat and onOverlay check it
     * before doing anything.
     */
    static final BoolSetting ON = (BoolSetting) new BoolSetting("enabledState", "Aktiv", false).hidden();
    /**
     * Multiplied by 1000 in lines() and onOverlay, so the value is the card lifetime in seconds.
     */
    static final SliderSetting SHOW = new SliderSetting("show", "Anzeigedauer", 4, 20, 1, 9);
    /**
     * Multiplied by 1000 in build; only hurts newer than that many seconds are listed and summed,
     * and onTick already drops hurts older than 20 s.
     */
    static final SliderSetting WINDOW = new SliderSetting("window", "Rückblick über", 3, 15, 1, 8);
    static final BoolSetting CHAT = new BoolSetting("chat", "Auch im Chat", false);
    static final BoolSetting MAP = new BoolSetting("map", "Mini-Karte der letzten 10 s", true);

    // position samples {time,x,z} of the own player and nearby others
    private static final List<double[]> SELF = new ArrayList<>();
    /**
     * Keyed by player name; onTick prunes samples older than 12 s and removes emptied lists, so a
     * player who leaves the sampling range vanishes from the map 12 s later.
     */
    private static final Map<String, List<double[]>> OTHERS = new HashMap<>();

    /**
     * One recorded health drop: wall-clock time in ms, amount in health points (build halves it to
     * hearts), and a cause text whose prefix build counts for the tip.
     */
    private static final class Hurt {
        final long time;
        final float amount;
        final String source;

        Hurt(long time, float amount, String source) {
            this.time = time;
            this.amount = amount;
            this.source = source;
        }
    }

    /**
     * Appended in time order, so onTick can prune the oldest entries from the front; build clears
     * it after each card.
     */
    private final List<Hurt> hurts = new ArrayList<>();
    /**
     * -1 means no earlier sample, so the first tick after start only stores the value and never
     * records a hurt.
     */
    private float lastHp = -1F;
    private List<String> card = java.util.Collections.emptyList();
    /**
     * cardAt starts the SHOW countdown; lastDeath blocks repeated death lines within 2 s.
     */
    private long cardAt, lastDeath;
    // last non-zero fall distance, kept for a second after landing or until the next health drop
    private static float landedFall;
    /**
     * Time of the last tick with a positive field_70143_R; onTick clears landedFall one second
     * after it.
     */
    private static long landedAt;

    public DeathRecap() {
        super("deathrecap", "Todes-Rückblick", "Nach dem Tod: wer, womit, welcher Schaden – plus Tipp.", Category.KAMPF);
    }

    @Override
    public String icon() {
        return "heart";
    }

    @Override
    public void init() {
        bindEnabled(ON::get, ON::set);
        add(SHOW.suffix(" s").desc("Wie lange die Karte nach dem Tod zu sehen ist"));
        add(WINDOW.suffix(" s").desc("Wie weit vor dem Tod der Schaden aufgelistet wird"));
        add(CHAT.desc("Zusammenfassung auch im Chat (nur für dich)"));
        add(MAP.desc("Neben der Karte: die Umgebung von oben, dein Weg (blau), der des Killers (rot) und wo du gestorben bist"));
        addHud(new TextHud("deathrecap", "Todes-Rückblick", 0.5F, 0.22F,
                this::lines,
                () -> Arrays.asList(
                        "§h§lGetötet von §9Steve §7(Eisenschwert)",
                        "§7-2,5 ❤ Nahkampf §8(Steve) §7vor 3,1 s",
                        "§7-3,0 ❤ Nahkampf §8(Steve) §7vor 1,2 s",
                        "§7-4,5 ❤ In die Leere gestoßen",
                        "§eTipp: §fNicht an der Kante kämpfen – leicht zur Seite zielen"),
                ON::on, () -> -1, () -> true, () -> true));
        SafeEvents.register(this);
    }

    /**
     * Hides the card once SHOW seconds have passed, e.g. with SHOW 9, 9000 ms after cardAt the
     * list is empty.
     */
    private List<String> lines() {
        if (System.currentTimeMillis() - cardAt > SHOW.value() * 1000)
            return Collections.emptyList();
        return card;
    }

    /** Best guess for the damage source right now: explosion, arrow, close enemy with weapon, fire... */
    private static String source(Minecraft mc) {
        // Checks run in a fixed order and the first match wins: fireball or TNT, then arrow, then
        // nearest enemy player, then fire, then falling; otherwise "Unbekannt".
        EntityPlayer p = mc.field_71439_g;
        for (Entity e : mc.field_71441_e.field_72996_f) {
            // Entities whose func_70032_d to the player is above 4 are skipped; the player itself
            // is not a fireball, TNT or arrow, so it never matches below.
            if (e.func_70032_d(p) > 4.0F)
                continue;
            if (e instanceof EntityFireball || e instanceof EntityTNTPrimed)
                return "Explosion";
            if (e instanceof EntityArrow) {
                // Arrows must be under 2.5 to count; the shooter's name is added only when the
                // shooter is a player.
                if (e.func_70032_d(p) < 2.5) {
                    Entity shooter = ((EntityArrow) e).field_70250_c;
                    return "Pfeil" + (shooter instanceof EntityPlayer ? " §8(" + shooter.func_70005_c_() + ")" : "");
                }
            }
        }
        EntityPlayer best = null;
        // Starting bound 4.5 acts as both the cutoff and the running minimum, so best ends as the
        // closest qualifying player under it.
        double bd = 4.5;
        for (EntityPlayer o : mc.field_71441_e.field_73010_i) {
            // Teammates and players for which func_82150_aj is true are ignored.
            if (o instanceof EntityOtherPlayerMP && !Bedwars.isTeammate(mc, o) && !o.func_82150_aj()) {
                double d = o.func_70032_d(p);
                if (d < bd && Visibility.canSee(mc, o, 4.5)) {
                    bd = d;
                    best = o;
                }
            }
        }
        if (best != null)
            return "Nahkampf §8(" + best.func_70005_c_() + " · " + InsightModules.itemName(best.func_70694_bm()) + ")";
        // Fire is only reached when no enemy is close, so a burning player next to an enemy is
        // blamed on melee.
        if (p.func_70027_ad())
            return "Feuer";
        // landedFall keeps the last positive field_70143_R for a second, so a hurt recorded on a
        // tick where that field is already 0 can still count as fall damage.
        if (Math.max(p.field_70143_R, landedFall) > 3.0F)
            return "Fallschaden";
        return "Unbekannt";
    }

    @SubscribeEvent
    public void onTick(TickEvent.ClientTickEvent event) {
        Minecraft mc = Minecraft.func_71410_x();
        // Runs once per tick at END and needs both player and world.
        if (event.phase != TickEvent.Phase.END || mc.field_71439_g == null || mc.field_71441_e == null)
            return;
        float hp = mc.field_71439_g.func_110143_aJ();
        long now = System.currentTimeMillis();
        if (mc.field_71439_g.field_70143_R > 0) {
            landedFall = mc.field_71439_g.field_70143_R;
            landedAt = now;
        } else if (now - landedAt > 1000)
            landedFall = 0;
        // A drop of more than 0.01 while still alive records the difference, e.g. lastHp 20 and hp
        // 14.5 store 5.5; a lethal drop stores the whole previous value instead.
        if (lastHp >= 0 && hp < lastHp - 0.01F && hp > 0)
            hurts.add(new Hurt(now, lastHp - hp, source(mc)));
        else if (lastHp > 0 && hp <= 0)
            hurts.add(new Hurt(now, lastHp, mc.field_71439_g.field_70163_u < 0 ? "Leere" : source(mc)));
        // Any drop clears landedFall, so a later hit within the same second is not blamed on an
        // earlier fall.
        if (hp < lastHp - 0.01F)
            landedFall = 0;
        lastHp = hp;
        // Keeps 20 s of hurts, more than the largest WINDOW value.
        while (!hurts.isEmpty() && now - hurts.get(0).time > 20000)
            hurts.remove(0);
        // Position samples (own + nearby others) for the death map
        if (mc.field_71439_g.field_70173_aa % 5 == 0 && hp > 0) {
            SELF.add(new double[]{ now, mc.field_71439_g.field_70165_t, mc.field_71439_g.field_70161_v });
            for (EntityPlayer o : mc.field_71441_e.field_73010_i) {
                // Only other players with func_70032_d under 48 are sampled, under their
                // func_70005_c_ name.
                if (o instanceof EntityOtherPlayerMP && o.func_70032_d(mc.field_71439_g) < 48.0F) {
                    List<double[]> l = OTHERS.get(o.func_70005_c_());
                    if (l == null)
                        OTHERS.put(o.func_70005_c_(), l = new ArrayList<>());
                    l.add(new double[]{ now, o.field_70165_t, o.field_70161_v });
                }
            }
            // Keeps 12 s, slightly more than the 10 s that snapshotMap copies.
            SELF.removeIf(q -> now - q[0] > 12000);
            for (List<double[]> l : OTHERS.values())
                l.removeIf(q -> now - q[0] > 12000);
            OTHERS.values().removeIf(List::isEmpty);
        }
    }

    @SubscribeEvent(priority = EventPriority.HIGH)
    public void onChat(ClientChatReceivedEvent event) {
        Minecraft mc = Minecraft.func_71410_x();
        // Ignores chat type 2 and everything outside a Bedwars game.
        if (!ON.on() || event.type == 2 || event.message == null || mc.field_71439_g == null || !Bedwars.inGame(mc))
            return;
        String s = InsightModules.plain(event);
        String self = mc.field_71439_g.func_70005_c_();
        // Own death lines only: starting with the own name, no "X: "-chat lines
        if (!s.startsWith(self + " ") || s.contains(": "))
            return;
        // Accept only one death line within 2 seconds
        long now = System.currentTimeMillis();
        // Only the first matching line within 2 s builds a card.
        if (now - lastDeath < 2000)
            return;
        KillParser.Kill k = InsightModules.kill(mc, s);
        String low = s.toLowerCase(java.util.Locale.ROOT);
        // Counts as a death if the parsed kill names the own player as victim, or the lowercased
        // text contains one of the death words.
        boolean death = (k != null && k.victim.equalsIgnoreCase(self))
                || low.contains(" died") || low.contains("fell into the void") || low.contains("fell");
        if (!death)
            return;
        lastDeath = now;
        build(mc, k, low, now);
    }

    // viewport copies of the last death
    private static int[] mapColors;             // top-down colors, 0 = no solid block
    private static int mapSpan;                 // edge length of the view in blocks
    private static DynamicTexture mapTex;
    /**
     * The mapColors array last uploaded into mapTex, compared by identity to detect a new
     * snapshot.
     */
    private static int[] mapTexFor;
    private static int mapTexSpan;
    private static double mapX0, mapZ0;         // view origin (world)
    private static double deathX, deathZ;       // death point
    /**
     * The new lists hold the same sample arrays as SELF and OTHERS, which onTick never modifies in
     * place.
     */
    private static List<double[]> mapSelf = new ArrayList<>(); // {time,x,z}
    private static List<double[]> mapKiller = new ArrayList<>();
    private static String mapKillerName;

    /** Copies the last 10 seconds of the captures into a map viewport around both paths. */
    private static void snapshotMap(Minecraft mc, String killer, long now) {
        // Fresh lists are built so later pruning of SELF and OTHERS does not change the frozen
        // paths.
        mapSelf = new ArrayList<>();
        for (double[] q : SELF)
            if (now - q[0] <= 10000)
                mapSelf.add(q);
        // A null killer or a name without samples leaves the killer path empty.
        List<double[]> kl = killer == null ? null : OTHERS.get(killer);
        mapKiller = new ArrayList<>();
        if (kl != null)
            for (double[] q : kl)
                if (now - q[0] <= 10000)
                    mapKiller.add(q);
        mapKillerName = killer;
        // With no own samples there is no death point, and the null grid disables the overlay.
        if (mapSelf.isEmpty()) {
            mapColors = null;
            return;
        }
        // The newest own sample is taken as the death point.
        double[] d = mapSelf.get(mapSelf.size() - 1);
        deathX = d[1];
        deathZ = d[2];
        double minX = deathX, maxX = deathX, minZ = deathZ, maxZ = deathZ;
        for (List<double[]> l : Arrays.asList(mapSelf, mapKiller))
            for (double[] q : l) {
                minX = Math.min(minX, q[1]);
                maxX = Math.max(maxX, q[1]);
                minZ = Math.min(minZ, q[2]);
                maxZ = Math.max(maxZ, q[2]);
            }
        // Largest extent plus 10, clamped to 24..64, e.g. extents 30 by 12 give 40, an extent of 5
        // gives 24, and 70 gives 64, leaving path parts outside the view.
        mapSpan = (int) Math.min(64, Math.max(24, Math.max(maxX - minX, maxZ - minZ) + 10));
        // Centers the square view on the bounding box of both paths.
        mapX0 = (minX + maxX) / 2 - mapSpan / 2.0;
        mapZ0 = (minZ + maxZ) / 2 - mapSpan / 2.0;
        int[] c = new int[mapSpan * mapSpan];
        World w = mc.field_71441_e;
        for (int i = 0; i < mapSpan; i++)
            for (int j = 0; j < mapSpan; j++) {
                int x = (int) Math.floor(mapX0 + i), z = (int) Math.floor(mapZ0 + j);
                // Each column is scanned downward from 20 above the own field_70163_u (at most
                // 255) to the first block whose material is not field_151579_a; y 0 itself is
                // never checked.
                int y = Math.min(255, (int) mc.field_71439_g.field_70163_u + 20);
                int col = 0;
                while (y > 0) {
                    IBlockState st = w.func_180495_p(new BlockPos(x, y, z));
                    if (st.func_177230_c().func_149688_o() != Material.field_151579_a) {
                        net.minecraft.block.material.MapColor mcol = st.func_177230_c().func_180659_g(st);
                        // Falls back to grey when the block gives no MapColor.
                        col = mcol == null ? 0x808080 : mcol.field_76291_p;
                        break;
                    }
                    y--;
                }
                // Stored row by row with z as row and x as column; a found color equal to 0 is
                // left as 0 and shows as empty like a column with no block.
                c[j * mapSpan + i] = col == 0 ? 0 : 0xff000000 | col;
            }
        // Assigned only after filling, as a new array, so drawMap's identity check sees the
        // change.
        mapColors = c;
    }

    @SubscribeEvent
    public void onOverlay(RenderGameOverlayEvent.Post e) {
        // Draws only in the TEXT overlay pass, with both settings on and a snapshot present.
        if (e.type != RenderGameOverlayEvent.ElementType.TEXT || !ON.on() || !MAP.on() || mapColors == null)
            return;
        if (System.currentTimeMillis() - cardAt > SHOW.value() * 1000)
            return;
        // Placed 105 px right of screen center at 32 % of the height, 104 px square.
        drawMap(e.resolution.func_78326_a() / 2F + 105, e.resolution.func_78328_b() * 0.32f, 104);
    }

    static void drawMap(float x, float y, float size) {
        // The frame extends 14 px above for the title and 12 px below for the legend.
        Render.rounded(x - 4, y - 14, size + 8, size + 26, 6, 0xC00B1422);
        Render.text("\u00A77" + (Lang.english() ? "Last 10 s" : "Letzte 10 s"), x, y - 10, 0xffffffff, false);
        // Pixels per block, e.g. 104 / 40 = 2.6.
        float cell = size / mapSpan;
        // top-down colors
        if (mapTex == null || mapTexFor != mapColors) {
            if (mapTex == null || mapTexSpan != mapSpan) {
                if (mapTex != null)
                    mapTex.func_147631_c();
                mapTex = new DynamicTexture(mapSpan, mapSpan);
                mapTexSpan = mapSpan;
            }
            int[] px = mapTex.func_110565_c();
            for (int k = 0; k < px.length && k < mapColors.length; k++) {
                int c = mapColors[k];
                // Alpha is replaced with 0xC0 so the terrain is semi-transparent; 0 stays fully
                // transparent.
                px[k] = c == 0 ? 0 : (c & 0xffffff) | 0xC0000000;
            }
            mapTex.func_110564_a();
            mapTexFor = mapColors;
        }
        GlStateManager.func_179147_l();
        GlStateManager.func_179098_w();
        GlStateManager.func_179131_c(1, 1, 1, 1);
        GlStateManager.func_179144_i(mapTex.func_110552_b());
        // MC north (-z) at the top, cells without a solid block stay transparent
        Tessellator t = Tessellator.func_178181_a();
        net.minecraft.client.renderer.WorldRenderer wr = t.func_178180_c();
        // Mode 7 quad with position and texture coordinates; v 0 at the top maps grid row 0
        // (smallest z) to the top edge.
        wr.func_181668_a(7, DefaultVertexFormats.field_181707_g);
        wr.func_181662_b(x, y + size, 0).func_181673_a(0, 1).func_181675_d();
        wr.func_181662_b(x + size, y + size, 0).func_181673_a(1, 1).func_181675_d();
        wr.func_181662_b(x + size, y, 0).func_181673_a(1, 0).func_181675_d();
        wr.func_181662_b(x, y, 0).func_181673_a(0, 0).func_181675_d();
        t.func_78381_a();
        // The killer's path is drawn first so the own path stays on top where they overlap.
        path(mapKiller, x, y, cell, 0xffEF4444);
        path(mapSelf, x, y, cell, 0xff60A5FA);
        if (!mapKiller.isEmpty()) {
            // A dot at the killer's oldest sample marks where the killer was at the start of the
            // window.
            double[] k0 = mapKiller.get(0);
            Render.circle(x + (float) (k0[1] - mapX0) * cell, y + (float) (k0[2] - mapZ0) * cell, 2.2F, 0xffEF4444);
        }
        // White cross at the death point, in the same block-to-pixel mapping as the paths.
        float dx = x + (float) (deathX - mapX0) * cell, dz = y + (float) (deathZ - mapZ0) * cell;
        Render.line(dx - 3, dz - 3, dx + 3, dz + 3, 2, 0xffffffff);
        Render.line(dx - 3, dz + 3, dx + 3, dz - 3, 2, 0xffffffff);
        // The killer entry appears only when a name and at least one killer sample exist.
        String leg = "\u00A79\u2501 \u00A77" + (Lang.english() ? "you" : "du")
                + (mapKillerName != null && !mapKiller.isEmpty() ? "  \u00A7h\u2501 \u00A77" + mapKillerName : "");
        Render.text(Render.trim(leg, (int) size + 4), x, y + size + 2, 0xffffffff, false);
    }

    /**
     * Joins consecutive samples with 2 px lines; fewer than two samples draw nothing.
     */
    private static void path(List<double[]> pts, float x, float y, float cell, int col) {
        for (int i = 1; i < pts.size(); i++) {
            double[] a = pts.get(i - 1), b = pts.get(i);
            Render.line(x + (float) (a[1] - mapX0) * cell, y + (float) (a[2] - mapZ0) * cell,
                    x + (float) (b[1] - mapX0) * cell, y + (float) (b[2] - mapZ0) * cell, 2, col);
        }
    }

    /** Test: fakes a death card with made-up movement paths + map. */
    public static void debugDeath(String killer) {
        Minecraft mc = Minecraft.func_71410_x();
        long now = System.currentTimeMillis();
        SELF.clear();
        OTHERS.clear();
        List<double[]> kl = new ArrayList<>();
        for (int i = 0; i < 40; i++) {
            // i 0 gives now - 10000 and i 39 gives now - 250, so all samples fall inside the 10 s
            // snapshot window.
            long t = now - (40 - i) * 250L;
            SELF.add(new double[]{ t, mc.field_71439_g.field_70165_t + i * 0.3, mc.field_71439_g.field_70161_v + Math.sin(i / 6.0) * 2 });
            kl.add(new double[]{ t, mc.field_71439_g.field_70165_t + 14 - i * 0.05, mc.field_71439_g.field_70161_v - 12 + i * 0.32 });
        }
        OTHERS.put(killer, kl);
        snapshotMap(mc, killer, now);
        // The cast relies on the "deathrecap" id being registered to this class.
        DeathRecap self = (DeathRecap) ModuleManager.byId("deathrecap");
        self.cardAt = now;
        self.card = Arrays.asList("§h§lGetötet von §9" + killer + " §7(Eisenschwert)",
                "§7-3,0 ❤ §fNahkampf §7vor 1,2 s",
                "§eTipp: §fDu wurdest von der Seite erwischt – Umgebung im Blick behalten");
        ON.set(true);
    }

    /** Builds the recap card from the recorded damage and the death message. */
    private void build(Minecraft mc, KillParser.Kill k, String low, long now) {
        // The snapshot is taken before hurts are cleared and uses the killer name from the parsed
        // kill.
        if (MAP.on())
            snapshotMap(mc, k == null ? null : k.killer, now);
        List<String> l = new ArrayList<>();
        if (k != null) {
            // The weapon is shown only if the killer is found in the loaded world.
            EntityPlayer killer = mc.field_71441_e.func_72924_a(k.killer);
            String with = killer != null ? " §7(" + InsightModules.itemName(killer.func_70694_bm()) + ")" : "";
            l.add("§h§lGetötet von " + InsightModules.colored(k.killer) + with
                    + (k.finalKill ? " §4§lFINAL" : ""));
        } else {
            l.add("§h§lGestorben");
        }
        // The void line is inserted at index 1, which is why trimming below starts at index 2 in
        // that case.
        boolean voidDeath = low.contains("void");
        if (voidDeath)
            l.add("§7Ursache: §fin die Leere " + (k != null ? "gestoßen" : "gefallen"));
        float total = 0;
        int melee = 0, arrows = 0, boom = 0;
        long first = now;
        // first ends as the oldest counted hurt, or now if none is counted.
        for (Hurt h : hurts) {
            if (now - h.time > WINDOW.value() * 1000)
                continue;
            total += h.amount;
            first = Math.min(first, h.time);
            if (h.source.startsWith("Nahkampf"))
                melee++;
            else if (h.source.startsWith("Pfeil"))
                arrows++;
            else if (h.source.equals("Explosion"))
                boom++;
            // Health points are halved into hearts with a German decimal comma, e.g. 5.0 becomes
            // "-2,5 ❤".
            l.add("§7-" + String.format(Locale.GERMANY, "%.1f", h.amount / 2F) + " ❤ §f" + h.source
                    + " §7vor " + String.format(Locale.GERMANY, "%.1f", (now - h.time) / 1000.0) + " s");
        }
        // Caps the card at 7 lines by removing the oldest damage lines just after the header;
        // total still includes them.
        while (l.size() > 7)
            l.remove(voidDeath ? 2 : 1);
        // E.g. hurts totalling 12 over 3.4 s give "Schaden 6,0 ❤ in 3,4 s".
        if (total > 0)
            l.add("§7Schaden §f" + String.format(Locale.GERMANY, "%.1f", total / 2F) + " ❤ §7in §f"
                    + String.format(Locale.GERMANY, "%.1f", (now - first) / 1000.0) + " s");
        // Tips are chosen in fixed priority: void, two fireballs, two arrows, a fast combo, a low
        // total, then a default.
        String tip;
        if (voidDeath)
            tip = "Nicht an der Kante kämpfen – leicht zur Seite zielen, Block vor den Gegner setzen";
        else if (boom >= 2)
            tip = "Feuerbälle: seitlich ausweichen oder einen Block dazwischen setzen";
        else if (arrows >= 2)
            tip = "Gegen Bogen: im Zickzack laufen und Deckung nutzen";
        else if (melee >= 4 && now - first < 4000)
            tip = "Du wurdest gecombot – Jump-Reset nutzen und seitlich ausweichen";
        else if (total > 0 && total < 8)
            tip = "Du hattest schon wenig Leben – vorher heilen (Goldapfel, Heilquelle)";
        else
            tip = "Details zum Kampf im Coach-Fenster (Taste K)";
        l.add("§eTipp: §f" + tip);
        card = l;
        cardAt = now;
        // Cleared so the next death starts with no old hurts.
        hurts.clear();
        // Each card line is sent to the own chat only.
        if (CHAT.on())
            for (String line : l)
                mc.field_71439_g.func_145747_a(SignalText.component("§8» " + line));
    }
}
