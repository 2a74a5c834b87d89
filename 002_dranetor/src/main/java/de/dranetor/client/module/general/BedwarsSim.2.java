package de.dranetor.client.module.general;

import de.dranetor.client.core.BwLog;
import de.dranetor.client.core.Module;
import de.dranetor.client.setting.TextSetting;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import net.minecraft.block.state.IBlockState;
import net.minecraft.entity.EntityLiving;
import net.minecraft.entity.EntityLivingBase;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.init.Blocks;
import net.minecraft.init.Items;
import net.minecraft.item.ItemStack;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.AxisAlignedBB;
import net.minecraft.util.BlockPos;
import net.minecraft.util.DamageSource;
import net.minecraft.world.World;
import net.minecraft.world.WorldServer;
import net.minecraft.world.WorldSettings;

/**
 * Bedwars-Simulator mit Bots.
 */
public final class BedwarsSim extends Module {

    static final TextSetting IMITATE = new TextSetting("simImitate", "Gegner spielt wie", "").maxLength(20);

    /** Seat whose bot imitates the configured player. */
    private static Slot imitateSlot;

    /**
     * BEDS, BED_ALIVE, TEAM_OUT, ANCHOR and the DEF_* arrays are all indexed by Team.ordinal(), so
     * they assume at most 8 teams.
     */
    static volatile State st = new State(Team.RED);
    private static volatile boolean running;
    private static int y0;

    private static final Set<BlockPos> MAP = new HashSet<>();
    private static final BlockPos[] BEDS = new BlockPos[8];
    private static final boolean[] BED_ALIVE = new boolean[8];
    private static final List<Team> ACTIVE = new ArrayList<>();
    /** Per-team origin of the island's local frame. */
    private static final int[][] ANCHOR = new int[8][2];
    private static long gameTicks;
    /**
     * -1 means the player is not waiting to respawn; playerAlive() treats any value of 0 or more
     * as dead.
     */
    private static long respawnAt = -1;

    static volatile String scenario;

    /** A bot seat of the roster. */
    static final class Slot {
        final Team team;
        final String name;
        final int role, rushRank, member;
        SimBot bot;
        long respawnAt = -1;
        boolean out;
        Slot(Team team, String name, int role, int rushRank, int member) {
            this.team = team;
            this.name = name;
            this.role = role;
            this.rushRank = rushRank;
            this.member = member;
        }
    }

    /** All bot seats of the match. */
    private static final List<Slot> SLOTS = new ArrayList<>();
    private static final boolean[] TEAM_OUT = new boolean[8];
    /** Helpers fighting on the player's side. */
    private static final List<EntityLiving> HELPERS = new ArrayList<>();

    // Last bot that hit the player, and when.
    private static String lastHitBy;
    private static long lastHitAt = -1000;
    /** Per-match stats for the report; written from the hit hooks. */
    static volatile SimReport.Stats stats = new SimReport.Stats();
    /** Player is out of this match. */
    private static volatile boolean playerOut;

    /** Island geometry. */
    private static int dist = 50, isF = 6, isS = 6;
    /** Server-side defense "construction site": per team all planned positions. */
    private static final List<List<BlockPos>> DEF = new ArrayList<>();
    private static final Map<BlockPos, IBlockState> DEF_STATE = new HashMap<>();
    /** Schicht je geplanter Position. */
    private static final Map<BlockPos, Integer> DEF_LAYER = new HashMap<>();
    /** Build-Zeit je Team und Schicht (in Ticks). */
    private static final long[][] DEF_AT = new long[8][4];
    private static final Map<BlockPos, BedDefenses.Mat> DEF_MAT = new HashMap<>();
    /** Gekauftes Material je Team und Art. */
    private static final int[][] DEF_STOCK = new int[8][BedDefenses.Mat.values().length];

    /** Island shape in local coordinates (forward, side). */
    interface Cols {
        boolean in(int f, int s);
    }

    static EntityPlayerMP player() {
        MinecraftServer srv = server();
        UUID id = me();
        return srv == null || id == null ? null : srv.func_71203_ab().func_177451_a(id);
    }

    static boolean playerAlive() {
        EntityPlayerMP p = player();
        return p != null && respawnAt < 0 && p.field_71134_c.func_73081_b() == WorldSettings.GameType.SURVIVAL;
    }

    /** Nearest enemy of the bot within range of the given point, or null. */
    static EntityLivingBase nearestFoe(SimBot me, BlockPos around, double range) {
        // The search compares squared distances, so it starts from range squared. Ties keep the
        // earlier candidate, so the player wins a tie.
        EntityLivingBase best = null;
        double bd = range * range;
        double ax = around.func_177958_n() + 0.5, ay = around.func_177956_o(), az = around.func_177952_p() + 0.5;
        EntityPlayerMP p = player();
        // The player and the helpers are candidates only for bots that are not on the player's
        // team.
        if (me.team != st.team && p != null && playerAlive()) {
            double d = p.func_70092_e(ax, ay, az);
            if (d < bd) { bd = d; best = p; }
        }
        for (Slot s : SLOTS) {
            SimBot o = s.bot;
            if (o == null || o.field_70128_L || o.team == me.team) continue;
            double d = o.func_70092_e(ax, ay, az);
            if (d < bd) { bd = d; best = o; }
        }
        if (me.team != st.team) {
            for (EntityLiving h : HELPERS) {
                if (h.field_70128_L) continue;
                double d = h.func_70092_e(ax, ay, az);
                if (d < bd) { bd = d; best = h; }
            }
        }
        return best;
    }

    static int alive(Team t) {
        // The player counts as one living member of its own team until playerOut is set.
        int n = (t == st.team && !playerOut) ? 1 : 0;
        for (Slot s : SLOTS) if (s.team == t && !s.out) n++;
        return n;
    }

    private static boolean hasMembers(Team t) {
        if (t == st.team) return true;
        for (Slot s : SLOTS) if (s.team == t) return true;
        return false;
    }

    /** Team whose bed the bot should attack, or null. */
    static Team pickTarget(SimBot me) {
        List<Team> c = new ArrayList<>();
        for (Team t : ACTIVE)
            if (t != me.team && BED_ALIVE[t.ordinal()] && alive(t) > 0) c.add(t);
        if (c.isEmpty()) return null;
        // Enemy bots choose the player's bed 60% of the time when it is a valid target. Otherwise
        // they choose the nearest live bed with living defenders.
        if (me.team != st.team && c.contains(st.team) && me.func_70681_au().nextFloat() < 0.6f)
            return st.team;
        Team best = null;
        double bd = Double.MAX_VALUE;
        for (Team t : c) {
            double d = me.func_174818_b(BEDS[t.ordinal()]);
            if (d < bd) { bd = d; best = t; }
        }
        return best;
    }

    static BlockPos bed(Team t) {
        return BED_ALIVE[t.ordinal()] ? BEDS[t.ordinal()] : null;
    }

    /** Wartepunkt auf der eigenen Insel fuer Verteidiger bzw. Rusher. */
    static BlockPos homeSpot(Team t, boolean defender) {
        return defender ? local(t, -1, y0 + 1, 3) : local(t, -5, y0 + 1, 1);
    }

    /** Point at the island's side edge for leaving the island from the given position. */
    static BlockPos exitSpot(Team t, double x, double z) {
        int[] d = dir(t);
        int[] a = ANCHOR[t.ordinal()];
        // This projects the position into the island frame. f is the forward distance and s the
        // sideways offset, with the anchor block's centre as origin.
        double lx = x - (a[0] + 0.5), lz = z - (a[1] + 0.5);
        double f = -(d[0] * lx + d[1] * lz), s = d[1] * lx - d[0] * lz;
        // Positions behind the anchor (negative f) are clamped to the first row, so sideAt() is
        // never asked about negative rows.
        int fi = (int) Math.max(0, Math.round(f));
        int edge = sideAt(fi) - 1;
        int side = s < 0 ? -edge : edge;
        // If the bot is still inside the island's width, it walks straight out sideways on its
        // current row. Otherwise it aims for the side edge just beyond the front, two rows past
        // isF.
        if (Math.abs(s) < edge - 0.4) return local(t, fi, y0 + 1, side);
        return local(t, isF + 2, y0 + 1, side);
    }

    private static int sideAt(int f) {
        Cols in = islandShape();
        // This scans from the outside in and returns the widest s that lies inside the shape on
        // both sides. With isS = 6 it tries 9 down to 3 and falls back to 3.
        for (int s = isS + 3; s > 2; s--)
            if (in.in(f, s) && in.in(f, -s)) return s;
        return 3;
    }

    static BlockPos islandCenter(Team t) {
        return local(t, -1, y0 + 1, 0);
    }

    static boolean isMapBlock(BlockPos p) {
        return MAP.contains(p);
    }

    /** Naechste fehlende Verteidigungsposition am eigenen Bett, oder null. */
    static BlockPos missingDefense(SimBot b) {
        Team t = b.team;
        if (!BED_ALIVE[t.ordinal()]) return null;
        BlockPos best = null;
        double bd = Double.MAX_VALUE;
        for (BlockPos q : DEF.get(t.ordinal())) {
            // Erst nach der Build-Zeit der Schicht und nur mit Material auf Lager.
            Integer layer = DEF_LAYER.get(q);
            // A position without a layer entry is treated as layer 1, the same as in
            // innerDefenseDone().
            int l = layer == null ? 1 : layer;
            if (gameTicks < DEF_AT[t.ordinal()][Math.min(3, l)]) continue;
            BedDefenses.Mat mat = DEF_MAT.get(q);
            if (mat != null && DEF_STOCK[t.ordinal()][mat.ordinal()] <= 0) continue;
            if (b.skipsDefense(q)) continue;
            // Only air positions with no living entity in the 1x1x1 box are reported, so a bot is
            // never sent to place a block inside someone.
            if (!b.field_70170_p.func_175623_d(q)) continue;
            if (!b.field_70170_p.func_72872_a(EntityLivingBase.class,
                    new AxisAlignedBB(q, q.func_177982_a(1, 1, 1))).isEmpty()) continue;
            // Innere Lagen zuerst.
            double d = b.func_174818_b(q) + l * 400;
            if (d < bd) { bd = d; best = q; }
        }
        return best;
    }

    /**
     * Block einer fremden Bruecke nahe der eigenen Insel, die der Bot abbauen soll, oder null.
     * Liefert den Block unter dem Gegner, wenn er in Reichweite ist, sonst den inselnahen Anfang der Bruecke.
     */
    static BlockPos bridgeToCut(SimBot b, EntityLivingBase foe) {
        World w = b.field_70170_p;
        BlockPos c = islandCenter(b.team);
        double fx = foe.field_70165_t - c.func_177958_n() - 0.5, fz = foe.field_70161_v - c.func_177952_p() - 0.5;
        double fd = Math.sqrt(fx * fx + fz * fz), ir = islandRadius();
        // The foe must stand on roughly the island's height, between 1.5 and 22 blocks beyond the
        // island radius, measured horizontally from the island centre.
        if (fd < ir + 1.5 || fd > ir + 22 || Math.abs(foe.field_70163_u - (y0 + 1)) > 2.5) return null; // gleiche Insel oder zu weit
        BlockPos under = new BlockPos(foe.field_70165_t, foe.field_70163_u - 0.5, foe.field_70161_v);
        // 19.36 is 4.4 squared. The block under the foe is taken only if it is solid, not part of
        // the map, and within that reach of the bot.
        if (!w.func_175623_d(under) && !MAP.contains(under) && b.func_70092_e(
                        under.func_177958_n() + 0.5, under.func_177956_o() + 0.5, under.func_177952_p() + 0.5) < 19.360000000000003) return under;
        // Vom Gegner zur Insel laufen; der letzte Block vor dem Inselrand ist der Anfang der Bruecke.
        BlockPos root = null;
        for (double k = 0; k < fd; k += 0.5) {
            BlockPos q = new BlockPos(foe.field_70165_t - fx / fd * k, y0, foe.field_70161_v - fz / fd * k);
            if (MAP.contains(q)) break; // Inselrand erreicht
            // An air gap resets root. After the loop, root is therefore the island end of the last
            // unbroken solid run, or null if the run does not reach the island.
            if (w.func_175623_d(q)) root = null; else root = q;
        }
        if (root == null) return null;
        IBlockState s = w.func_180495_p(root);
        // Blocks of this type whose metadata matches the team's dye are left alone.
        if (s.func_177230_c() == Blocks.field_150325_L
                && s.func_177230_c().func_176201_c(s) == b.team.dye.func_176765_a()) return null; // eigene Bruecke
        return root;
    }

    /** The player hit a bot. */
    static void onPlayerHit(SimBot bot, float dmg) {
        stats.hitsDealt++;
        stats.dmgDealt += dmg;
    }

    /** A bot hit the player. */
    static void onBotHit(SimBot bot, float dmg) {
        stats.hitsTaken++;
        lastHitBy = bot.func_95999_t();
        lastHitAt = gameTicks;
    }

    /** Sekunden bis zum ersten Rush, nach Skill und Rang gestaffelt. */
    private static int rushTime(int diff, int rank) {
        float sk = skill();
        float first = SimHumans.rushAt((float) SimBot.lerp(sk, 1.0, 0.6, 0.25)) * (float) SimBot.lerp(sk, 2.2, 1.3, 1.0);
        float gap = (float) SimBot.lerp(sk, 40.0, 26.0, 16.0) * (ACTIVE.size() == 8 ? 0.6f : 1f);
        // The first rush is capped by the last lerp. Each rank adds one gap, shrunk to 60% with 8
        // teams, plus 0-11 s of jitter. For example, a gap of 40 s in an 8-team match gives rank 2
        // an extra 48 s.
        return Math.round(Math.min(first, (float) SimBot.lerp(sk, 120.0, 75.0, 45.0))
                + rank * gap + new Random().nextInt(12));
    }

    private static void spawnBot(WorldServer w, Slot s) {
        Team t = s.team;
        String shown = s.name;
        double[] prof = IMITATE.get().trim().isEmpty() ? null
                : RivalPatterns.profile(IMITATE.get().trim());
        boolean imitate = prof != null && t != st.team && s.role == 1
                && (imitateSlot == null || imitateSlot == s);
        if (imitate) {
            imitateSlot = s;
            shown = RivalPatterns.isSelf(IMITATE.get()) ? "Dein_Klon" : IMITATE.get().trim();
        }
        // member % 3 - 1 spreads teammates over the side offsets -1, 0 and 1.
        BlockPos p = local(t, -2, y0 + 1, s.member % 3 - 1);
        SimBot b = SimBot.create(w, shown, p.func_177958_n() + 0.5, p.func_177956_o(), p.func_177952_p() + 0.5, yawToCenter(t));
        b.team = t;
        b.role = s.role;
        if (imitate) b.imitate(shown, prof);
        b.func_96094_a(t.color + t.name.charAt(0) + " " + t.color + shown);
        b.joinTeam();
        tag(b);
        if (b.role == 1) {
            // For the player's own team: 60 s plus 40 s per rank. The result is converted to ticks
            // and scaled by (2 - pAggro). For example, rank 1 with pAggro 1 gives 100 s = 2000
            // ticks.
            long first = (long) ((t == st.team ? 60 + 40L * s.rushRank
                    : rushTime(level(), s.rushRank)) * 20L * (2.0f - b.pAggro));
            // Imitation: Rush-Zeitpunkt aus dem gemessenen Profil.
            if (b.imitates != null && prof[3] > 0) first = (long) (prof[2] / prof[3] * 20);
            // Fruehestens 15 s nach jetzt.
            b.rushAt = Math.max(first, gameTicks + 300);
            // Szenario: frueh rushen.
            if (scenario != null) b.rushAt = gameTicks < 20 ? (22 + 4L * s.rushRank) * 20L : gameTicks + 160;
        }
        s.bot = b;
    }

    /**
     * Plant die Verteidigung um das Bett des Teams: Positionen, Material und Build-Zeiten je Schicht.
     */
    private static void defendBed(WorldServer w, Team t, int layers) {
        Random r = new Random();
        float sk = skill();
        long[] at = DEF_AT[t.ordinal()];
        // Build times are stored in ticks. Layer n becomes buildable once gameTicks reaches at[n].
        at[1] = (long) ((SimBot.lerp(sk, 22.0, 14, 8) + r.nextInt(8)) * 20L); // Schicht 1
        at[2] = (long) ((SimBot.lerp(sk, 150.0, 100, 70) + r.nextInt(30)) * 20L); // Schicht 2
        at[3] = (long) ((SimBot.lerp(sk, 260.0, 190, 140) + r.nextInt(40)) * 20L); // Schicht 3
        // Meist eine Variante aus SimDefenses, sonst eine zufaellige mit passender Schichtzahl.
        BedDefenses.Variant v = r.nextFloat() < 0.75f ? SimDefenses.pick(r, layers) : null;
        for (int tries = 0; tries < 300 && v == null; tries++) {
            BedDefenses.Variant c = BedDefenses.get(1 + r.nextInt(100));
            if (c.layers.length == layers) v = c;
        }
        if (v == null) return;
        BwLog.LOG.info("[Simulator] Verteidigung " + t + ": " + v.name() + (v.number > 1000 ? " (echt)" : ""));
        BlockPos foot = BEDS[t.ordinal()];
        int[] d = dir(t);
        // The head is one block from the foot against dir(t). defenseAround() uses the same
        // offset.
        int hdx = -d[0], hdz = -d[1];
        for (int n = 1; n <= layers; n++) {
            // Layer n is the shell of positions whose Manhattan distance to the nearer bed block
            // is exactly n. Height runs from 0 to n, and the box is widened by 1 so every such
            // position is visited.
            for (int dx = -n - 1; dx <= n + 1; dx++)
                for (int dz = -n - 1; dz <= n + 1; dz++)
                    for (int dy = 0; dy <= n; dy++) {
                    // Abstand zum naechsten der beiden Bettbloecke.
                    int dist = Math.min(Math.abs(dx) + Math.abs(dz) + dy,
                            Math.abs(dx - hdx) + Math.abs(dz - hdz) + dy);
                    BlockPos q = foot.func_177982_a(dx, dy, dz);
                    // Positions that are already solid or already planned are skipped. Where
                    // shells overlap, the first layer to reach a position keeps it.
                    if (dist != n || !w.func_175623_d(q) || DEF_STATE.containsKey(q)) continue;
                    BedDefenses.Mat mat = v.layers[n - 1].at(dx, dy + 1, dz, v.seed);
                    DEF_STATE.put(q, mat.state(t.dye));
                    DEF_MAT.put(q, mat);
                    DEF_LAYER.put(q, n);
                    DEF.get(t.ordinal()).add(q);
                }
        }
    }

    /** Material, von dem dem Team mehr fehlt als auf Lager ist, oder null. */
    static BedDefenses.Mat defenseNeed(Team t, int maxLayer) {
        if (!BED_ALIVE[t.ordinal()]) return null;
        WorldServer w = server() == null ? null : server().func_71218_a(0);
        if (w == null) return null;
        int[] missing = new int[BedDefenses.Mat.values().length];
        for (BlockPos q : DEF.get(t.ordinal())) {
            Integer layer = DEF_LAYER.get(q);
            int l = layer == null ? 1 : layer;
            BedDefenses.Mat mat = DEF_MAT.get(q);
            if (mat == null || l > maxLayer) continue;
            if (gameTicks < DEF_AT[t.ordinal()][Math.min(3, l)]) continue;
            if (w.func_175623_d(q)) missing[mat.ordinal()]++;
        }
        for (BedDefenses.Mat m : BedDefenses.Mat.values())
            if (missing[m.ordinal()] > DEF_STOCK[t.ordinal()][m.ordinal()]) return m;
        return null;
    }

    /** Kauft eine Packung des Materials. */
    static void buyDefense(Team t, BedDefenses.Mat m) {
        // Pack sizes follow the declaration order of BedDefenses.Mat. A Mat constant past the
        // sixth would index out of bounds.
        int[] pack = {16, 16, 12, 16, 4, 4};
        DEF_STOCK[t.ordinal()][m.ordinal()] += pack[m.ordinal()];
    }

    /** Verbraucht 1 Material aus dem Bestand (nicht unter 0). */
    static void defenseUsed(BlockPos q, Team t) {
        BedDefenses.Mat mat = DEF_MAT.get(q);
        if (mat != null) DEF_STOCK[t.ordinal()][mat.ordinal()] =
                Math.max(0, DEF_STOCK[t.ordinal()][mat.ordinal()] - 1);
    }

    /** Standplatz am Shop. */
    static BlockPos shopStand(Team t) {
        return local(t, -2, y0 + 1, -3);
    }

    /** Platz am Generator. */
    static BlockPos forgeSpot(Team t) {
        return local(t, -6, y0 + 1, 0);
    }

    static IBlockState defenseState(BlockPos q, Team t) {
        IBlockState s = DEF_STATE.get(q);
        return s != null ? s : Blocks.field_150325_L.func_176203_a(t.dye.func_176765_a());
    }

    /** Ob alle Positionen der innersten Schicht stehen. */
    static boolean innerDefenseDone(Team t) {
        if (!BED_ALIVE[t.ordinal()]) return true;
        WorldServer w = server() == null ? null : server().func_71218_a(0);
        // A lost bed or no world counts as done, so callers never wait on defenses that cannot be
        // built.
        if (w == null) return true;
        for (BlockPos q : DEF.get(t.ordinal())) {
            Integer l = DEF_LAYER.get(q);
            if (l != null && l != 1) continue;
            if (w.func_175623_d(q)) return false;
        }
        return true;
    }

    /** Anzahl der Bloecke direkt am Bett. */
    private static int defenseAround(World w, Team t) {
        BlockPos foot = BEDS[t.ordinal()];
        int[] d = dir(t);
        int n = 0;
        for (int dx = -2; dx <= 2; dx++)
            for (int dz = -2; dz <= 2; dz++)
                for (int dy = 0; dy <= 1; dy++) {
                    // This counts only solid blocks at distance 1 from either bed block, excluding
                    // the bed blocks themselves.
                    int dist = Math.min(Math.abs(dx) + Math.abs(dz) + dy,
                                    Math.abs(dx + d[0]) + Math.abs(dz + d[1]) + dy);
                    BlockPos q = foot.func_177982_a(dx, dy, dz);
                    if (dist != 1 || w.func_175623_d(q)) continue;
                    if (w.func_180495_p(q).func_177230_c() == Blocks.field_150324_C) continue; // das Bett selbst
                    n++;
                }
        return n;
    }

    static void onBotDeath(SimBot bot, DamageSource cause) {
        if (!running || bot.team == null) return;
        // Seat of the dead bot.
        Slot slot = null;
        for (Slot s : SLOTS) if (s.bot == bot) slot = s;
        if (slot == null) return;
        slot.bot = null;
        Team t = bot.team;
        int i = t.ordinal();
        EntityPlayerMP sp = player();
        boolean voidDeath = cause == DamageSource.field_76380_i;
        // Void-Tod zaehlt fuer den letzten Angreifer der letzten 10 s.
        long recent = gameTicks - 200;
        // A void death is credited to the player if the player hit the bot within the last 200
        // ticks (10 s) and no later than any bot did. A tie goes to the player.
        boolean byPlayer = SimBot.human(cause.func_76346_g())
                || (voidDeath && bot.lastHitByPlayer > recent && bot.lastHitByPlayer >= bot.lastAttackerTick);
        String byBot = cause.func_76346_g() instanceof SimBot ? cause.func_76346_g().func_95999_t()
                : (cause.func_76346_g() != null && cause.func_76346_g().getEntityData().func_74764_b("bwsimUntil"))
                ? cause.func_76346_g().func_95999_t()
                : (voidDeath && bot.lastAttacker != null && bot.lastAttackerTick > recent) ? bot.lastAttacker : null;
        boolean fin = !BED_ALIVE[i];
        String name = bot.func_95999_t();
        // Player credit takes precedence over bot credit in the message.
        String killer = byPlayer && sp != null ? st.team.color + sp.func_70005_c_() : byBot;
        String how = voidDeath
                ? (killer != null ? "was knocked into the void by" : "fell into the void.")
                : (killer != null ? "was killed by" : "died.");
        if (sp != null) {
            SimShop.msg(sp, name + " \u00a77" + how
                    + (killer != null ? " " + killer + "\u00a77." : "")
                    + (fin ? " \u00a7b\u00a7lFINAL KILL!" : ""));
            if (byPlayer) {
                bot.say(1, 0.2f);
                // Kills by the player count and pay out.
                if (fin) { st.finals++; stats.finals++; } else { st.kills++; stats.kills++; }
                Random r = new Random();
                // The payout is 4-23 iron and 0-4 gold. Gold is given only when more than zero.
                int iron = 4 + r.nextInt(20), gold = r.nextInt(5);
                sp.field_71071_by.func_70441_a(new ItemStack(Items.field_151042_j, iron));
                if (gold > 0) sp.field_71071_by.func_70441_a(new ItemStack(Items.field_151043_k, gold));
                sp.field_71069_bz.func_75142_b();
                SimShop.msg(sp, "\u00a7f+" + iron + " Iron" + (gold > 0 ? " \u00a76+" + gold + " Gold" : ""));
                SimShop.sound(sp, "random.orb", 1f);
            }
        }
        // Elimination and respawn happen even when the player is offline; only the messages and
        // payout need the player.
        if (fin) {
            slot.out = true;
            teamCheck(t);
        } else {
            // A non-final death respawns after 100 ticks (5 s).
            slot.respawnAt = gameTicks + 100;
        }
    }

    private static void teamCheck(Team t) {
        int i = t.ordinal();
        // TEAM_OUT makes elimination fire at most once. A team that never had members is never
        // eliminated.
        if (TEAM_OUT[i] || BED_ALIVE[i] || alive(t) > 0 || !hasMembers(t)) return;
        TEAM_OUT[i] = true;
        EntityPlayerMP sp = player();
        if (sp != null) {
            SimShop.msg(sp, "");
            SimShop.msg(sp, "\u00a7f\u00a7lTEAM ELIMINATED > " + t.color + t.name + " Team \u00a7chas been eliminated!");
            SimShop.msg(sp, "");
        }
        checkWin();
    }

    private static void checkWin() {
        boolean anyEnemy = false;
        for (Team t : ACTIVE) {
            if (t == st.team) continue;
            // The first enemy team with members that is not yet out cancels the victory.
            if (hasMembers(t)) { anyEnemy = true; if (!TEAM_OUT[t.ordinal()]) return; }
        }
        if (!anyEnemy) return; // no rivals at all → no victory screen
        EntityPlayerMP sp = player();
        if (sp != null) {
            title(sp, "\u00a76\u00a7lVICTORY!", "\u00a77" + tr("Alle Teams ausgeschaltet", "All teams eliminated"));
            SimShop.sound(sp, "mob.enderdragon.end", 1f);
        }
        endRound(1);
    }

}
