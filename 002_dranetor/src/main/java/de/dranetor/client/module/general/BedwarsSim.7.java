package de.dranetor.client.module.general;

import de.dranetor.client.core.Module;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import net.minecraft.block.BlockLeaves;
import net.minecraft.block.state.IBlockState;
import net.minecraft.enchantment.Enchantment;
import net.minecraft.enchantment.EnchantmentHelper;
import net.minecraft.entity.Entity;
import net.minecraft.entity.item.EntityArmorStand;
import net.minecraft.entity.passive.EntityVillager;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.init.Blocks;
import net.minecraft.init.Items;
import net.minecraft.inventory.ContainerPlayer;
import net.minecraft.item.Item;
import net.minecraft.item.ItemArmor;
import net.minecraft.item.ItemStack;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.network.play.server.S45PacketTitle;
import net.minecraft.potion.Potion;
import net.minecraft.potion.PotionEffect;
import net.minecraft.util.BlockPos;
import net.minecraft.util.ChatComponentText;
import net.minecraft.world.WorldServer;
import net.minecraft.world.WorldSettings;

public final class BedwarsSim extends Module {

    /**
     * The state is swapped as a whole, so methods copy it into a local once and then read one
     * consistent State even if it is replaced meanwhile.
     */
    static volatile State st = new State(Team.RED);
    private static int cx;
    private static int cz;
    private static int y0;
    /**
     * Indexed by Team.ordinal(), so Team must have at most 8 constants.
     */
    private static final boolean[] BED_ALIVE = new boolean[8];
    private static final List<Team> ACTIVE = new ArrayList<>();
    private static IBlockState pCenter;
    private static IBlockState pCenter2;
    private static IBlockState pPillar;
    private static IBlockState pSlab;
    private static long ticks;
    private static long respawnAt = -1L;
    static volatile SimReport.Stats stats = new SimReport.Stats();
    private static volatile boolean playerOut;
    private static int dist = 50;
    private static int isF = 6;
    private static int isB = 8;
    private static int isS = 6;
    private static int diaD = 30;
    private static int diaR = 3;
    private static volatile int mapKind;
    private static final double[] PH = new double[12];
    private static int diaY;
    private static final List<Object[]> SHOPS;

    interface Cols { boolean in(int x, int z); }

    private static void fortressMid(WorldServer w, int big) {
        for (int i = -big; i <= big; i++) {
            for (int[] q : new int[][]{{i, -big}, {i, big}, {-big, i}, {big, i}}) {
                int x = q[0], z = q[1];
                // Skipping |x| <= 1 or |z| <= 1 leaves a three-wide opening in the middle of each
                // side. Corners are visited from two edges, which only places the same block
                // twice.
                if (Math.abs(x) <= 1 || Math.abs(z) <= 1) continue;
                // (i & 1) is also correct for negative i in two's complement, so the battlement
                // alternates 2 and 1 high along each whole side.
                int hgt = (i & 1) == 0 ? 2 : 1;
                for (int h = 1; h <= hgt; h++) put(w, new BlockPos(cx + x, y0 + h, cz + z), pCenter);
            }
        }
        for (int[] q : new int[][]{{1, 1}, {-1, 1}, {1, -1}, {-1, -1}}) {
            for (int dx = 0; dx <= 1; dx++) for (int dz = 0; dz <= 1; dz++)
                for (int h = 1; h <= 6; h++) {
                    IBlockState s = h == 6 && dx == 0 && dz == 0 ? Blocks.field_150426_aN.func_176223_P() : pPillar;
                    put(w, new BlockPos(cx + q[0] * (big - dx), y0 + h, cz + q[1] * (big - dz)), s);
                }
        }
        for (int[] dir : new int[][]{{1, 0}, {-1, 0}, {0, 1}, {0, -1}})
            for (int wd = -2; wd <= 2; wd++) {
                // Along an x-facing side wd shifts z, and the reverse; this spans five blocks
                // across each opening, a slab lintel at height 4 with posts at the outer two.
                int x = cx + dir[0] * big + (dir[1] != 0 ? wd : 0), z = cz + dir[1] * big + (dir[0] != 0 ? wd : 0);
                put(w, new BlockPos(x, y0 + 4, z), Math.abs(wd) == 2 ? pPillar : pSlab);
                if (Math.abs(wd) == 2) for (int h = 1; h <= 3; h++) put(w, new BlockPos(x, y0 + h, z), pPillar);
            }
    }

    private static void stepIslands(WorldServer w) {
        // Only map kinds 1 and 3 get stepping islands.
        if (mapKind != 1 && mapKind != 3) return;
        int big = mapKind == 1 ? 14 : 20;
        List<int[]> spots = new ArrayList<>();
        // Midway between the diamond distance and 70% of the mid radius: diaD 30, big 14 gives (30
        // + 9) / 2 = 19; big 20 gives (30 + 14) / 2 = 22.
        int m = (diaD + (int) (big * 0.7)) / 2;
        for (int[] q : new int[][]{{1, 1}, {-1, 1}, {1, -1}, {-1, -1}}) spots.add(new int[]{cx + q[0] * m, cz + q[1] * m});
        if (ACTIVE.size() == 4) {
            // With defaults dist 50, isF 6 and big 14 this is (50 - 6 + 14) / 2 = 29.
            int a = (dist - isF + big) / 2;
            for (int[] q : new int[][]{{1, 0}, {-1, 0}, {0, 1}, {0, -1}}) spots.add(new int[]{cx + q[0] * a, cz + q[1] * a});
        }
        for (int[] s : spots) {
            // Arrays compare by identity, so indexOf returns this spot's own index and salt runs 6
            // to 9; a second array with equal contents would not match.
            int sx = s[0], sz = s[1], salt = 6 + spots.indexOf(s) % 4;
            Cols in = mapKind == 1
                    ? (x, z) -> x * x + z * z <= 6.5 * (1 + 0.3 * wobble(Math.atan2(z, x), 1, salt))
                    : (x, z) -> Math.abs(x) <= 2 && Math.abs(z) <= 2 && (Math.abs(x) != 2 || Math.abs(z) != 2);
            plate(w, (dx, y, dz) -> new BlockPos(sx + dx, y, sz + dz), -4, 4, -4, 4, y0, 2, in,
                    (dx, dz, depth) -> dx == 0 && dz == 0 ? Blocks.field_150426_aN.func_176223_P() : pCenter2);
        }
    }

    /** Decorates a team island per map kind; positions go through {@link #local} so they turn with the island. */
    private static void islandDeco(WorldServer w, Team t, Cols isl) {
        if (mapKind == 1) {
            // Trunk height is 3 to 5 for non-negative PH[0].
            int trunk = 3 + (int) (PH[0] * 10) % 3;
            for (int side : new int[]{-1, 1}) {
                // Three rows in from the back, one block inside the island edge on each side; no
                // tree when that spot is off the island.
                int f = -isB + 3, s = side * (sideAt(f) - 1);
                if (!isl.in(f, s)) continue;
                BlockPos base = local(t, f, y0 + 1, s);
                IBlockState log = Blocks.field_150364_r.func_176223_P();
                IBlockState leaves = Blocks.field_150362_t.func_176223_P().func_177226_a(BlockLeaves.field_176237_a, false);
                for (int h = 0; h < trunk; h++) put(w, base.func_177981_b(h), log);
                for (int y = trunk - 2; y <= trunk; y++) {
                    int rr = y == trunk ? 1 : 2;
                    for (int dx = -rr; dx <= rr; dx++) for (int dz = -rr; dz <= rr; dz++) {
                        BlockPos q = base.func_177982_a(dx, y, dz);
                        // Leaves skip the trunk column below the top layer and the radius-2
                        // corners, and only fill air, so the trunk and existing blocks stay.
                        if ((dx != 0 || dz != 0 || y == trunk) && (Math.abs(dx) != 2 || Math.abs(dz) != 2)
                                && w.func_175623_d(q)) put(w, q, leaves);
                    }
                }
            }
        } else if (mapKind == 2) {
            int f = -isB, last = isS;
            while (last > 0 && !isl.in(f, last)) last--;
            for (int s = -last; s <= last; s++) {
                boolean tower = Math.abs(s) == last;
                int hgt = tower ? 5 : 3;
                for (int h = 1; h <= hgt; h++) {
                    IBlockState state = tower && h == hgt
                            ? Blocks.field_150426_aN.func_176223_P()
                            : !tower && h == 2 && Math.abs(s) % 3 == 1
                            ? Blocks.field_150410_aZ.func_176223_P() : pCenter;
                    put(w, local(t, f, y0 + h, s), state);
                }
            }
        } else if (mapKind == 3) {
            for (int side : new int[]{-1, 1}) {
                BlockPos base = local(t, isF - 1, y0 + 1, side * (isS - 4));
                put(w, base, Blocks.field_180407_aO.func_176223_P());
                put(w, base.func_177984_a(), Blocks.field_180407_aO.func_176223_P());
                put(w, base.func_177981_b(2), Blocks.field_150426_aN.func_176223_P());
            }
        } else if (mapKind == 4) {
            for (int s = -3; s <= 3; s++) {
                int f = -isB + 1;
                if (isl.in(f, s) && Math.abs(s) > 1) put(w, local(t, f, y0 + 1, s),
                        Blocks.field_150362_t.func_176223_P().func_177226_a(BlockLeaves.field_176237_a, false));
            }
        }
    }

    /** Corner posts on a diamond island, plus a slab roof on map kind 1. */
    private static void diaDeco(WorldServer w, int ix, int iz, Cols dia) {
        if (mapKind == 0 || mapKind == 4) return;
        // Corner offset per kind: on kind 1 it is pulled in along the diagonal, so diaR 3 gives
        // round(2 / 1.41) = 1; kind 3 uses 2, kind 2 uses diaR - 1.
        int c = mapKind == 1 ? (int) Math.round((diaR - 1) / 1.41) : mapKind == 3 ? 2 : diaR - 1;
        for (int[] q : new int[][]{{1, 1}, {-1, 1}, {1, -1}, {-1, -1}}) {
            if (!dia.in(q[0] * c, q[1] * c)) continue;
            int hgt = mapKind == 1 ? 4 : 3;
            for (int h = 1; h <= hgt; h++) put(w, new BlockPos(ix + q[0] * c, diaY + h, iz + q[1] * c),
                    mapKind != 2
                            ? h == hgt && mapKind == 3 ? Blocks.field_150426_aN.func_176223_P() : Blocks.field_180407_aO.func_176223_P()
                            : h == hgt ? Blocks.field_150426_aN.func_176223_P() : pPillar);
        }
        if (mapKind == 1) for (int dx = -c; dx <= c; dx++) for (int dz = -c; dz <= c; dz++)
            put(w, new BlockPos(ix + dx, diaY + 5, iz + dz), Blocks.field_150376_bx.func_176223_P());
    }

    /** Yaw that faces from one block toward another. */
    private static float yawToward(BlockPos from, BlockPos to) {
        // atan2(-dx, dz) matches the game's yaw convention, where 0 faces +z and 90 faces -x.
        return (float) Math.toDegrees(Math.atan2(-(to.func_177958_n() - from.func_177958_n()),
                to.func_177952_p() - from.func_177952_p()));
    }

    private static void tag(Entity e) {
        e.getEntityData().func_74757_a("bwsim", true);
    }

    private static void villager(WorldServer w, BlockPos p, float yaw, String name, int kind) {
        // Row layout is entity, position, yaw, name, kind; keepShops reads by these indexes with
        // casts, so the order must stay in step.
        SHOPS.add(new Object[]{spawnKeeper(w, p, yaw, name, kind), p, yaw, name, kind});
        spawnLater(w, stand(w, p.func_177958_n() + 0.5, p.func_177956_o() + 0.25, p.func_177952_p() + 0.5, "\u00A7e\u00A7lRIGHT CLICK"));
    }

    private static void keepShops(WorldServer w) {
        for (Object[] s : SHOPS) {
            EntityVillager v = (EntityVillager) s[0];
            BlockPos p = (BlockPos) s[1];
            float yaw = (Float) s[2];
            // A dead keeper, or one in another world, is respawned and replaces the entity in its
            // row.
            if (v.field_70128_L || v.field_70170_p != w) {
                s[0] = spawnKeeper(w, p, yaw, (String) s[3], (Integer) s[4]);
                continue;
            }
            double x = p.func_177958_n() + 0.5, z = p.func_177952_p() + 0.5;
            // Snaps the keeper back only after it drifts more than 0.01 from its post, so a keeper
            // still in place is left alone.
            if (Math.abs(v.field_70165_t - x) > 0.01 || Math.abs(v.field_70161_v - z) > 0.01
                    || Math.abs(v.field_70163_u - p.func_177956_o()) > 0.01
                    || v.field_70159_w != 0 || v.field_70179_y != 0) {
                v.func_70012_b(x, p.func_177956_o(), z, yaw, 0);
                v.field_70179_y = v.field_70181_x = v.field_70159_w = 0;
                v.field_70133_I = true;
            }
            v.field_70759_as = v.field_70761_aq = yaw;
            v.func_70066_B();
        }
    }

    private static EntityVillager spawnKeeper(WorldServer w, BlockPos p, float yaw, String name, int kind) {
        EntityVillager v = new EntityVillager(w, kind == 0 ? 0 : 3); // profession 0 for kind 0, else 3
        NBTTagCompound n = new NBTTagCompound();
        // The entity is round-tripped through the compound so the flags set below are laid over
        // its own saved fields instead of replacing them.
        v.func_70109_d(n);
        n.func_74774_a("NoAI", (byte) 1);
        n.func_74774_a("Silent", (byte) 1);
        n.func_74757_a("Invulnerable", true);
        n.func_74757_a("PersistenceRequired", true);
        v.func_70020_e(n);
        v.func_70012_b(p.func_177958_n() + 0.5, p.func_177956_o(), p.func_177952_p() + 0.5, yaw, 0);
        v.field_70759_as = v.field_70761_aq = yaw;
        v.func_96094_a(name);
        v.func_174805_g(true);
        tag(v);
        v.getEntityData().func_74768_a("bwshop", kind);
        spawnLater(w, v);
        return v;
    }

    private static EntityArmorStand stand(WorldServer w, double x, double y, double z, String name) {
        EntityArmorStand a = new EntityArmorStand(w);
        NBTTagCompound n = new NBTTagCompound();
        a.func_70109_d(n);
        n.func_74757_a("Invulnerable", true);
        n.func_74774_a("NoGravity", (byte) 1);
        n.func_74774_a("Invisible", (byte) 1);
        n.func_74774_a("Marker", (byte) 1);
        a.func_70020_e(n);
        a.func_70107_b(x, y, z);
        if (name != null) {
            a.func_96094_a(name);
            a.func_174805_g(true);
        }
        tag(a);
        return a;
    }

    private static void holo(WorldServer w, Gen g) {
        boolean dia = g.type == 2;
        EntityArmorStand name = stand(w, g.x, g.y + 3.3, g.z, dia ? "\u00A7b\u00A7lDiamond" : "\u00A72\u00A7lEmerald");
        g.tierStand = stand(w, g.x, g.y + 3.6, g.z, "\u00A7eTier \u00A7cI");
        g.timeStand = stand(w, g.x, g.y + 3.0, g.z, "\u00A7eSpawns in \u00A7c" + genSec(dia, 1) + " \u00A7eseconds");
        g.spin = stand(w, g.x, g.y + 0.5, g.z, null);
        g.spin.func_70062_b(4, new ItemStack(dia ? Blocks.field_150484_ah : Blocks.field_150475_bE));
        spawnLater(w, name);
        spawnLater(w, g.tierStand);
        spawnLater(w, g.timeStand);
        spawnLater(w, g.spin);
    }

    static final class Gen {
        final double x, y, z;
        final int type;
        final Team team;
        int ironT, goldT, emT, t;
        EntityArmorStand tierStand, timeStand, spin;

        Gen(double x, double y, double z, int type, Team team) {
            this.x = x;
            this.y = y;
            this.z = z;
            this.type = type;
            this.team = team;
        }

    }

    static final class State {
        final Team team;
        volatile int armor, pick, axe, prot, haste, forge;
        volatile boolean shears, sharp, heal;
        volatile int kills, finals, beds, deaths;
        final List<Integer> traps = new CopyOnWriteArrayList<>();

        State(Team team) {
            this.team = team;
        }

    }

    static ItemStack tool(boolean pick, int tier) {
        ItemStack s = SimShop.unbreakable(new ItemStack((pick ? SimShop.PICKS : SimShop.AXES)[tier]));
        // Enchant level per tier; tier must be 0 to 4 or the lookup throws.
        int[] eff = pick ? new int[]{0, 1, 2, 3, 3} : new int[]{0, 1, 1, 2, 3};
        s.func_77966_a(Enchantment.field_77349_p, eff[tier]);
        if (pick && tier == 3) s.func_77966_a(Enchantment.field_180314_l, 2);
        if (!pick && st.sharp) s.func_77966_a(Enchantment.field_180314_l, 1);
        return s;
    }

    private static ItemStack leather(Item item, Team t) {
        ItemStack s = SimShop.unbreakable(new ItemStack(item));
        ((ItemArmor) item).func_82813_b(s, t.rgb);
        return s;
    }

    static void equipArmor(EntityPlayerMP sp) {
        State s = st;
        Item[][] tiers = {
                {Items.field_151026_S, Items.field_151021_T},
                {Items.field_151022_W, Items.field_151029_X},
                {Items.field_151165_aa, Items.field_151167_ab},
                {Items.field_151173_ae, Items.field_151175_af}};
        // Armor tier 0 gives team-dyed leather; higher tiers index tiers, so armor must stay 0 to
        // 3. The other two pieces are always leather.
        ItemStack[] armor = {
                s.armor == 0 ? leather(Items.field_151021_T, s.team) : SimShop.unbreakable(new ItemStack(tiers[s.armor][1])),
                s.armor == 0 ? leather(Items.field_151026_S, s.team) : SimShop.unbreakable(new ItemStack(tiers[s.armor][0])),
                leather(Items.field_151027_R, s.team),
                leather(Items.field_151024_Q, s.team)};
        for (int i = 0; i < 4; i++) {
            if (s.prot > 0) armor[i].func_77966_a(Enchantment.field_180310_c, s.prot);
            sp.field_71071_by.field_70460_b[i] = armor[i];
        }
        sp.field_71069_bz.func_75142_b();
    }

    static void applyUpgrades(EntityPlayerMP sp) {
        State s = st;
        // Only adds the enchant where its level is 0, so repeated calls, such as from spawn, never
        // stack it.
        if (s.sharp) for (ItemStack i : sp.field_71071_by.field_70462_a)
            if (SimShop.isWeapon(i) && EnchantmentHelperShim.level(i, Enchantment.field_180314_l) == 0)
                i.func_77966_a(Enchantment.field_180314_l, 1);
        equipArmor(sp);
        // Removed first so a lower haste level can replace a higher one.
        sp.func_82170_o(Potion.field_76422_e.field_76415_H);
        if (s.haste > 0)
            sp.func_70690_d(new PotionEffect(Potion.field_76422_e.field_76415_H, 288_000, s.haste - 1, false, false));
        sp.field_71069_bz.func_75142_b();
    }

    private static final class EnchantmentHelperShim {
        static int level(ItemStack s, Enchantment e) {
            return EnchantmentHelper.func_77506_a(e.field_77352_x, s);
        }
    }

    private static void spawn(EntityPlayerMP sp) {
        State s = st;
        sp.field_71071_by.func_174888_l();
        ItemStack sword = SimShop.unbreakable(new ItemStack(Items.field_151041_m));
        if (s.sharp) sword.func_77966_a(Enchantment.field_180314_l, 1);
        sp.field_71071_by.func_70299_a(0, sword);
        if (s.pick > 0) sp.field_71071_by.func_70441_a(tool(true, s.pick));
        if (s.axe > 0) sp.field_71071_by.func_70441_a(tool(false, s.axe));
        if (s.shears) sp.field_71071_by.func_70441_a(SimShop.unbreakable(new ItemStack(Items.field_151097_aZ)));
        sp.func_70674_bp();
        applyUpgrades(sp);
        sp.func_70606_j(sp.func_110138_aP());
        sp.func_71024_bL().func_75122_a(20, 20f);
        sp.func_70066_B();
        // Spawn point sits two blocks back from the island origin, one above base height.
        BlockPos p = local(s.team, -2, y0 + 1, 0);
        tp(sp, p.func_177958_n() + 0.5, p.func_177956_o(), p.func_177952_p() + 0.5, yawToCenter(s.team));
    }

    // ---- the human: you ----

    private static void die(EntityPlayerMP sp, String cause) {
        State s = st;
        s.deaths++;
        // Tools drop one tier per death but never below 1; a missing tool (0) stays 0.
        if (s.pick > 1) s.pick--;
        if (s.axe > 1) s.axe--;
        // The open container is closed before the cursor and crafting grid are cleared, so no held
        // items fall back into the player's inventory.
        if (sp.field_71070_bA != sp.field_71069_bz) sp.func_71053_j();
        sp.field_71071_by.func_70437_b(null);
        ((ContainerPlayer) sp.field_71069_bz).field_75181_e.func_174888_l();
        sp.field_71071_by.func_174888_l();
        sp.func_70674_bp();
        sp.func_70606_j(sp.func_110138_aP());
        sp.func_70066_B();
        sp.func_71120_a(sp.field_71069_bz);
        sp.func_71113_k();
        // A death is final once the team's bed is gone.
        boolean fin = !BED_ALIVE[s.team.ordinal()];
        stats.deaths++;
        if (cause.contains("void")) stats.voidDeaths++;
        SimShop.msg(sp, s.team.color + "You " + "\u00A77" + cause + (fin ? " \u00A7b\u00A7lFINAL KILL!" : ""));
        sp.func_71033_a(WorldSettings.GameType.SPECTATOR);
        // Spectators are parked 18 blocks above the map centre.
        tp(sp, cx + 0.5, y0 + 18, cz + 0.5, sp.field_70177_z);
        if (fin) {
            title(sp, "\u00A7c\u00A7lGAME OVER!", "\u00A77You are now a spectator");
            // -1 means no respawn is pending.
            respawnAt = -1;
            playerOut = true;
            teamCheck(st.team);
            endRound(2);
        } else {
            title(sp, "\u00A7c\u00A7lYOU DIED!", "\u00A7eYou will respawn in \u00A7c5 \u00A7eseconds!");
            // 100 ticks is 5 seconds at 20 ticks per second, matching the title text.
            respawnAt = ticks + 100;
        }
    }

    private static void title(EntityPlayerMP sp, String title, String sub) {
        // Timing is sent before the texts: 5 ticks fade in, 50 stay, 10 fade out.
        sp.field_71135_a.func_147359_a(new S45PacketTitle(5, 50, 10));
        sp.field_71135_a.func_147359_a(new S45PacketTitle(S45PacketTitle.Type.SUBTITLE, new ChatComponentText(sub)));
        sp.field_71135_a.func_147359_a(new S45PacketTitle(S45PacketTitle.Type.TITLE, new ChatComponentText(title)));
    }

    private static void tp(EntityPlayerMP sp, double x, double y, double z, float yaw) {
        // These are zeroed before the move so nothing carried over from before acts after the
        // teleport.
        sp.field_70143_R = 0;
        sp.field_70179_y = sp.field_70181_x = sp.field_70159_w = 0;
        sp.field_71135_a.func_147364_a(x, y, z, yaw, 0);
    }
}
