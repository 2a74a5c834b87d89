package de.dranetor.client.module.general;
import de.dranetor.client.core.Module;
import de.dranetor.client.setting.ModeSetting;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.block.Block;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.GlStateManager;
import net.minecraft.client.renderer.Tessellator;
import net.minecraft.client.renderer.WorldRenderer;
import net.minecraft.client.renderer.entity.RenderManager;
import net.minecraft.client.renderer.vertex.DefaultVertexFormats;
import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.init.Blocks;
import net.minecraft.init.Items;
import net.minecraft.item.EnumDyeColor;
import net.minecraft.item.ItemAxe;
import net.minecraft.item.ItemPickaxe;
import net.minecraft.item.ItemStack;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.AxisAlignedBB;
import net.minecraft.util.BlockPos;
import net.minecraft.world.World;
import net.minecraft.world.WorldServer;
import net.minecraftforge.client.event.RenderWorldLastEvent;
import net.minecraftforge.fml.common.eventhandler.SubscribeEvent;
import org.lwjgl.opengl.GL11;

/** Trainingsdrills: sichtbare Zielblöcke, Abbau mit passendem Werkzeug und Punktezähler. */
public final class TrainingDrills extends Module {
    /** Tatsächlich beobachtete Technikbeweise. */
    private static final TechniqueProof PROOF = new TechniqueProof();
    private static boolean waterTouched;
    private static boolean pearlLanded;
    private static final Set<BlockPos> OWN_PLACED = Collections.newSetFromMap(new ConcurrentHashMap<>());

    private static final List<BlockPos> PARKOUR_STEPS = new ArrayList<>();
    private static final Set<Integer> LADDER_LEVELS = Collections.newSetFromMap(new ConcurrentHashMap<>());
    private static int parkourStep;

    /** Erwartete Zielblöcke für die sichtbare Schablone. */
    private static volatile Map<BlockPos, BedDefenses.Mat> required = Collections.emptyMap();

    static final ModeSetting SB_MODE = new ModeSetting("selfMode", "Block-in",
            new String[]{"Am gegnerischen Bett", "Nur einbauen"}, "Am gegnerischen Bett");
    private static volatile boolean blockedIn;
    private static volatile Drill drill = Drill.NONE;
    private static int bx;
    private static int bz;
    private static int y0 = 100;
    private static volatile int score;
    private static volatile List<BlockPos> targets = Collections.emptyList();
    private static int tx;
    private static int tz;
    private static volatile int hdx;
    private static volatile int hdz = 1;
    private static volatile int ty;
    private static volatile int cur;

    private static ItemStack block(BedDefenses.Mat m, EnumDyeColor team, int n) {
        switch (m) {
            // Wool, clay and glass take the team colour as metadata; every other material falls
            // through to the default block.
            case WOOL: return new ItemStack(Blocks.field_150325_L, n, team.func_176765_a());
            case WOOD: return new ItemStack(Blocks.field_150344_f, n);
            case END_STONE: return new ItemStack(Blocks.field_150377_bs, n);
            case CLAY: return new ItemStack(Blocks.field_150406_ce, n, team.func_176765_a());
            case GLASS: return new ItemStack(Blocks.field_150399_cn, n, team.func_176765_a());
            default: return new ItemStack(Blocks.field_150343_Z, n);
        }
    }

    private static Block blockOf(BedDefenses.Mat m) {
        switch (m) {
            case WOOL: return Blocks.field_150325_L;
            case WOOD: return Blocks.field_150344_f;
            case END_STONE: return Blocks.field_150377_bs;
            case CLAY: return Blocks.field_150406_ce;
            case GLASS: return Blocks.field_150399_cn;
            default: return Blocks.field_150343_Z;
        }
    }

    /** Anzahl der Zielblöcke, die bereits mit dem richtigen Material stehen. */
    private static int correct(World w) {
        int n = 0;
        for (Map.Entry<BlockPos, BedDefenses.Mat> en : required.entrySet()) {
            if (w.func_180495_p(en.getKey()).func_177230_c() == blockOf(en.getValue())) n++;
        }
        return n;
    }

    /** Zeichnet fehlende Zielblöcke als Schablone; falsch belegte Felder werden rot umrandet. */
    @SubscribeEvent
    public void onRenderWorld(RenderWorldLastEvent e) {
        // The volatile map is read once so the whole frame draws from the same snapshot.
        Map<BlockPos, BedDefenses.Mat> req = required;
        Minecraft mc = Minecraft.func_71410_x();
        if (drill != Drill.BLOCKIN && drill != Drill.PRECISION && drill != Drill.REPAIR && drill != Drill.REACTION
                && drill != Drill.SLALOM && drill != Drill.DESCENT || req.isEmpty() || mc.field_71441_e == null) return;
        RenderManager rm = mc.func_175598_ae();
        GlStateManager.func_179094_E();
        GlStateManager.func_179137_b(-rm.field_78730_l, -rm.field_78731_m, -rm.field_78728_n);
        GlStateManager.func_179090_x();
        GlStateManager.func_179140_f();
        GlStateManager.func_179147_l();
        // 770/771 are GL_SRC_ALPHA and GL_ONE_MINUS_SRC_ALPHA, which give normal alpha blending.
        GlStateManager.func_179120_a(770, 771, 1, 0);
        // Depth writes are off so the see-through boxes do not hide each other; they are turned
        // back on before the matrix is popped.
        GlStateManager.func_179132_a(false);
        Tessellator tes = Tessellator.func_178181_a();
        WorldRenderer wr = tes.func_178180_c();
        for (Map.Entry<BlockPos, BedDefenses.Mat> en : req.entrySet()) {
            BlockPos p = en.getKey();
            Block cur = mc.field_71441_e.func_180495_p(p).func_177230_c();
            boolean ok = cur == blockOf(en.getValue());
            if (ok) continue;
            // A position that is neither the right block nor air holds the wrong material.
            boolean wrong = cur != Blocks.field_150350_a;
            int c = wrong ? -50384 : matColor(en.getValue());
            // Wrong blocks get an outline 0.004 larger than the block so it is not hidden inside
            // its faces. Missing blocks shrink by 0.18 on each side, which leaves a cube 0.64
            // wide.
            AxisAlignedBB box = new AxisAlignedBB(p, p.func_177982_a(1, 1, 1))
                    .func_72314_b(wrong ? 0.004 : -0.18, wrong ? 0.004 : -0.18, wrong ? 0.004 : -0.18);
            // The & 0xff masks drop the sign bits, so the negative colour still splits into valid
            // channels.
            float r = (c >> 16 & 0xff) / 255f, g = (c >> 8 & 0xff) / 255f, b = (c & 0xff) / 255f;
            if (!wrong) {
                // Mode 7 is GL_QUADS; only missing blocks get a filled box.
                wr.func_181668_a(7, DefaultVertexFormats.field_181706_f);
                boxQuads(wr, box, r, g, b, 0.38F);
                tes.func_78381_a();
            }
            GL11.glLineWidth(wrong ? 3F : 1.5F);
            // Mode 1 is GL_LINES.
            wr.func_181668_a(1, DefaultVertexFormats.field_181706_f);
            boxLines(wr, box, r, g, b, 0.9F);
            tes.func_78381_a();
        }
        GlStateManager.func_179132_a(true);
        GlStateManager.func_179098_w();
        GlStateManager.func_179084_k();
        GlStateManager.func_179121_F();
    }

    private static int matColor(BedDefenses.Mat m) {
        switch (m) {
            case WOOL: return 0xF2F2F2;
            case WOOD: return 0xB08550;
            case END_STONE: return 0xEDEBB0;
            case CLAY: return 0xB0705A;
            case GLASS: return 0x9FDCF5;
            default: return 0x5B3F8C;
        }
    }

    private static void boxQuads(WorldRenderer w, AxisAlignedBB a, float r, float g, float b, float alpha) {
        // Each row is one face: four corners, each with x, y and z, which makes 12 values per row
        // and 6 faces in all.
        double[][] f = {{a.field_72340_a, a.field_72338_b, a.field_72339_c, a.field_72336_d, a.field_72338_b, a.field_72339_c, a.field_72336_d, a.field_72338_b, a.field_72334_f, a.field_72340_a, a.field_72338_b, a.field_72334_f}, {a.field_72340_a, a.field_72337_e, a.field_72339_c, a.field_72340_a, a.field_72337_e, a.field_72334_f, a.field_72336_d, a.field_72337_e, a.field_72334_f, a.field_72336_d, a.field_72337_e, a.field_72339_c}, {a.field_72340_a, a.field_72338_b, a.field_72339_c, a.field_72340_a, a.field_72337_e, a.field_72339_c, a.field_72336_d, a.field_72337_e, a.field_72339_c, a.field_72336_d, a.field_72338_b, a.field_72339_c}, {a.field_72340_a, a.field_72338_b, a.field_72334_f, a.field_72336_d, a.field_72338_b, a.field_72334_f, a.field_72336_d, a.field_72337_e, a.field_72334_f, a.field_72340_a, a.field_72337_e, a.field_72334_f}, {a.field_72340_a, a.field_72338_b, a.field_72339_c, a.field_72340_a, a.field_72338_b, a.field_72334_f, a.field_72340_a, a.field_72337_e, a.field_72334_f, a.field_72340_a, a.field_72337_e, a.field_72339_c}, {a.field_72336_d, a.field_72338_b, a.field_72339_c, a.field_72336_d, a.field_72337_e, a.field_72339_c, a.field_72336_d, a.field_72337_e, a.field_72334_f, a.field_72336_d, a.field_72338_b, a.field_72334_f}};
        for (double[] q : f) for (int i = 0; i < 12; i += 3) w.func_181662_b(q[i], q[i + 1], q[i + 2]).func_181666_a(r, g, b, alpha).func_181675_d();
    }

    private static void boxLines(WorldRenderer w, AxisAlignedBB a, float r, float g, float b, float alpha) {
        // Each of the three loops draws the 4 edges along one axis, which makes the 12 edges of
        // the box.
        double[] xs = {a.field_72340_a, a.field_72336_d}, ys = {a.field_72338_b, a.field_72337_e}, zs = {a.field_72339_c, a.field_72334_f};
        for (double y : ys) for (double z : zs) {
            w.func_181662_b(a.field_72340_a, y, z).func_181666_a(r, g, b, alpha).func_181675_d();
            w.func_181662_b(a.field_72336_d, y, z).func_181666_a(r, g, b, alpha).func_181675_d();
        }
        for (double y : ys) for (double x : xs) {
            w.func_181662_b(x, y, a.field_72339_c).func_181666_a(r, g, b, alpha).func_181675_d();
            w.func_181662_b(x, y, a.field_72334_f).func_181666_a(r, g, b, alpha).func_181675_d();
        }
        for (double x : xs) for (double z : zs) {
            w.func_181662_b(x, a.field_72338_b, z).func_181666_a(r, g, b, alpha).func_181675_d();
            w.func_181662_b(x, a.field_72337_e, z).func_181666_a(r, g, b, alpha).func_181675_d();
        }
    }

    private static final Set<BlockPos> LAST_SOLID = new HashSet<>();
    private static final Map<BlockPos, Long> BROKEN = new HashMap<>();

    /** Clientseitig verschwundene Zielblöcke werden kurz darauf auch im integrierten Server abgebaut. */
    private static void confirmBreaks(Minecraft mc, long now) {
        if (drill != Drill.BEDBREAK && drill != Drill.TRAP
                && !(drill == Drill.SELFBLOCK && SB_MODE.index() == 0)) {
            LAST_SOLID.clear();
            BROKEN.clear();
            return;
        }
        List<BlockPos> ps = new ArrayList<>(targets);
        // Both halves of the bed count as targets: the foot at (bx, y0+1, bz) and the head offset
        // by (hdx, hdz).
        if (drill == Drill.BEDBREAK || drill == Drill.SELFBLOCK) {
            ps.add(new BlockPos(bx, y0 + 1, bz));
            ps.add(new BlockPos(bx + hdx, y0 + 1, bz + hdz));
        }
        for (BlockPos p : ps) {
            // A position counts as broken only if it was seen solid on an earlier call, so blocks
            // that were never there are ignored.
            boolean solid = !mc.field_71441_e.func_175623_d(p);
            if (!solid && LAST_SOLID.remove(p)) BROKEN.put(p, now);
            else if (solid) LAST_SOLID.add(p);
        }
        MinecraftServer srv = server();
        if (srv == null || BROKEN.isEmpty()) return;
        final UUID id = mc.field_71439_g.func_110124_au();
        Iterator<Map.Entry<BlockPos, Long>> it = BROKEN.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<BlockPos, Long> en = it.next();
            // Each break waits at least 60 ms before it is sent to the server.
            if (now - en.getValue() < 60) continue;
            // The entry is removed before the age check, so anything older than 2000 ms is dropped
            // without reaching the server.
            it.remove();
            if (now - en.getValue() > 2000) continue;
            final BlockPos p = en.getKey();
            // The block is broken on the server thread, and only if the server player is within 6
            // blocks (36 is the squared distance) and the block is still there.
            srv.func_152344_a(() -> {
                EntityPlayerMP sp = srv.func_71203_ab().func_177451_a(id);
                // Only the world with index 0 is checked here.
                WorldServer sw = srv.func_71218_a(0);
                if (sp != null && !sw.func_175623_d(p) && sp.func_70092_e(p.func_177958_n() + 0.5,
                        p.func_177956_o() + 0.5, p.func_177952_p() + 0.5) < 36D)
                    sp.field_71134_c.func_180237_b(p);
            });
        }
    }

    private static int enclosed(Minecraft mc) {
        return enclosed(mc.field_71439_g);
    }

    private static int enclosed(EntityPlayer p) {
        // The +0.2 lifts the sample point so the feet block is found even when the player's y is
        // slightly below a whole number.
        BlockPos feet = new BlockPos(p.field_70165_t, p.field_70163_u + 0.2, p.field_70161_v);
        // Nine positions: four around the feet, four around the head, and one above the head. The
        // result is therefore 0 to 9.
        BlockPos[] ps = {feet.func_177978_c(), feet.func_177968_d(), feet.func_177974_f(), feet.func_177976_e(),
                feet.func_177984_a().func_177978_c(), feet.func_177984_a().func_177968_d(),
                feet.func_177984_a().func_177974_f(), feet.func_177984_a().func_177976_e(), feet.func_177981_b(2)};
        int n = 0;
        for (BlockPos q : ps) if (!p.field_70170_p.func_175623_d(q)) n++;
        return n;
    }

    private static int pearlPoints(EntityPlayer p) {
        // Points need a landed pearl, the player on the ground, and feet within 0.6 of the top of
        // the target block at ty+1.
        if (!pearlLanded || !p.field_70122_E || Math.abs(p.field_70163_u - ty - 1.0) >= 0.6) return 0;
        // r is the larger of the x and z distances in blocks. For example, floor(x)=tx+1 and
        // floor(z)=tz-2 give r=2, which is worth 1 point.
        int r = Math.max(Math.abs((int) Math.floor(p.field_70165_t) - tx),
                Math.abs((int) Math.floor(p.field_70161_v) - tz));
        return r == 0 ? 3 : r == 1 ? 2 : r == 2 ? 1 : 0;
    }

    private static int ownCover(EntityPlayer p) {
        BlockPos feet = new BlockPos(p.field_70165_t, p.field_70163_u + 0.2, p.field_70161_v);
        int n = 0;
        for (BlockPos q : new BlockPos[]{feet.func_177978_c(), feet.func_177968_d(), feet.func_177974_f(),
                feet.func_177976_e(), feet.func_177984_a().func_177978_c(), feet.func_177984_a().func_177968_d(),
                feet.func_177984_a().func_177974_f(), feet.func_177984_a().func_177976_e(),
                feet.func_177981_b(2)})
            if (OWN_PLACED.contains(q) && !p.field_70170_p.func_175623_d(q)) n++;
        return n;
    }

    private static boolean parkourAir;
    private static void observeParkour(EntityPlayer p) {
        // The player must have been in the air since the last step, so standing on a step cannot
        // advance twice.
        if (!p.field_70122_E) parkourAir = true;
        if (parkourAir && p.field_70122_E && parkourStep < PARKOUR_STEPS.size()
                && new BlockPos(p.field_70165_t, p.field_70163_u - 0.05, p.field_70161_v).equals(PARKOUR_STEPS.get(parkourStep))) {
            parkourStep++; parkourAir = false;
        }
    }

    private static void observeRoute(EntityPlayer p) {
        // score is also the index of the next target in the route.
        if (p.field_70122_E && score < targets.size()) {
            BlockPos t = targets.get(score);
            // The tolerance is uneven: 0.8 in x, 0.6 in z and 0.2 in height above the target's top
            // face.
            if (Math.abs(p.field_70165_t - t.func_177958_n() - 0.5) < 0.8
                    && Math.abs(p.field_70161_v - t.func_177952_p() - 0.5) < 0.6
                    && Math.abs(p.field_70163_u - t.func_177956_o() - 1.0) < 0.2) {
                score++;
                // The template shows only the block above the next target, and it becomes empty
                // after the last one.
                required = score < targets.size()
                        ? Collections.singletonMap(targets.get(score).func_177984_a(), BedDefenses.Mat.WOOL)
                        : Collections.emptyMap();
            }
        }
    }

    private static void observeNative(EntityPlayer p) {
        if (!p.field_70122_E) PROOF.airborne();
        if (drill == Drill.PARKOUR) observeParkour(p);
        if (drill == Drill.MLG && p.func_70090_H() && PROOF.has(4)) waterTouched = true;
        // A level counts only while climbing upward on a ladder the player placed; the set counts
        // each level once.
        if (drill == Drill.LADDER && p.func_70617_f_() && OWN_PLACED.contains(new BlockPos(p))
                && (p.field_70181_x > 0.01 || p.field_70163_u > p.field_70167_r + 0.01))
            LADDER_LEVELS.add((int) Math.floor(p.field_70163_u));
        // The player must be fully enclosed, stand at least 1.9 above y0, have at least 3 of the 9
        // blocks placed by them, and the roof block must be their own.
        if (drill == Drill.SELFBLOCK && SB_MODE.index() == 0 && enclosed(p) >= 9
                && p.field_70163_u >= y0 + 1.9 && ownCover(p) >= 3 && OWN_PLACED
                .contains(new BlockPos(p.field_70165_t, p.field_70163_u + 0.2, p.field_70161_v).func_177981_b(2))) {
            blockedIn = true;
        }
    }

    private static boolean properTool(EntityPlayer player, Block block) {
        ItemStack s = player.func_70694_bm();
        if (s == null) return false;
        // Wood needs an axe, and wool needs Items.field_151097_aZ. Every other material needs a
        // pickaxe. An empty hand never qualifies.
        return block == Blocks.field_150325_L ? s.func_77973_b() == Items.field_151097_aZ
                : block == Blocks.field_150344_f ? s.func_77973_b() instanceof ItemAxe
                : s.func_77973_b() instanceof ItemPickaxe;
    }

    private static boolean ownTower(World world) {
        // With cur at 0 the loop does not run and the tower counts as valid.
        for (int y = 1; y <= cur; y++) {
            BlockPos p = new BlockPos(bx, y0 + y, bz);
            if (!OWN_PLACED.contains(p) || !world.func_180495_p(p).func_177230_c().func_149686_d()) return false;
        }
        return true;
    }

    /** Breitensuche über eigene Blöcke (und die Plattformen an beiden Enden) mit zwei Blöcken Kopffreiheit. */
    static boolean connectedBridge(World world, BlockPos start, BlockPos end, Set<BlockPos> owned) {
        // An empty owned set always returns false, even when start equals end.
        if (owned.isEmpty()) return false;
        ArrayDeque<BlockPos> open = new ArrayDeque<>();
        Set<BlockPos> closed = new HashSet<>();
        open.add(start);
        closed.add(start);
        // The search is limited to a box around both endpoints: 3 blocks of margin in x and z, and
        // y from the lower endpoint up to one above the higher one.
        int minX = Math.min(start.func_177958_n(), end.func_177958_n()) - 3;
        int maxX = Math.max(start.func_177958_n(), end.func_177958_n()) + 3;
        int minZ = Math.min(start.func_177952_p(), end.func_177952_p()) - 3;
        int maxZ = Math.max(start.func_177952_p(), end.func_177952_p()) + 3;
        int minY = Math.min(start.func_177956_o(), end.func_177956_o());
        int maxY = Math.max(start.func_177956_o(), end.func_177956_o()) + 1;
        while (!open.isEmpty()) {
            BlockPos current = open.removeFirst();
            if (current.equals(end)) return true;
            // dx and dz are never both zero, so every step moves sideways, possibly one block up
            // or down; a straight vertical step never happens.
            for (int dx = -1; dx <= 1; dx++) for (int dz = -1; dz <= 1; dz++) {
                if (dx == 0 && dz == 0) continue;
                for (int dy = -1; dy <= 1; dy++) {
                    BlockPos next = current.func_177982_a(dx, dy, dz);
                    if (next.func_177958_n() < minX || next.func_177958_n() > maxX
                            || next.func_177952_p() < minZ || next.func_177952_p() > maxZ
                            || next.func_177956_o() < minY || next.func_177956_o() > maxY
                            || closed.contains(next)) continue;
                    // Positions within 2 blocks of either endpoint, at that endpoint's height,
                    // count as platform and may be walked on even if they were not placed by the
                    // player.
                    boolean endedge = (next.func_177956_o() == start.func_177956_o()
                            && Math.abs(next.func_177958_n() - start.func_177958_n()) <= 2
                            && Math.abs(next.func_177952_p() - start.func_177952_p()) <= 2)
                            || (next.func_177956_o() == end.func_177956_o()
                            && Math.abs(next.func_177958_n() - end.func_177958_n()) <= 2
                            && Math.abs(next.func_177952_p() - end.func_177952_p()) <= 2);
                    if (!endedge && !owned.contains(next)) continue;
                    // A step needs a solid block under it and air in the two blocks above it.
                    if (!world.func_180495_p(next).func_177230_c().func_149686_d()
                            || !world.func_175623_d(next.func_177984_a())
                            || !world.func_175623_d(next.func_177981_b(2))) continue;
                    closed.add(next);
                    open.add(next);
                }
            }
        }
        return false;
    }

}
