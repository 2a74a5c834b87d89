package de.dranetor.client.module.general;
import de.dranetor.client.core.Module;
import de.dranetor.client.setting.ModeSetting;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;
import net.minecraft.block.state.IBlockState;
import net.minecraft.client.Minecraft;
import net.minecraft.entity.EntityLiving;
import net.minecraft.entity.item.EntityArmorStand;
import net.minecraft.entity.item.EntityItem;
import net.minecraft.entity.item.EntityTNTPrimed;
import net.minecraft.entity.monster.EntityIronGolem;
import net.minecraft.entity.monster.EntitySilverfish;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.entity.projectile.EntityEgg;
import net.minecraft.entity.projectile.EntitySnowball;
import net.minecraft.init.Items;
import net.minecraft.item.ItemStack;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.AxisAlignedBB;
import net.minecraft.util.BlockPos;
import net.minecraft.util.DamageSource;
import net.minecraft.world.WorldServer;
import net.minecraftforge.fml.common.eventhandler.SubscribeEvent;
import net.minecraftforge.fml.common.gameevent.TickEvent;

public final class BedwarsSim extends Module {

    static final ModeSetting SPEED = new ModeSetting("simSpeed", "Zeitablauf", new String[]{"Wie auf Hypixel", "Doppelt so schnell", "Vierfach"}, "Wie auf Hypixel");

    static volatile State st = new State(Team.RED);

    private static volatile boolean running;
    private static volatile long draftRound;
    private static int y0;

    // ---- team / event state ----
    private static final boolean[] BED_ALIVE = new boolean[8];
    private static final List<Team> ACTIVE = new ArrayList<Team>();
    static final class Gen { final double x, y, z; final int type; // 0 iron/gold, 2 diamond, otherwise emerald
        final Team team; int ironT, goldT, emT, t; EntityArmorStand tierStand, timeStand, spin;
        Gen(double x, double y, double z, int type, Team team) { this.x = x; this.y = y; this.z = z; this.type = type; this.team = team; }
    }
    private static final List<Gen> GENS = new ArrayList<Gen>();
    private static final List<EntityEgg> EGGS = new ArrayList<EntityEgg>();
    private static final List<BlockPos> PENDING_TNT = new ArrayList<BlockPos>();
    private static long ticks, gameTicks, respawnAt = -1;
    private static int diaTier = 1, emTier = 1, nextEvent = 0;
    private static boolean wasInShop;
    // ---- enemy bots ----
    static final class Slot {
        final Team team; final String name; final int role, rushRank, member;
        SimBot bot; long respawnAt = -1; boolean out;
        Slot(Team team, String name, int role, int rushRank, int member) { this.team = team; this.name = name; this.role = role; this.rushRank = rushRank; this.member = member; }
    }
    private static final List<Slot> SLOTS = new ArrayList<Slot>();
    private static final boolean[] ENEMY_TRAP = new boolean[8];

    private static long trapReadyAt; // 15s cooldown between traps
    private static final List<EntityLiving> HELPERS = new ArrayList<EntityLiving>();
    private static final List<EntitySnowball> BUGS = new ArrayList<EntitySnowball>();
    private static final List<Object[]> PENDING_TOWERS = new ArrayList<Object[]>();
    static final String[] TRAP_N = {"It's a trap!", "Counter-Offensive Trap", "Alarm Trap", "Miner Fatigue Trap"};
    private static String lastHitBy; private static long lastHitAt = -1000;
    private static long endAt = -1; // scenario end: write stats and stop once reached
    static volatile String scenario;
    static volatile SimReport.Stats stats = new SimReport.Stats();
    private static int endResult; private static volatile boolean statsDone;

    /** Purchase / pickup hooks for the report. */
    static void onPurchase(String what) { SimReport.Stats s = stats; long sec = gameTicks / 20; s.buys++;
        // Only the first purchase sets each time, in game seconds. Upgrade items named Reinforced
        // or Sharpened do not count.
        if (s.armorAt < 0 && what.contains("Armor") && !what.startsWith("Reinforced")) s.armorAt = sec;
        if (s.swordAt < 0 && what.contains("Sword") && !what.startsWith("Sharpened")) s.swordAt = sec;
        if (s.pickAt < 0 && what.contains("Pickaxe")) s.pickAt = sec; }
    @SubscribeEvent public void onPickup(net.minecraftforge.event.entity.player.EntityItemPickupEvent e) {
        // Bot pickups are always cancelled, so bots never collect items.
        if (e.entityPlayer instanceof SimBot) { e.setCanceled(true); return; }
        if (!running || !ours(e.entityPlayer)) return; ItemStack s = e.item.func_92059_d();
        // Resources are counted by stack size, not by the number of pickups.
        for (int r = 0; r < 4; r++) if (s.func_77973_b() == SimShop.RES_ITEM[r]) stats.res[r] += s.field_77994_a; }

    // ================= loop =================

    private static void botTick(WorldServer w) {
        for (Slot s : SLOTS) { if (s.out) continue;
            // respawnAt is in gameTicks, so the 5 s holds only at normal speed. At four times
            // speed the bot returns after 25 server ticks.
            if (s.bot != null && s.bot.field_70128_L) { s.bot = null; s.respawnAt = gameTicks + 100; } // died -> 5s
            if (s.bot == null && s.respawnAt >= 0 && gameTicks >= s.respawnAt) { s.respawnAt = -1; spawnBot(w, s); } }
    }

    private static void trapTick(EntityPlayerMP sp) {
        BlockPos home = islandCenter(st.team);
        // trapReadyAt uses real ticks, so the 15 s cooldown ignores the speed setting. Traps fire
        // in purchase order, and only the first matching bot in SLOTS order triggers one.
        if (!st.traps.isEmpty() && ticks >= trapReadyAt) { // the first enemy bot inside YOUR base (15s CD)
            // Distances here are squared: 81 means within 9 blocks of the island center.
            SimBot b = null; for (Slot s : SLOTS) { SimBot x = s.bot; if (x != null && !x.field_70128_L && x.team != st.team && x.func_174818_b(home) < 81) { b = x; break; } }
            if (b != null) { int trap = st.traps.remove(0); trapReadyAt = ticks + 300;
                // effects + messages
                switch (trap) {
                    case 0: b.func_70690_d(new net.minecraft.potion.PotionEffect(net.minecraft.potion.Potion.field_76440_q.field_76415_H, 8 * 20, 0));
                            b.func_70690_d(new net.minecraft.potion.PotionEffect(net.minecraft.potion.Potion.field_76421_d.field_76415_H, 8 * 20, 0)); break; // "!": blind+slowed
                    case 3: b.func_70690_d(new net.minecraft.potion.PotionEffect(net.minecraft.potion.Potion.field_76419_f.field_76415_H, 10 * 20, 0)); break; // mining fatigue
                    // Counter-Offensive buffs the player only within 25 blocks (625 squared) of
                    // home. Trap 2 has no effect branch, only its own sound.
                    case 1: if (sp.func_174818_b(home) < 625) { sp.func_70690_d(new net.minecraft.potion.PotionEffect(net.minecraft.potion.Potion.field_76424_c.field_76415_H, 15 * 20, 0));
                            sp.func_70690_d(new net.minecraft.potion.PotionEffect(net.minecraft.potion.Potion.field_76430_j.field_76415_H, 15 * 20, 1)); } break;
                }
                title(sp, "\u00a7c\u00a7lTRAP TRIGGERED!", "\u00a7fYour " + TRAP_N[trap] + " has been set off!");
                SimShop.msg(sp, "\u00a7c\u00a7lTRAP TRIGGERED! \u00a77" + TRAP_N[trap] + " \u2013 " + b.func_95999_t() + " \u00a77" + tr("ist in deiner Basis!", "is in your base!"));
                SimShop.sound(sp, trap == 2 ? "note.pling" : "mob.endermen.portal", trap == 2 ? 2f : 1f);
            }
        }
        if (!playerAlive()) return; // walking into an enemy trap (Blindness + Slowness)
        for (Team t : ACTIVE) { int i = t.ordinal(); if (!ENEMY_TRAP[i]) continue;
            // An enemy trap is one-shot: it is cleared on the first entry and stays off.
            if (sp.func_174818_b(islandCenter(t)) < 81) { ENEMY_TRAP[i] = false;
                sp.func_70690_d(new net.minecraft.potion.PotionEffect(net.minecraft.potion.Potion.field_76440_q.field_76415_H, 8 * 20, 0));
                sp.func_70690_d(new net.minecraft.potion.PotionEffect(net.minecraft.potion.Potion.field_76421_d.field_76415_H, 8 * 20, 0));
                SimShop.msg(sp, tr("\u00a7cDu bist in die Falle von " + t.color + t.name + " \u00a7cgelaufen!", "\u00a7cYou walked into " + t.color + t.name + "\u00a7c's trap!")); } }
    }

    // ================= helpers, bedbugs and pop-up towers =================
    private static void helper(EntityLiving e, long life) { // Dream Defender / Bedbug: effect bound to own team, despawn
        tag(e); e.getEntityData().func_74772_a("bwsimUntil", ticks + life);
        e.func_96094_a(st.team.color + (e instanceof EntityIronGolem ? "Dream Defender" : "Bedbug"));
        e.func_174805_g(true); HELPERS.add(e); e.field_70170_p.func_72838_d(e); }

    private static void helperTick(WorldServer w) {
        for (Iterator<EntityLiving> it = HELPERS.iterator(); it.hasNext(); ) { EntityLiving h = it.next();
            // The lifetime stored in bwsimUntil is in real ticks. A dead or expired helper is
            // removed before it can target anything.
            if (h.field_70128_L || ticks > h.getEntityData().func_74763_f("bwsimUntil")) { h.func_70106_y(); it.remove(); continue; }
            SimBot target = null; double bd = 400; // 20 blocks
            for (Slot s2 : SLOTS) { if (s2.bot != null && !s2.bot.field_70128_L && s2.bot.team != st.team && s2.bot.func_70068_e(h) < bd) { bd = s2.bot.func_70068_e(h); target = s2.bot; } }
            if (target == null) continue;
            h.func_70624_b(target);
            if (h instanceof EntitySilverfish) { h.func_70661_as().func_75497_a(target, 1.2D);
                // 3.24 is 1.8 blocks squared. Damage 2 equals one heart.
                if (bd < 3.24 && ticks % 10 == 0) target.func_70097_a(DamageSource.func_76358_a(h), 2); } // Bedbug: 1 heart every 10 ticks
        }
        for (Iterator<EntitySnowball> it = BUGS.iterator(); it.hasNext(); ) { EntitySnowball s = it.next();
            // A snowball that died below y0 - 20 spawns no bedbug. A landed one gives a silverfish
            // for 300 ticks (15 s).
            if (s.field_70128_L) { it.remove(); if (s.field_70163_u > y0 - 20) { EntitySilverfish f = new EntitySilverfish(w);
                f.func_70012_b(s.field_70165_t, s.field_70163_u, s.field_70161_v, 0, 0); helper(f, 300); } } }
        // Towers are built after both iterations, then the queue is cleared, so each entry builds
        // exactly once.
        for (Object[] t : PENDING_TOWERS) popupTower(w, (BlockPos) t[0], (net.minecraft.util.EnumFacing) t[1]); PENDING_TOWERS.clear();
    }

    private static void popupTower(WorldServer w, BlockPos c, net.minecraft.util.EnumFacing front) {
        IBlockState wool = net.minecraft.init.Blocks.field_150325_L.func_176203_a(st.team.dye.func_176765_a());
        // Each layer of the six layers fills the 8 blocks around the center column. Only air is
        // replaced, and nothing is placed above y0 + 25.
        for (int y = 0; y <= 5; y++) { for (int dx = -1; dx <= 1; dx++) for (int dz = -1; dz <= 1; dz++) {
            if (dx == 0 && dz == 0) continue; BlockPos q = c.func_177982_a(dx, y, dz);
            boolean door = y <= 1 && dx == front.func_82601_c() && dz == front.func_82599_e(); // two-block doorway on the front side
            if (!door && w.func_175623_d(q) && q.func_177956_o() <= y0 + 25) w.func_180501_a(q, wool, 3); }
          // The center column gets ladders on layers 0 to 4, facing the front, so the top layer
          // stays open.
          BlockPos l = c.func_177981_b(y); if (y < 5 && w.func_175623_d(l)) // ladder on the inside
            w.func_180501_a(l, net.minecraft.init.Blocks.field_150468_ap.func_176223_P().func_177226_a(net.minecraft.block.BlockLadder.field_176382_a, front), 3); }
        w.func_72908_a(c.func_177958_n() + 0.5, c.func_177956_o() + 1, c.func_177952_p() + 0.5, "dig.cloth", 1, 1);
    }

    @SubscribeEvent
    public void onServerTick(TickEvent.ServerTickEvent e) {
        // Only the END phase runs, so the simulation advances once per server tick.
        if (e.phase != TickEvent.Phase.END || !running) return;
        MinecraftServer srv = server(); UUID id = me(); if (srv == null || id == null) return;
        EntityPlayerMP sp = srv.func_71203_ab().func_177451_a(id);
        if (sp == null) return;
        WorldServer w = srv.func_71218_a(0);

        ticks++;
        if (draftRound != 0) { RogueDraft.serverTick(draftRound, sp, ticks, playerAlive()); }
        // Events, respawn timers and report times read gameTicks, which advances 1, 2 or 4 per
        // server tick. At "Vierfach" an event set for 300 s (6000 game ticks) fires after 1500
        // server ticks, which is 75 real seconds.
        gameTicks += SPEED.index() == 0 ? 1 : SPEED.index() == 1 ? 2 : 4; // time speed for events/generators
        // The end check runs before any other tick work. statsDone keeps finishStats to a single
        // call, and endAt is reset so the stop is queued only once.
        if (endAt >= 0 && ticks >= endAt) {
            if (!statsDone) { statsDone = true; finishStats(endResult); }
            endAt = -1;
            Minecraft.func_71410_x().func_152344_a(BedwarsSim::stop);
            return; }
        if (scenario != null && endAt < 0) scenarioTick(sp);
        events(w, sp);
        keepShops(w);
        generators(w);
        botTick(w);
        helperTick(w);
        if (ticks % 5 == 0) trapTick(sp);

        // A pending position is primed only if TNT still stands there. The list is cleared every
        // tick, so a removed block is simply dropped.
        for (BlockPos p : PENDING_TNT) { if (w.func_180495_p(p).func_177230_c() == net.minecraft.init.Blocks.field_150335_W) { // 52-tick fuse
            w.func_175698_g(p); EntityTNTPrimed tnt = new EntityTNTPrimed(w, p.func_177958_n() + 0.5, p.func_177956_o(), p.func_177952_p() + 0.5, sp);
            tnt.field_70516_a = 52; w.func_72838_d(tnt); w.func_72956_a(tnt, "game.tnt.primed", 1, 1);
        } }
        PENDING_TNT.clear();

        // thrown eggs lay wool under themselves while flying
        eggs(w);

        // after leaving the shop container, resync the player's inventory
        boolean inShop = sp.field_71070_bA instanceof SimShop.ShopContainer;
        // The inventory is resent once, on the tick the shop container closes.
        if (wasInShop && !inShop) sp.func_71120_a(sp.field_71069_bz);
        wasInShop = inShop;

        // death / respawn / void
        if (respawnAt > 0) {
            // The respawn countdown is in real ticks. A title shows on whole seconds, so left =
            // 100 shows 5.
            long left = respawnAt - ticks;
            if (left <= 0) { respawnAt = -1; sp.func_71033_a(net.minecraft.world.WorldSettings.GameType.SURVIVAL); spawn(sp); title(sp, "\u00a7a\u00a7lRESPAWNED!", ""); }
            else if (left % 20 == 0) title(sp, "\u00a7c\u00a7lYOU DIED!", "\u00a7eYou will respawn in \u00a7c" + (left / 20) + " \u00a7eseconds!");
        } else {
            EntityPlayerMP p = sp;
            if (p.field_71134_c.func_73081_b() == net.minecraft.world.WorldSettings.GameType.SURVIVAL && p.field_70163_u < y0 - 30) {
                // lastHitAt is in gameTicks. The void kill is credited to a hitter only within 200
                // game ticks, and the initial -1000 means no credit before any hit.
                die(p, gameTicks - lastHitAt < 200 && lastHitBy != null ? "were knocked into the void by " + lastHitBy + "\u00a77." : "fell into the void.");
            }
        }

        if (ticks % 20 == 0) {
            if (sp.func_71024_bL().func_75116_a() < 20) sp.func_71024_bL().func_75122_a(20, 5);
            BlockPos home = local(st.team, 0, y0, 0);
            if (st.heal && sp.func_174818_b(home) < 18 * 18)
                sp.func_70690_d(new net.minecraft.potion.PotionEffect(net.minecraft.potion.Potion.field_76428_l.field_76415_H, 60, 0, true, false));
            board(w);
        }
    }

    // ================= timed events =================

    private static final int[] EVENT_T; // seconds

    private static void events(WorldServer w, EntityPlayerMP sp) {
        // EVENT_T is in seconds and is compared against gameTicks. The 20L makes the product a
        // long. nextEvent indexes both EVENT_T and the switch, so the array order must match the
        // cases.
        if (nextEvent >= EVENT_T.length || gameTicks < EVENT_T[nextEvent] * 20L) return;
        switch (nextEvent) {
            case 0: diaTier = 2; SimShop.msg(sp, "\u00a7bDiamond Generators \u00a7ehave been upgraded to Tier \u00a7c" + SimShop.ROMAN[2]); break;
            case 1: emTier = 2; SimShop.msg(sp, "\u00a72Emerald Generators \u00a7ehave been upgraded to Tier \u00a7c" + SimShop.ROMAN[2]); break;
            case 2: diaTier = 3; SimShop.msg(sp, "\u00a7bDiamond Generators \u00a7ehave been upgraded to Tier \u00a7c" + SimShop.ROMAN[3]); break;
            case 3: emTier = 3; SimShop.msg(sp, "\u00a72Emerald Generators \u00a7ehave been upgraded to Tier \u00a7c" + SimShop.ROMAN[3]); break;
            case 4:
                for (Team t : ACTIVE) if (BED_ALIVE[t.ordinal()]) breakBed(w, t);
                title(sp, "\u00a7c\u00a7lBED DESTROYED!", "\u00a7fAll beds have been destroyed!");
                SimShop.msg(sp, "\u00a7c\u00a7lAll beds have been destroyed!");
                break;
            case 5: SimShop.msg(sp, "\u00a7c\u00a7lSUDDEN DEATH! \u00a77" + tr("(im Simulator ohne Drachen)", "(no dragons in the simulator)")); break;
            // Any index past 5 ends the round, so every EVENT_T entry after the sixth acts as a
            // game-over time.
            default:
                title(sp, "\u00a76\u00a7lGAME OVER", "\u00a77" + tr("Simulator beendet", "Simulator ended"));
                SimShop.msg(sp, "\u00a76[Simulator] \u00a7f" + tr("Die Runde ist vorbei.", "The round is over."));
                Minecraft.func_71410_x().func_152344_a(BedwarsSim::stop);
                break;
        }
        sp.field_71135_a.func_147359_a(new net.minecraft.network.play.server.S29PacketSoundEffect("note.pling", sp.field_70165_t, sp.field_70163_u, sp.field_70161_v, 1f, 1f));
        // At most one event fires per tick. If gameTicks has passed several thresholds, they fire
        // on consecutive ticks.
        nextEvent++;
    }

    /**
     * NaN means no measurement, so the fallback seconds are used. A measured value is floored at
     * 0.25 s (5 ticks), so the divisor is never zero or negative.
     */
    private static double genTicks(float measured, double fallbackSec) { return (Float.isNaN(measured) ? fallbackSec : Math.max(0.25, measured)) * 20; }

    private static void generators(WorldServer w) {
        // Forge 0 gives 1.0, forge 1 gives 1.5, forge 2 and 3 give 2.0, and higher gives 3.0. The
        // multiplier is applied only to the player's own team generators.
        double mult = st.forge == 0 ? 1.0 : st.forge == 1 ? 1.5 : st.forge <= 3 ? 2.0 : 3.0;
        // iron/gold rates: measured values when available, otherwise the fallback seconds
        SimHumans.Stats hs = SimHumans.stats(); int mode = ACTIVE.size() == 8 ? 0 : 1; // 8 teams -> mode 0, else mode 1
        // Mode 0 is the 8-team layout, and every other team count uses mode 1.
        double ironT = genTicks(hs.iron[mode], 1), goldT = genTicks(hs.gold[mode], 6);
        for (Gen g : GENS) {
            if (g.type == 0) {
                double m = g.team == st.team ? mult : 1.0;
                // Generator counters advance once per server tick and never read gameTicks, so the
                // speed setting does not change resource rates. A measured iron time of 1.2 s
                // gives 24 ticks; at forge multiplier 2.0 that becomes 12.
                if (++g.ironT >= ironT / m) { g.ironT = 0; drop(w, g, Items.field_151042_j, 48); }
                if (++g.goldT >= goldT / m) { g.goldT = 0; drop(w, g, Items.field_151043_k, 12); }
                // 1200 server ticks is one emerald attempt per minute, still subject to the cap of
                // 2.
                if (g.team == st.team && st.forge >= 3 && ++g.emT >= 1200) { g.emT = 0; drop(w, g, Items.field_151166_bC, 2); } // forge level 3+: emeralds on the island
                continue;
            }
            boolean dia = g.type == 2;
            int tier = dia ? diaTier : emTier;
            if (--g.t <= 0) {
                g.t = genSec(dia, tier) * 20;
                drop(w, g, dia ? Items.field_151045_i : Items.field_151166_bC, dia ? 4 : 2);
            }
            // 9 degrees per tick makes a full turn every 40 ticks. The bob swings ±0.12 blocks.
            if (g.spin != null) { g.spin.field_70177_z = (g.spin.field_70177_z + 9) % 360; // spin and bob the display
                g.spin.func_70080_a(g.x, g.y + 0.5 + Math.sin(ticks / 12.0) * 0.12, g.z, g.spin.field_70177_z, 0); }
            if (ticks % 10 == 0 && g.timeStand != null) {
                g.tierStand.func_96094_a("\u00a7eTier \u00a7c" + SimShop.ROMAN[tier]);
                // (g.t + 19) / 20 rounds up, so 21 ticks shows 2. The floor of 1 keeps the display
                // from reading 0.
                g.timeStand.func_96094_a("\u00a7eSpawns in \u00a7c" + Math.max(1, (g.t + 19) / 20) + " \u00a7eseconds");
            }
        }
    }

    /** Spawns an item next to the gen, capped so idle resources don't pile up. */
    private static void drop(WorldServer w, Gen g, net.minecraft.item.Item item, int cap) {
        int have = 0;
        // Only matching items within 1.5 blocks sideways are counted, weighted by stack size. A
        // gen with 48 iron nearby stops dropping iron until some is picked up.
        for (EntityItem ei : (List<EntityItem>) w.func_72872_a(EntityItem.class, new AxisAlignedBB(g.x - 1.5, g.y - 1, g.z - 1.5, g.x + 1.5, g.y + 2, g.z + 1.5)))
            if (ei.func_92059_d().func_77973_b() == item) have += ei.func_92059_d().field_77994_a;
        if (have >= cap) return;
        EntityItem ei = new EntityItem(w, g.x, g.y, g.z, new ItemStack(item));
        // Zero motion keeps the item on the generator instead of scattering.
        ei.field_70179_y = 0; ei.field_70181_x = 0; ei.field_70159_w = 0;
        w.func_72838_d(ei);
    }

    /** Thrown eggs place wool below their flight path for up to 40 ticks. */
    private static void eggs(WorldServer w) {
        IBlockState wool = net.minecraft.init.Blocks.field_150325_L.func_176203_a(st.team.dye.func_176765_a());
        for (Iterator<EntityEgg> it = EGGS.iterator(); it.hasNext(); ) { EntityEgg egg = it.next();
            // An egg is dropped when it is dead, older than 40 ticks or below y0 - 25. Wool is
            // never placed for it again.
            if (egg.field_70128_L || egg.field_70173_aa > 40 || egg.field_70163_u < y0 - 25) { it.remove(); continue; }
            if (egg.field_70173_aa < 2) continue; // skip the first ticks after the throw
            // Wool goes 2.2 blocks below the egg into three cells: the one under it and two
            // neighbours. Only air cells within the height cap that are not near a generator are
            // filled.
            BlockPos base = new BlockPos(egg.field_70165_t, egg.field_70163_u - 2.2, egg.field_70161_v);
            for (BlockPos p : new BlockPos[]{base, base.func_177974_f(), base.func_177968_d()})
                if (w.func_175623_d(p) && p.func_177956_o() <= y0 + 25 && !nearGen(p)) w.func_180501_a(p, wool, 3);
        }
    }

    private static boolean nearGen(BlockPos p) {
        // Generator zone: within 2 blocks horizontally of the gen center, and from 1.5 below to 3
        // above its y.
        for (Gen g : GENS) if (Math.abs(p.func_177958_n() + .5 - g.x) < 2 && Math.abs(p.func_177952_p() + .5 - g.z) < 2
                && p.func_177956_o() >= g.y - 1.5 && p.func_177956_o() <= g.y + 3) return true;
        return false;
    }
}
