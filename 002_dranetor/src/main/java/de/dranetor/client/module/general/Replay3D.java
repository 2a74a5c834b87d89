package de.dranetor.client.module.general;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A compact recording of one match built from client-side data.
 *
 * Two parts: (1) the position/orientation/action/health/gear of the own player and up to 40 other players,
 * sampled every other tick; (2) the surfaces of sampled chunks: every non-air block with at least one side
 * not covered by an opaque neighbour, stored per chunk with its block state and free sides, keyed by chunk
 * coordinates.
 */
public final class Replay3D {
    /** action flag bits of a track sample */
    public static final int SNEAK = 1, SWING = 2, HURT = 4;

    public static final class Track {
        public final String name;
        public char team = '?';
        /** time, x, y, z, headYaw, pitch, actionFlags, health, gear */
        public final List<float[]> pts = new ArrayList<>();

        Track(String n) { name = n; }
    }

    public final Track self = new Track("");
    public final Map<String, Track> others = new LinkedHashMap<>();
    /** per chunk: pairs of packed position (y << 8 | z << 4 | x) and block state id | free sides << 16 */
    public final Map<Long, int[]> chunks = new HashMap<>();
    /** The earliest bake of every chunk seen within the first FIRST_SEC seconds, kept after later changes. */
    public final Map<Long, int[]> first = new HashMap<>();
    /** recording-relative time stamp of the last tick, for the first-bake cutoff */
    private float curT;
    /** textured snapshot (false = legacy flat format) */
    public boolean textured = true;
    /** resource items seen on the ground: time, type, x, y, z, count */
    public final List<float[]> drops = new ArrayList<>();
    private final Set<Integer> seenItems = new HashSet<>();
    /** Item entities whose stack is not synced yet, with the number of ticks waited (up to 5). */
    private final Map<Integer, Integer> pendingItems = new HashMap<>();
    private final Map<Integer, Integer> stackSizes = new HashMap<>();

    /** projectile kinds */
    public static final int FIREBALL = 0;
    public static final int TNT = 1;

    /**
     * Finished fireball/TNT flights: kind, start time, start xyz, heading (unit direction from the start,
     * taken once the projectile moved more than half a block), last time, last xyz.
     */
    public final List<float[]> shots = new ArrayList<>();
    /** the thrower name per finished shot ("?" unknown), parallel to [shots] */
    public final List<String> shotBy = new ArrayList<>();
    /** tracking state for shots still in the air */
    private final Map<Integer, float[]> liveShots = new HashMap<>();
    private final Map<Integer, String> liveBy = new HashMap<>();
    private static final int MAX_SHOTS = 3000;

    /** rotating sample cursor over the square of chunks around the player */
    private int sweep;
    /** bumps whenever the chunk store changed */
    public int version;
    public int fileVersion = 6;
    /** optional combat archive, stored from format 6 on */
    public ReplayCombat combat;

    /** item types stored as byte codes */
    public static final int IRON = 0, GOLD = 1, DIAMOND = 2, EMERALD = 3;
    /** recording time in seconds up to which chunk bakes go into [first] */
    private static final float FIRST_SEC = 120f;

    /**
     * Chunk x fills the high 32 bits and z the low 32 bits. The mask keeps a negative z from
     * sign-extending over x. For example, key(1, -1) = 0x00000001_ffffffff, and key(-1, -1) is all
     * ones.
     */
    private static long key(int chunkX, int chunkZ) {
        return ((long) chunkX << 32) ^ (chunkZ & 0xffffffffL);
    }

    /**
     * Whether position [px,pz] with feet at [py] is on a narrow footing: a known surface with no surface in
     * the four blocks below it, and open space on both sides along at least one horizontal axis.
     */
    boolean narrowFooting(float px, float py, float pz) {
        // Subtracting 0.1 maps feet that rest exactly on a block top onto that block. For example,
        // py = 65.0 gives y = 64.
        int x = (int) Math.floor(px), y = (int) Math.floor(py - 0.1), z = (int) Math.floor(pz);
        // The lower bound of 5 keeps the four-block scan below at y >= 1.
        if (y < 5 || y > 255 || !surface(x, y, z)) return false;
        for (int k = 1; k <= 4; k++) if (surface(x, y - k, z)) return false;
        return (openSide(x - 1, y, z) && openSide(x + 1, y, z)) || (openSide(x, y, z - 1) && openSide(x, y, z + 1));
    }

    /** known (loaded) and not a solid surface at y */
    private boolean openSide(int x, int y, int z) {
        // A side in an unbaked chunk never counts as open, so the edge of the captured area is
        // never reported as a drop-off.
        return chunks.containsKey(key(x >> 4, z >> 4)) && !surface(x, y, z);
    }

    /** whether a surface block (packed y<<8 | z<<4 | x, as in the bakes) exists at [x,y,z] */
    private boolean surface(int x, int y, int z) {
        int[] a = chunks.get(key(x >> 4, z >> 4));
        if (a == null) return false;
        // Same packing as the bakes. For x=3, y=64, z=5 this gives 64<<8 | 5<<4 | 3 = 16467.
        int want = y << 8 | (z & 15) << 4 | (x & 15);
        // This binary search over the even slots only works while every bake is sorted by packed
        // position. sampleChunk produces that order by looping y, then z, then x, in ascending
        // order. Any array put into chunks, including one read from a file, must keep that order.
        for (int lo = 0, hi = a.length / 2 - 1; lo <= hi; ) {
            int mid = (lo + hi) >>> 1, v = a[mid * 2];
            if (v == want) return true;
            if (v < want) lo = mid + 1;
            else hi = mid - 1;
        }
        return false;
    }

    /**
     * Fewer than two own samples cannot be interpolated, so such a replay counts as empty.
     */
    public boolean isEmpty() {
        return self.pts.size() < 2;
    }

    /**
     * Records one tick: own state, other players, item drops, projectiles, and one chunk (round-robin over
     * the view square).
     */
    void tick(net.minecraft.client.Minecraft mc, float t, boolean recordOwn) {
        curT = t;
        // player state every other tick
        if (mc.field_71439_g.field_70173_aa % 2 == 0) {
            // Own samples are capped at 40,000 and each other player at 22,000. When a cap is
            // reached, sampling of that track stops silently.
            if (recordOwn && self.pts.size() < 40_000) self.pts.add(sample(mc.field_71439_g, t));

            for (net.minecraft.entity.player.EntityPlayer p : mc.field_71441_e.field_73010_i) {
                if (p == mc.field_71439_g || !(p instanceof net.minecraft.client.entity.EntityOtherPlayerMP)
                        || p.func_146103_bH() == null) continue;
                String name = p.func_70005_c_();
                if (name == null || de.dranetor.client.stats.feature.TabHandler.isNpc(p.func_110124_au(), name)) continue;
                if (p.func_175149_v() || p.func_82150_aj() || p.func_110143_aJ() <= 0) continue; // already down

                Track tr = others.get(name);
                if (tr == null) {
                    // Only the first 40 distinct names get a track. The LinkedHashMap keeps
                    // first-seen order, and write uses that order.
                    if (others.size() >= 40) continue;
                    tr = new Track(name);
                    others.put(name, tr);
                }
                // The team is looked up until it resolves to something other than '?', and after
                // that it stays fixed.
                if (tr.team == '?' && mc.func_147114_u() != null)
                    tr.team = de.dranetor.client.core.Bedwars.teamOf(mc.func_147114_u()
                            .func_175102_a(p.func_110124_au()));
                if (tr.pts.size() < 22_000) tr.pts.add(sample(p, t));
            }
        }

        items(mc, t);
        projectiles(mc, t);

        // one chunk every third tick, cycling through the view square
        if (mc.field_71439_g.field_70173_aa % 3 == 0) {
            // The radius is clamped to 2..10, so the square is 5x5 to 21x21 chunks.
            int r = Math.max(2, Math.min(10, mc.field_71474_y.field_151451_c));
            int side = r * 2 + 1;
            // The cursor advances before use, so index 0 comes up after each wrap. Column = sweep
            // % side and row = sweep / side. For example, r = 10 gives side 21 and 441 cells; at
            // one chunk every third tick, a full pass takes 1323 ticks. When the view distance
            // changes, the modulo pulls sweep back into the new square.
            sweep = (sweep + 1) % (side * side);
            sampleChunk(mc.field_71441_e, mc.field_71439_g.field_70176_ah - r + sweep % side,
                    mc.field_71439_g.field_70164_aj - r + sweep / side);
        }
    }

    /**
     * Tracks resource item entities: each newly seen one, and each growth of an already tracked stack.
     */
    private void items(net.minecraft.client.Minecraft mc, float t) {
        // Once 30,000 drops are stored, both new items and stack growth stop being recorded.
        if (drops.size() >= 30_000) return;
        for (net.minecraft.entity.Entity e : mc.field_71441_e.field_72996_f) {
            if (!(e instanceof net.minecraft.entity.item.EntityItem)) continue;
            if (seenItems.contains(e.func_145782_y())) {
                Integer before = stackSizes.get(e.func_145782_y());
                if (before != null) {
                    net.minecraft.item.ItemStack st = e.func_70096_w().func_82710_f(10);
                    int now = st == null ? before : st.field_77994_a;
                    // Only growth is logged, as the added count. A null stack keeps the old size,
                    // so it logs nothing. Shrinking just lowers the stored size.
                    if (now > before)
                        drops.add(new float[] { (float) (Math.round(t * 100f) / 100f), resource(st.func_77973_b()),
                                r2(e.field_70165_t), r2(e.field_70163_u), r2(e.field_70161_v), now - before });
                    stackSizes.put(e.func_145782_y(), now);
                }
                continue;
            }
            net.minecraft.item.ItemStack st = e.func_70096_w().func_82710_f(10);
            // The entity is marked pending for 5 ticks. On the sixth tick with no stack, it is
            // marked seen with kind -1 and never looked at again.
            if (st == null) { // metadata not synced yet: wait up to five ticks
                Integer n = pendingItems.get(e.func_145782_y());
                if (n == null || n < 5) {
                    pendingItems.put(e.func_145782_y(), n == null ? 1 : n + 1);
                    continue;
                }
            }
            pendingItems.remove(e.func_145782_y());
            seenItems.add(e.func_145782_y());
            int kind = st == null ? -1 : resource(st.func_77973_b());
            if (kind >= 0) {
                drops.add(new float[] { (float) (Math.round(t * 100f) / 100f), kind,
                        r2(e.field_70165_t), r2(e.field_70163_u), r2(e.field_70161_v), st.field_77994_a });
                stackSizes.put(e.func_145782_y(), st.field_77994_a);
            }
        }
    }

    private void projectiles(net.minecraft.client.Minecraft mc, float t) {
        java.util.Set<Integer> alive = new java.util.HashSet<>();
        for (net.minecraft.entity.Entity e : mc.field_71441_e.field_72996_f) {
            int kind = e instanceof net.minecraft.entity.projectile.EntityFireball ? FIREBALL
                    : e instanceof net.minecraft.entity.item.EntityTNTPrimed ? TNT : -1;
            if (kind < 0 || e.field_70128_L) continue;
            alive.add(e.func_145782_y());
            float[] v = liveShots.get(e.func_145782_y());
            if (v == null) {
                // Finished and live shots together never exceed MAX_SHOTS. Beyond that, new
                // projectiles are ignored.
                if (shots.size() + liveShots.size() >= MAX_SHOTS) continue;
                // kind, t, start xyz, heading, last time, last xyz
                v = new float[] { kind, t, r2(e.field_70165_t), r2(e.field_70163_u), r2(e.field_70161_v),
                        0, 0, 0, t, r2(e.field_70165_t), r2(e.field_70163_u), r2(e.field_70161_v) };
                liveShots.put(e.func_145782_y(), v);
                liveBy.put(e.func_145782_y(), thrower(mc, e, kind));
            } else {
                v[8] = (float) (Math.round(t * 100f) / 100f);
                v[9] = r2(e.field_70165_t); v[10] = r2(e.field_70163_u); v[11] = r2(e.field_70161_v);
                // heading is set once, from the start point to the first position over half a block away
                if (v[5] == 0 && v[6] == 0 && v[7] == 0) {
                    double dx = e.field_70165_t - v[2], dy = e.field_70163_u - v[3], dz = e.field_70161_v - v[4];
                    double l = Math.sqrt(dx * dx + dy * dy + dz * dz);
                    if (l > 0.5) {
                        v[5] = (float) (Math.round(dx / l * 100) / 100.0);
                        v[6] = (float) (Math.round(dy / l * 100) / 100.0);
                        v[7] = (float) (Math.round(dz / l * 100) / 100.0);
                    }
                }
            }
        }
        for (java.util.Iterator<Map.Entry<Integer, float[]>> it = liveShots.entrySet().iterator(); it.hasNext(); ) {
            Map.Entry<Integer, float[]> e = it.next();
            // A shot ends on the first tick its entity is absent or dead. Its last recorded time
            // and position stand for the impact.
            if (!alive.contains(e.getKey())) {
                shots.add(e.getValue()); // last t/pos = impact
                shotBy.add(liveBy.remove(e.getKey()));
                it.remove();
            }
        }
    }

    /**
     * Nearest living, non-spectating player to a projectile when first seen, by eye position; "" for the own
     * player, "?" when nobody is close enough.
     */
    private static String thrower(net.minecraft.client.Minecraft mc, net.minecraft.entity.Entity e, int kind) {
        String best = "?";
        // These are squared limits, 12.25 for a fireball and 25 for TNT. Distance is measured from
        // the eye height. The strictly closest player wins.
        double bd = kind == FIREBALL ? 3.5 * 3.5 : 5 * 5;
        for (net.minecraft.entity.player.EntityPlayer p : mc.field_71441_e.field_73010_i) {
            if (p.func_175149_v() || p.func_110143_aJ() <= 0) continue;
            double d = (p.field_70165_t - e.field_70165_t) * (p.field_70165_t - e.field_70165_t)
                    + (p.field_70163_u + p.func_70047_e() - e.field_70163_u) * (p.field_70163_u + p.func_70047_e() - e.field_70163_u)
                    + (p.field_70161_v - e.field_70161_v) * (p.field_70161_v - e.field_70161_v);
            // The own player is stored as "" so that it matches self.name.
            if (d < bd) { bd = d; best = p == mc.field_71439_g ? "" : p.func_70005_c_(); }
        }
        return best;
    }

    /** item id to displayed resource type, or -1 */
    private static int resource(net.minecraft.item.Item i) {
        if (i == net.minecraft.init.Items.field_151042_j) return IRON;
        if (i == net.minecraft.init.Items.field_151043_k) return GOLD;
        if (i == net.minecraft.init.Items.field_151045_i) return DIAMOND;
        if (i == net.minecraft.init.Items.field_151166_bC) return EMERALD;
        return -1;
    }

    /** gear value: bits 0-2 armor level (0..4), bits 3-5 sword level (0..4), bits 6+ held item type */
    public static final int H_NONE = 0, H_SWORD = 1, H_WOOL = 2, H_BLOCK = 3, H_BOW = 4, H_FIREBALL = 5,
            H_TNT = 6, H_PICK = 7, H_AXE = 8, H_SHEARS = 9, H_GAPPLE = 10, H_PEARL = 11, H_POTION = 12;
    public static final int H_OTHER = 13;

    static int gear(net.minecraft.entity.player.EntityPlayer p) {
        int armor = 0;
        net.minecraft.item.ItemStack legs = p.func_82169_q(1);
        if (legs != null && legs.func_77973_b() instanceof net.minecraft.item.ItemArmor) {
            net.minecraft.item.ItemArmor.ArmorMaterial m = ((net.minecraft.item.ItemArmor) legs.func_77973_b()).func_82812_d();
            // Any other armour material counts as level 1. Only the item in legs decides the
            // armour level.
            armor = m == net.minecraft.item.ItemArmor.ArmorMaterial.LEATHER ? 1
                    : m == net.minecraft.item.ItemArmor.ArmorMaterial.CHAIN ? 2
                    : m == net.minecraft.item.ItemArmor.ArmorMaterial.IRON ? 3
                    : m == net.minecraft.item.ItemArmor.ArmorMaterial.DIAMOND ? 4 : 1;
        }
        net.minecraft.item.ItemStack h = p.func_70694_bm();
        int held = 0, sword = 0;
        if (h != null) {
            net.minecraft.item.Item i = h.func_77973_b();
            if (i instanceof net.minecraft.item.ItemSword) {
                held = H_SWORD;
                String m = ((net.minecraft.item.ItemSword) i).func_150932_j();
                // An unlisted sword material counts as level 1.
                sword = "WOOD".equals(m) ? 1 : "STONE".equals(m) ? 2 : "IRON".equals(m) ? 3 : "EMERALD".equals(m) ? 4 : 1;
            } else if (i == net.minecraft.item.Item.func_150898_a(net.minecraft.init.Blocks.field_150325_L)) {
                held = H_WOOL;
            } else if (i == net.minecraft.item.Item.func_150898_a(net.minecraft.init.Blocks.field_150335_W)) {
                held = H_TNT;
            } else if (i instanceof net.minecraft.item.ItemBlock) {
                held = H_BLOCK;
            } else if (i instanceof net.minecraft.item.ItemBow) {
                held = H_BOW;
            } else if (i == net.minecraft.init.Items.field_151059_bz) {
                held = H_FIREBALL;
            } else if (i instanceof net.minecraft.item.ItemPickaxe) {
                held = H_PICK;
            } else if (i instanceof net.minecraft.item.ItemAxe) {
                held = H_AXE;
            } else if (i instanceof net.minecraft.item.ItemShears) {
                held = H_SHEARS;
            } else if (i == net.minecraft.init.Items.field_151153_ao) {
                held = H_GAPPLE;
            } else if (i == net.minecraft.init.Items.field_151079_bi) {
                held = H_PEARL;
            } else if (i instanceof net.minecraft.item.ItemPotion) {
                held = H_POTION;
            } else {
                held = H_OTHER;
            }
        }
        // For example, armour 3, sword 2 and a held sword give 3 | 2<<3 | 1<<6 = 83.
        return armor | sword << 3 | held << 6;
    }

    private static float r2(double v) {
        return Math.round(v * 100) / 100f;
    }

    private static float[] sample(net.minecraft.entity.player.EntityPlayer p, float t) {
        // These flags match SNEAK, SWING and HURT.
        int flags = (p.func_70093_af() ? 1 : 0) | (p.field_82175_bq ? 2 : 0) | (p.field_70737_aN > 0 ? 4 : 0);
        // t, x, y, z, headYaw, pitch, flags, health, gear
        return new float[] { Math.round(t * 100) / 100f, r2(p.field_70165_t), r2(p.field_70163_u), r2(p.field_70161_v),
                Math.round(p.field_70759_as * 10) / 10f, Math.round(p.field_70125_A * 10) / 10f, flags,
                Math.round(p.func_110143_aJ() * 2) / 2f, gear(p) };
    }

    /** Samples every chunk within [radius] chunks of the player. */
    public void sampleAll(net.minecraft.client.Minecraft mc, int radius) {
        for (int x = -radius; x <= radius; x++)
            for (int z = -radius; z <= radius; z++)
                sampleChunk(mc.field_71441_e, mc.field_71439_g.field_70176_ah + x, mc.field_71439_g.field_70164_aj + z);
    }

    private void sampleChunk(net.minecraft.world.World w, int cx, int cz) {
        if (!w.func_72863_F().func_73149_a(cx, cz)) return;
        net.minecraft.world.chunk.Chunk ch = w.func_72964_e(cx, cz);
        if (ch == null || ch.func_76621_g()) return;

        long k = key(cx, cz);
        // The cap applies only to chunks not yet stored. Chunks already stored keep being
        // refreshed once the cap is reached.
        if (!chunks.containsKey(k) && chunks.size() >= 1_600) return; // hard memory cap on capture

        // Scanning stops at the top of the highest filled section, never above 255.
        int top = Math.min(255, ch.func_76625_h() + 15); // up to the top of the highest filled section
        int[] buf = new int[1024]; // pairs: packed y << 8 | z << 4 | x, then state id | free sides << 16
        int n = 0;
        net.minecraft.util.BlockPos.MutableBlockPos pos = new net.minecraft.util.BlockPos.MutableBlockPos();
        for (int y = 0; y <= top; y++)
            for (int z = 0; z < 16; z++)
                for (int x = 0; x < 16; x++) {
                    net.minecraft.block.state.IBlockState s = ch.func_177435_g(pos.func_181079_c(x, y, z));
                    net.minecraft.block.Block b = s.func_177230_c();
                    if (b.func_149688_o() == net.minecraft.block.material.Material.field_151579_a) continue;
                    int free = freeSides(w, ch, cx, cz, x, y, z);
                    if (free == 0) continue; // fully enclosed: never visible
                    if (n + 2 > buf.length) buf = java.util.Arrays.copyOf(buf, buf.length * 2);
                    buf[n++] = y << 8 | z << 4 | x;
                    // The state id keeps only its low 16 bits. The six free-side bits sit in bits
                    // 16..21.
                    buf[n++] = net.minecraft.block.Block.func_176210_f(s) & 0xffff | free << 16; // state id, free sides
                }

        int[] old = chunks.get(k);
        int[] now = java.util.Arrays.copyOf(buf, n);
        if (n == 0) {
            // A chunk that loses all visible blocks is removed from chunks. Its entry in first
            // stays.
            if (old != null) { chunks.remove(k); version++; } // chunk has no visible blocks
            return;
        }
        // version only changes when the bake differs, so readers can compare it to skip
        // rebuilding.
        if (old == null || !java.util.Arrays.equals(old, now)) {
            chunks.put(k, now);
            version++;
        }
        // earliest bake within the first FIRST_SEC seconds, kept even after later terrain changes
        if (textured && curT < FIRST_SEC && !first.containsKey(k))
            first.put(k, now);
    }

    /** The six neighbour offsets (+x -x +y -y +z -z); mask bit i stands for DIRS[i]. */
    public static final int[][] DIRS = {
            { 1, 0, 0 }, { -1, 0, 0 }, { 0, 1, 0 }, { 0, -1, 0 }, { 0, 0, 1 }, { 0, 0, -1 } };
    private static final net.minecraft.util.BlockPos.MutableBlockPos NEIGHBOR = new net.minecraft.util.BlockPos.MutableBlockPos();

    /** Bitmask (bit per direction in [DIRS]) of sides without an opaque neighbour. */
    private static int freeSides(net.minecraft.world.World w, net.minecraft.world.chunk.Chunk ch,
                                 int cx, int cz, int x, int y, int z) {
        int mask = 0;
        // One shared scratch position is reused for every neighbour lookup.
        net.minecraft.util.BlockPos.MutableBlockPos q = NEIGHBOR;
        for (int i = 0; i < 6; i++) {
            int nx = x + DIRS[i][0], ny = y + DIRS[i][1], nz = z + DIRS[i][2];
            // A side facing below 0 or above 255 always counts as free.
            if (ny < 0 || ny > 255) { mask |= 1 << i; continue; }
            // Neighbours across the chunk border are read through the world. Neighbours inside the
            // chunk are read from the chunk itself.
            net.minecraft.block.state.IBlockState n = (nx < 0 || nx > 15 || nz < 0 || nz > 15)
                    ? w.func_180495_p(q.func_181079_c(cx * 16 + nx, ny, cz * 16 + nz))
                    : ch.func_177435_g(q.func_181079_c(nx, ny, nz));
            // only opaque cubes hide a face
            if (!n.func_177230_c().func_149662_c()) mask |= 1 << i;
        }
        return mask;
    }

    /** Map colour of a block state as RGB; -1 for the uncoloured materials, bit 24 flags glass. */
    public static int color(net.minecraft.block.Block b, net.minecraft.block.state.IBlockState s) {
        net.minecraft.block.material.Material m = b.func_149688_o();
        // these materials get no colour
        if (m == net.minecraft.block.material.Material.field_151585_k
                || m == net.minecraft.block.material.Material.field_151582_l
                || m == net.minecraft.block.material.Material.field_151594_q
                || m == net.minecraft.block.material.Material.field_151569_G
                || m == net.minecraft.block.material.Material.field_151581_o)
            return -1;
        // glass: flagged, with a light fallback colour
        if (m == net.minecraft.block.material.Material.field_151592_s) {
            net.minecraft.block.material.MapColor mc = b.func_180659_g(s);
            // Bit 24 sits above the 24 RGB bits, so callers can test for glass and then mask it
            // off.
            return 0x1000000 | (mc != null && mc != net.minecraft.block.material.MapColor.field_151660_b
                    ? mc.field_76291_p : 0xc8e6f0);
        }
        net.minecraft.block.material.MapColor mc = b.func_180659_g(s);
        return mc == null || mc == net.minecraft.block.material.MapColor.field_151660_b ? 0x9aa0a6 : mc.field_76291_p;
    }

    /** Linearly interpolated state at a time, or null when the track does not cover that moment. */
    public static float[] at(List<float[]> pts, float t) {
        // The track covers 0.3 s of slack past its first and last sample.
        if (pts.isEmpty() || t < pts.get(0)[0] - 0.3f || t > pts.get(pts.size() - 1)[0] + 0.3f) return null;
        int lo = 0, hi = pts.size() - 1;
        while (lo < hi) {
            // Rounding mid up stops the loop from stalling at lo. The search ends on the last
            // sample whose time is <= t, or on 0 when t lies in the 0.3 s slack before the first
            // sample. In that case f clamps to 0.
            int mid = (lo + hi + 1) >>> 1;
            if (pts.get(mid)[0] <= t) lo = mid;
            else hi = mid - 1;
        }
        float[] a = pts.get(lo);
        if (lo + 1 >= pts.size()) return t - a[0] < 0.6f ? a.clone() : null;
        float[] b = pts.get(lo + 1);
        float span = b[0] - a[0];
        // Samples more than 1.6 s apart mark a gap. Each edge sample is held for 0.4 s, and null
        // is returned in between.
        if (span > 1.6f) // gap in the track: show the edges instead of interpolating through the gap
            return t - a[0] < 0.4f ? a.clone() : b[0] - t < 0.4f ? b.clone() : null;
        float f = span <= 0 ? 0 : Math.max(0, Math.min(1, (t - a[0]) / span));
        // The flags (6) and gear (8) are taken from the earlier sample, because bit fields cannot
        // be interpolated.
        float[] r = a.clone();
        for (int i = 1; i <= 3; i++) r[i] = a[i] + (b[i] - a[i]) * f;
        // Shortest signed turn, in -180..180, so interpolation never spins the long way round. For
        // example, a=350 and b=10 give ((−340 % 360) + 540) % 360 − 180 = 20. The result is not
        // wrapped back into 0..360.
        float dyaw = ((b[4] - a[4]) % 360 + 540) % 360 - 180;
        r[4] = a[4] + dyaw * f;
        r[5] = a[5] + (b[5] - a[5]) * f;
        r[7] = a[7] + (b[7] - a[7]) * f;
        return r;
    }

    void write(DataOutputStream out) throws IOException {
        // Only 6 (textured) or 1 (legacy flat) is ever written. A legacy file holds just the
        // tracks and the chunk bakes.
        out.writeInt(textured ? 6 : 1);
        writeTrack(out, self);
        out.writeInt(others.size());
        for (Track t : others.values()) {
            out.writeUTF(t.name);
            out.writeChar(t.team);
            writeTrack(out, t);
        }
        writeChunks(out, chunks);
        // Every field written from here on must mirror the matching version check in read, in the
        // same order.
        if (textured) {
            writeChunks(out, first);
            out.writeInt(drops.size());
            for (float[] d : drops) {
                out.writeFloat(d[0]);
                out.writeByte((int) d[1]);
                out.writeFloat(d[2]); out.writeFloat(d[3]); out.writeFloat(d[4]);
                // The count is read back as an unsigned byte, 0..255.
                out.writeByte((int) d[5]);
            }
            List<float[]> all = new ArrayList<>(shots);
            List<String> by = new ArrayList<>(shotBy);
            // Shots still in the air are written as finished copies but stay live in memory. A
            // missing thrower name is written as "?".
            for (Map.Entry<Integer, float[]> e : liveShots.entrySet()) { // close out what is still in the air
                all.add(e.getValue()); by.add(liveBy.get(e.getKey()));
            }
            out.writeInt(all.size());
            for (int i = 0; i < all.size(); i++) {
                float[] v = all.get(i);
                out.writeByte((int) v[0]);
                for (int k = 1; k < 12; k++) out.writeFloat(v[k]);
                out.writeUTF(by.get(i) == null ? "?" : by.get(i));
            }
            out.writeBoolean(combat != null); // format 6: combat archive
            if (combat != null) combat.write(out);
        }
    }

    private static void writeChunks(DataOutputStream out, Map<Long, int[]> m) throws IOException {
        out.writeInt(m.size());
        for (Map.Entry<Long, int[]> e : m.entrySet()) {
            out.writeLong(e.getKey());
            out.writeInt(e.getValue().length);
            for (int v : e.getValue()) out.writeInt(v);
        }
    }

    /** files before version 4 store no gear field per sample */
    private static int fields(int version) {
        return version >= 4 ? 9 : 8;
    }

    private void writeTrack(DataOutputStream out, Track t) throws IOException {
        int f = fields(textured ? 6 : 1);
        out.writeInt(t.pts.size());
        for (float[] p : t.pts)
            for (int i = 0; i < f; i++) out.writeFloat(i < p.length ? p[i] : 0f);
    }

    static Replay3D read(DataInputStream in) throws IOException {
        int ver = in.readInt();
        // Unknown versions give null instead of an exception. Versions 2..5 load with the sections
        // they carry left empty.
        if (ver < 1 || ver > 6) return null;
        Replay3D r = new Replay3D();
        r.textured = ver >= 2;
        r.fileVersion = ver;
        int f = fields(ver);
        readTrack(in, r.self, f);
        int n = in.readInt();
        for (int i = 0; i < n; i++) {
            Track t = new Track(in.readUTF());
            t.team = in.readChar();
            readTrack(in, t, f);
            r.others.put(t.name, t);
        }
        readChunks(in, r.chunks);
        if (ver >= 3) readChunks(in, r.first);
        if (ver >= 4) {
            int d = in.readInt();
            for (int i = 0; i < d; i++)
                r.drops.add(new float[] { in.readFloat(), in.readByte(), in.readFloat(), in.readFloat(),
                        in.readFloat(), in.readByte() & 255 });
        }
        if (ver >= 5) {
            int c = in.readInt();
            for (int i = 0; i < c; i++) {
                float[] v = new float[12];
                v[0] = in.readByte();
                for (int k = 1; k < 12; k++) v[k] = in.readFloat();
                r.shots.add(v);
                r.shotBy.add(in.readUTF());
            }
        }
        // Only a version-6 stream carries the presence flag for the combat archive.
        if (ver >= 6 && in.readBoolean()) r.combat = ReplayCombat.read(in);
        return r;
    }

    private static void readChunks(DataInputStream in, Map<Long, int[]> m) throws IOException {
        int c = in.readInt();
        for (int i = 0; i < c; i++) {
            long k = in.readLong();
            int[] v = new int[in.readInt()];
            for (int j = 0; j < v.length; j++) v[j] = in.readInt();
            m.put(k, v);
        }
    }

    private static void readTrack(DataInputStream in, Track t, int fields) throws IOException {
        int n = in.readInt();
        for (int i = 0; i < n; i++) {
            // Samples are always 9 wide, so tracks from files before version 4 read with gear 0.
            float[] p = new float[9];
            for (int j = 0; j < fields; j++) p[j] = in.readFloat();
            t.pts.add(p);
        }
    }

    /**
     * Debug fill: builds the own track from a logged round's path (every quarter second, at height [y], with
     * synthetic swings and health) and one track per logged player.
     */
    void debugFill(AiCoach.RoundLog r, float y) {
        for (int i = 0; i + 1 < r.path.size(); i++) {
            float[] a = r.path.get(i), b = r.path.get(i + 1);
            for (float t = a[0]; t < b[0]; t += 0.25f) {
                float f = (t - a[0]) / (b[0] - a[0]);
                float x = a[1] + (b[1] - a[1]) * f;
                float z = a[2] + (b[2] - a[2]) * f;
                float yaw = (float) Math.toDegrees(Math.atan2(-(b[1] - a[1]), b[2] - a[2]));
                self.pts.add(new float[] { t, x, y, z, yaw, 10f,
                        (int) (t * 4f) % 9 == 0 ? 2f : 0f, 20f - t % 60f / 6f });
            }
        }
        for (AiCoach.PlayerTrack pl : r.players.values()) {
            Track tr = new Track(pl.name);
            tr.team = pl.team;
            for (int i = 0; i + 1 < pl.pts.size(); i++) {
                float[] a = pl.pts.get(i), b = pl.pts.get(i + 1);
                float yaw = (float) Math.toDegrees(Math.atan2(-(b[1] - a[1]), b[2] - a[2]));
                tr.pts.add(new float[] { a[0], a[1], y, a[2], yaw, 0,
                        i % 7 == 0 ? 3f : 0f, 20f });
            }
            others.put(pl.name, tr);
        }
    }
}
