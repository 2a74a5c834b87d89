/*
 * Drives a simulated opponent as a fake player on the server, either in a team match run by
 * BedwarsSim or, when duel is set, in a one-on-one fight run by AiDuel. Each tick the brain
 * installed by the constructor calls updateAITasks, which picks a target or goal (fight, enemy
 * bed, island exit, shop, forge, home job) and records move, look and jump requests through the
 * Mover, Looker and Jumper helpers; applyInputs then turns those requests into yaw, pitch and
 * ActionPack keys and clears them, so every request lasts one tick. Currencies, blocks and gear
 * tiers are plain integer counters that wish and buy spend and equip turns into worn and held
 * stacks. Skill values pass through lerp, which blends easy, mid and hard settings, while the
 * per-bot p* fields make bots differ from one another. Static n* counters and SPEED gather
 * statistics shared by all bots.
 */
package de.dranetor.client.module.general;

import com.mojang.authlib.GameProfile;

import de.dranetor.client.core.BwLog;
import de.dranetor.client.module.general.fake.ActionPack;
import de.dranetor.client.module.general.fake.FakePlayer;
import de.dranetor.client.module.general.fake.FakePlayers;
import de.dranetor.client.module.general.fake.Tactics;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.UUID;

import net.minecraft.block.Block;
import net.minecraft.block.state.IBlockState;
import net.minecraft.entity.Entity;
import net.minecraft.entity.EntityLivingBase;
import net.minecraft.entity.item.EntityItem;
import net.minecraft.entity.item.EntityTNTPrimed;
import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.init.Blocks;
import net.minecraft.init.Items;
import net.minecraft.item.Item;
import net.minecraft.item.ItemArmor;
import net.minecraft.item.ItemStack;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.network.play.server.S0DPacketCollectItem;
import net.minecraft.potion.Potion;
import net.minecraft.potion.PotionEffect;
import net.minecraft.scoreboard.ScorePlayerTeam;
import net.minecraft.scoreboard.Scoreboard;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.AxisAlignedBB;
import net.minecraft.util.BlockPos;
import net.minecraft.util.DamageSource;
import net.minecraft.util.EnumFacing;
import net.minecraft.util.EnumParticleTypes;
import net.minecraft.util.MathHelper;
import net.minecraft.util.Vec3;
import net.minecraft.world.WorldServer;

/**
 * Builds on FakePlayer's brain hook and actions pack; every decision below runs only on the server
 * side of the world.
 */
public final class SimBot extends FakePlayer {


    /**
     * Values for role. A RUSH bot leaves its island once rushAt has passed; a DEFEND bot stays
     * near home and is the only role that looks for enemy bridges to cut in homeJob.
     */
    static final int DEFEND = 0, RUSH = 1;

    BedwarsSim.Team team;

    int role;

    /**
     * Game tick from BedwarsSim.gameTick at which a rusher may start. lastHitByPlayer starts at
     * -1000 so it lies far in the past until a human's hit lands.
     */
    long rushAt;
    long lastHitByPlayer = -1000;

    /**
     * Team whose bed a rushing bot heads for; chosen again through BedwarsSim.pickTarget whenever
     * it is null or that team's bed is gone.
     */
    BedwarsSim.Team targetTeam;

    /**
     * Name of the last bot that hurt this one, with the game tick in lastAttackerTick; a human hit
     * clears it.
     */
    String lastAttacker;

    long lastAttackerTick = -1000;

    /**
     * -1 means the bot has not been equipped yet: the first team tick sets both to 0 and calls
     * equip. Both index four-entry tables (swords, legs and boots, melee damage), so valid values
     * are 0 to 3.
     */
    private int swordTier = -1, armorTier = -1;



    /**
     * Earliest tick of the bot's own counter (field_70173_aa) for the next swing; nextPlace plays
     * the same part for block placement.
     */
    private long nextHit;

    private long nextPlace;

    /**
     * Block currently being broken and its progress from 0 to 1; mine advances it by one over the
     * block's break time each call.
     */
    private BlockPos mining;

    private float mineProgress;

    /**
     * Counts consecutive collided ticks while walking toward a goal; 12 tries a detour and more
     * than 25 digs or towers.
     */
    private int stuck;

    /**
     * Side target used for up to 40 ticks after findDetour succeeds, replacing the straight
     * heading to the goal.
     */
    private double detourX, detourZ;

    private long detourUntil;

    /**
     * Collided ticks while heading for the island exit; once it reaches 60 the bot stops choosing
     * the exit goal until rushing ends.
     */
    private int exitStuck;

    /**
     * While this tick lies ahead, towerTick keeps jumping even where the bot would otherwise stop
     * towering.
     */
    private long climbUntil;

    /**
     * Sideways key value (about ±0.35 to ±0.7, or 0) picked for a melee strafe burst; copied into
     * fightStrafe only where the side has ground.
     */
    private float strafe;

    /**
     * Current target and the tick it was first seen; reactTicks is the delay before aiming turns
     * at full speed and before the first swing.
     */
    private EntityLivingBase seen;

    /**
     * Tick deadlines for strafe bursts, the next random jump, the bridging state (also used to
     * keep blocks in hand) and the end of eating.
     */
    private long seenAt, reactTicks, strafeUntil, nextJump, bridgeUntil, eatingUntil;

    /**
     * Tick before which another eating cycle may not begin; eatTick sets it 400 to 900 ticks ahead
     * depending on skill.
     */
    private long gappleReadyAt;

    /**
     * Tick deadlines for the chat cooldown, the next wander offset, the next aim noise sample and
     * the end of a tower attempt.
     */
    private long nextChat, wanderAt, nextAimNoise, towerUntil;

    private double wanderX, wanderZ;

    /**
     * Random offsets added to the aim point; resampled every 4 to 10 ticks in aimAt.
     */
    private float aimX, aimY, aimZ;

    /**
     * Integer.MIN_VALUE means not towering; otherwise the y of the block to place under the bot on
     * the next rise. Many movement branches check this sentinel so they do not fight the tower.
     */
    private int towerBase = Integer.MIN_VALUE;

    /**
     * What hold last put in the hand: 0 sword, 1 blocks, 2 while eating, 3 while throwing a
     * fireball.
     */
    private int heldKind;

    /**
     * Tick at which a planned clutch may begin during the current fall; 0 while on ground or in
     * water.
     */
    private long clutchAt;

    private long nextRepair;

    private long nextCutCheck;

    /**
     * Last position where the bot stood on ground or in water; clutchTick steers back toward it
     * while falling.
     */
    private double groundX, groundZ;

    private boolean clutchPlanned;

    /**
     * cutting is an enemy bridge block a defender walks to and mines; coverBed remembers which bed
     * coverLeft was rolled for, so the roll happens once per bed.
     */
    private BlockPos cutting, coverBed;

    private int coverLeft;

    /**
     * Movement clip from SimHumans replayed in close fights; clipI is the next frame and clipD the
     * distance when the clip was chosen.
     */
    private SimHumans.Clip clip;

    private int clipI;

    private double clipD;

    /**
     * drive means closeFight steers this tick; committed keeps a rusher going once it has left its
     * island; econ records that the goal came from economy.
     */
    private boolean drive, sprintJump, committed, econ;

    /**
     * End tick of a flight from a target; also spaces flights at least 200 ticks apart, hence the
     * -1000 start.
     */
    private long fleeUntil = -1000;

    /**
     * Defense blocks to ignore, mapped to the tick until which they are skipped; filled when a
     * repair target cannot be placed within 60 tries.
     */
    private final Map<BlockPos, Integer> skipDef = new HashMap<BlockPos, Integer>();

    private BlockPos tryDef;

    private int tryDefTicks;

    /**
     * Bridging state: bFloor is the block the bot bridges from, bStep the bridge direction, bBack
     * and bSide the backward and sideways keys, and driveF/driveS the closeFight keys.
     */
    private BlockPos bFloor;

    private EnumFacing bStep;

    private boolean bDrive;

    private float bBack, bSide, driveF, driveS;

    /**
     * Tick at which a glance over the shoulder ends (0 when none) and the glance heading in
     * radians.
     */
    private long lookBackAt;

    private float lookYaw;

    /**
     * Status line rebuilt every 10 ticks in updateAITasks for display.
     */
    String dbg = "";

    /**
     * Non-null puts the bot in duel mode: updateAITasks hands the tick to duelTick and damage goes
     * through the AiDuel rules.
     */
    AiDuel.Ctl duel;

    /**
     * Aim lead in blocks, set in duelTick from the player's motion times the controller's lead
     * factor; stays zero in team games.
     */
    private double leadX, leadZ;

    private long duelStrafeSwap;

    /**
     * Current duel strafe side, +1 or -1, redrawn every 18 to 43 ticks.
     */
    private int duelStrafe = 1;

    /**
     * State for spacingDemand. spacingSeenTick starts at -2 so the first call never counts as
     * continuous tracking.
     */
    private EntityLivingBase spacingTarget;

    private int spacingSeenTick = -2, closingFrames, spacingUntil, spacingCooldown;

    private double spacingX, spacingZ;



    /**
     * Event counters shared by every bot, incremented where each action happens.
     */
    static int nBridge, nTower, nGapple, nCrit, nChat;

    static int nClutch, nCut, nRepair, nCover, nWall, nScene;

    static int nRunJump, nBridgeFall, nBackBridge, nDetour;

    /**
     * Bot tick of the last bridge step; a fall into the void within 60 ticks of it counts as
     * nBridgeFall.
     */
    private int lastBridge = -1000;

    /**
     * Per-bot personality: pCps shifts clicks per second, pAim scales aim noise, pJump and pLook
     * scale jump and glance rates, pWobble and pPhase shape path wobble, pFire scales fireball
     * use.
     */
    float pCps, pAim, pJump, pLook, pAggro, pWobble, pPhase, pFire;

    boolean pArmorFirst, pFireUser;

    String imitates;

    /**
     * Replaces some random traits with values derived from v. Only when v[1] exceeds 60 is v[4]
     * turned into a per-minute rate with v[1]/60 as minutes: v[1]=600 and v[4]=200 give perMin 20,
     * so pAggro becomes 0.75+10/60 ≈ 0.92 and pCps 0. pFire is 0.6 plus v[5]/v[0] clamped to
     * 0.6–1.8, and pArmorFirst needs v[6]/v[7] under 150.
     */
    void imitate(String name, double[] v) {
        imitates = name;
        if (v[1] > 60) {
            double perMin = v[4] / (v[1] / 60.0);
            pAggro = (float)Math.max(0.7, Math.min(1.4, 0.75 + (perMin - 10) / 60.0));
            pCps = (float)Math.max(-1.5, Math.min(2.5, (perMin - 20) / 12.0));
        }
        pFireUser = v[5] > 0;
        pFire = (float)Math.max(0.6, Math.min(1.8, 0.6 + v[5] / Math.max(1.0, v[0])));
        pArmorFirst = v[7] > 0 && v[6] / v[7] < 150;
    }

    /**
     * Rolls the personality for a fresh bot; armor-first and fireball use follow the rates in
     * SimHumans.stats(), the fireball rate raised by 1.3 and capped at 0.9.
     */
    private SimBot(WorldServer w, GameProfile gp) {
        super(MinecraftServer.func_71276_C(), w, gp);
        Random r = new Random();
        pCps = (float)(r.nextGaussian() * 1.2);
        pAim = 0.8f + r.nextFloat() * 0.45f;
        pJump = 0.5f + r.nextFloat() * 1.0f;
        pLook = 0.5f + r.nextFloat() * 1.1f;
        pAggro = 0.75f + r.nextFloat() * 0.5f;
        pWobble = 0.15f + r.nextFloat() * 0.7f;
        pPhase = r.nextFloat() * 6.28f;
        pArmorFirst = r.nextFloat() < SimHumans.stats().armorFirst;
        pFireUser = r.nextFloat() < Math.min(0.9f, SimHumans.stats().fbUsers * 1.3f);
        pFire = 0.6f + r.nextFloat() * 0.8f;
        // aiStep becomes the per-tick brain hook inherited from FakePlayer.
        this.brain = this::aiStep;
    }

    /**
     * Turns a display name into a profile name: "§" pairs are removed, then every character
     * outside letters, digits and underscore. "§aAl ex!" becomes "Alex"; an empty result becomes
     * "Bot" and longer results are cut to 16 characters. A random UUID is used each time.
     */
    static SimBot create(WorldServer w, String name, double x, double y, double z, float yaw) {
        String plain = name.replaceAll("§.", "").replaceAll("[^A-Za-z0-9_]", "");
        if (plain.isEmpty()) plain = "Bot";
        if (plain.length() > 16) plain = plain.substring(0, 16);
        return FakePlayers.register(new SimBot(w, new GameProfile(UUID.randomUUID(), plain)), w, x, y, z, yaw);
    }

    /**
     * Puts the bot on the scoreboard team "bwsim" plus the team's ordinal, creating it once with
     * the team colour and first letter of the name; bots without a team are left alone.
     */
    void joinTeam() {
        if (team == null) return;
        Scoreboard sb = this.field_70170_p.func_96441_U();
        String id = "bwsim" + team.ordinal();
        ScorePlayerTeam t = sb.func_96508_e(id);
        if (t == null) {
            t = sb.func_96527_f(id);
            t.func_96666_b(team.color + team.name.charAt(0) + " " + team.color);
        }
        sb.func_151392_a(this.func_70005_c_(), id);
    }

    /**
     * Answers false for every tag and writes nothing into it.
     */
    @Override
    public boolean func_70039_c(NBTTagCompound tag) {
        return false;
    }

    protected void func_70628_a(boolean hit, int looting) {
    }

    protected String func_70621_aR() {
        return "game.player.hurt";
    }

    protected String func_70673_aS() {
        return "game.player.die";
    }

    /**
     * Damage gate in four steps. A direct hit from a human (attacker equals immediate source, so
     * not a projectile) is refused when TrainingContact.reachable fails at 3.0 blocks. Duel bots
     * then follow AiDuel rules; team bots ignore hits from the human's team or from same-team
     * bots; accepted hits are finally recorded for kill credit.
     */
    @Override
    public boolean func_70097_a(DamageSource src, float amount) {
        if (!this.field_70170_p.field_72995_K
                && src.func_76346_g() instanceof EntityPlayerMP
                && src.func_76346_g() == src.func_76364_f()
                && human(src.func_76346_g())
                && !TrainingContact.reachable((EntityPlayerMP)src.func_76346_g(), this, 3.0)) return false;

        // In a duel, hits while the controller is frozen are refused, and only landed human hits
        // are reported to AiDuel.
        if (!this.field_70170_p.field_72995_K && this.duel != null) {
            if (this.duel.frozen(this.field_70173_aa)) return false;
            boolean hit = super.func_70097_a(src, amount);
            if (hit && human(src.func_76346_g()))
                AiDuel.onPlayerHitBot(this, amount, (net.minecraft.entity.player.EntityPlayer) src.func_76346_g());
            return hit;
        }
        if (!this.field_70170_p.field_72995_K && this.team != null) {
            Entity by = src.func_76346_g();
            // BedwarsSim.st.team is the human player's team, so a human cannot hurt teammates and
            // bots never hurt each other within a team.
            if (human(by) && this.team == BedwarsSim.st.team
                || by instanceof SimBot && ((SimBot)by).team == this.team)
                return false;
        }
        boolean accepted = super.func_70097_a(src, amount);
        // Only hits that the superclass accepted are recorded: a human hit stamps lastHitByPlayer
        // and clears lastAttacker, a bot hit stores that bot's name and tick.
        if (accepted && !this.field_70170_p.field_72995_K && this.team != null) {
            Entity by = src.func_76346_g();
            if (human(by)) {
                this.lastHitByPlayer = BedwarsSim.gameTick();
                this.lastAttacker = null;
                BedwarsSim.onPlayerHit(this, amount);
            } else if (by instanceof SimBot) {
                this.lastAttacker = by.func_95999_t();
                this.lastAttackerTick = BedwarsSim.gameTick();
            }
        }
        return accepted;
    }


    /**
     * Sends status byte 3 to the world, then reports the death to AiDuel in a duel or to
     * BedwarsSim in a team game; the superclass death logic is not called.
     */
    public void func_70645_a(DamageSource cause) {
        this.field_70170_p.func_72960_a(this, (byte)3);
        if (!this.field_70170_p.field_72995_K && this.duel != null) {
            AiDuel.onBotDown();
            return;
        }
        if (!this.field_70170_p.field_72995_K) BedwarsSim.onBotDeath(this, cause);
    }

    /**
     * Order matters: updateAITasks fills the move, look and jump requests that applyInputs
     * consumes and clears in the same tick.
     */
    private void aiStep() {
        this.func_71024_bL().func_75122_a(20, 5.0F);
        this.updateAITasks();
        this.applyInputs();
    }

    protected void updateAITasks() {
        // Cleared first so applyInputs sees scene steering or bridge keys only if closeFight or
        // bridgeTick set them again this tick.
        this.drive = false;
        this.bDrive = false;
        if (this.field_70170_p.field_72995_K) return;
        if (this.duel != null) {
            this.duelTick((WorldServer)this.field_70170_p);
            return;
        }
        // Without a team or a running match the bot idles; applyInputs then still runs with no
        // requests.
        if (this.team == null || !BedwarsSim.running()) return;
        WorldServer w = (WorldServer)this.field_70170_p;
        int diff = BedwarsSim.difficulty();
        float sk = BedwarsSim.skill();
        long t = BedwarsSim.gameTick();
        // Thirty blocks under the map base the bot kills itself with 1000 damage, counting the
        // fall as a bridge fall when it bridged in the last 60 ticks.
        if (this.field_70163_u < BedwarsSim.y0() - 30) {
            if (this.field_70173_aa - this.lastBridge < 60) nBridgeFall++;
            this.func_70097_a(DamageSource.field_76380_i, 1000);
            return;
        }
        // Landing after a fireball jump: more than 6 ticks after launch and on ground, it counts
        // as a good landing when still above y0 - 4.
        if (this.jumpAt > 0 && this.field_70173_aa - this.jumpAt > 6 && this.field_70122_E) {
            nFbLand += this.field_70163_u > BedwarsSim.y0() - 4 ? 1 : 0;
            this.jumpAt = 0;
        }
        // For 30 ticks after a fireball jump the AI is skipped so nothing steers against the
        // launch.
        if (this.jumpAt > 0 && this.field_70173_aa - this.jumpAt < 30) return;
        // Clutching runs before targeting so a falling bot can place blocks even when it also has
        // a fight.
        this.clutchTick(w, sk);
        if (this.swordTier < 0) {
            this.swordTier = 0;
            this.armorTier = 0;
            this.equip();
        }
        this.pickup(w);
        BlockPos myBed = BedwarsSim.bed(this.team);
        // Once a rusher has left its island after rushAt it stays committed until it has neither
        // blocks nor fireballs.
        if (this.role == RUSH && !this.onOwnIsland() && t >= this.rushAt) this.committed = true;
        if (this.committed && this.blocks == 0 && this.fireballs == 0) this.committed = false;
        // Rushing needs rushAt passed, then either 500 more ticks or the inner defense done, and
        // then commitment, at least 12 blocks, or 1200 ticks late with any blocks. With
        // rushAt=1000 and defense unfinished, nothing happens before tick 1500.
        boolean rushing = this.role == RUSH
                && t >= this.rushAt && (t >= this.rushAt + 500 || BedwarsSim.innerDefenseDone(this.team))
                && (this.committed || this.blocks >= 12 || t >= this.rushAt + 1200 && this.blocks > 0);
        if (!rushing) this.exitStuck = 0;
        // Sight shrinks to 3 under that potion effect; otherwise 7, 10 or 14 blocks by skill. A
        // rusher searches 20 blocks regardless.
        double sight = this.func_70644_a(Potion.field_76440_q) ? 3 : lerp(BedwarsSim.skill(), 7, 10, 14);
        EntityLivingBase intruder = myBed == null ? null : BedwarsSim.nearestFoe(this, myBed, 12);
        EntityLivingBase foe = BedwarsSim.nearestFoe(this, new BlockPos(this), rushing ? 20 : sight);
        EntityLivingBase target = null;
        // A foe within 12 of the own bed wins over any other foe for defenders, and for rushers
        // still within 20 blocks (400 squared) of that bed.
        if (intruder != null && (this.role == DEFEND || this.func_174818_b(myBed) < 400))
            target = intruder;
        else if (foe != null) target = foe;

        // While cutting a bridge, only the bed intruder or a foe within 4 blocks interrupts the
        // job.
        if (this.cutting != null && target != null && target != intruder && this.func_70032_d(target) > 4) target = null;


        // A new target restarts the reaction delay: 7, 5 or 3 ticks by skill plus 0 to 2 random.
        if (target != this.seen) {
            this.seen = target;
            this.seenAt = this.field_70173_aa;
            this.reactTicks = lerpI(sk, 7, 5, 3) + this.field_70146_Z.nextInt(3);
        }
        // Eating takes 32 ticks and drops the target. It starts when health is at or below 5 to 7
        // by skill, the cooldown has passed and a gapple is left; a close foe may first be walled
        // off.
        if (this.eatingUntil > this.field_70173_aa) {
            this.eatTick(w, sk);
            target = null;
        } else if (target != null && this.func_110143_aJ() <= lerp(sk, 5, 6, 7)
                && this.field_70173_aa >= this.gappleReadyAt && this.gapples > 0) {
            this.eatingUntil = this.field_70173_aa + 32;
            this.gapples--;
            if (this.func_70032_d(target) < 5
                    && this.field_70146_Z.nextFloat() < lerp(sk, 0.2, 0.6, 0.9)) this.wallOff(w, target);
            this.hold(2);
            target = null;
        } else if (this.heldKind == 2) this.hold(0);
        // Flight starts only at 5 health or less with no gapples, 200 ticks after the last flight,
        // more than 15 blocks (225 squared) from the own bed, with 2% × (2 - pAggro) per tick;
        // pAggro 1 gives 2%.
        if (target != null && this.func_110143_aJ() <= 5 && this.gapples == 0
                && this.field_70173_aa >= this.fleeUntil + 200
                && this.field_70146_Z.nextFloat() < 0.02f * (2f - this.pAggro)
                && (myBed == null || this.func_174818_b(myBed) > 225))
            this.fleeUntil = this.field_70173_aa + 50 + this.field_70146_Z.nextInt(40);
        // Runs straight away from the target with the look pointed further away; if there is no
        // ground 2 blocks behind, the flight is cancelled instead.
        if (this.field_70173_aa < this.fleeUntil && target != null) {
            double fx = this.field_70165_t - target.field_70165_t;
            double fz = this.field_70161_v - target.field_70161_v;
            double fl = Math.max(0.1, Math.sqrt(fx*fx + fz*fz));
            if (this.groundAt(w, this.field_70165_t + fx/fl*2, this.field_70161_v + fz/fl*2)) {
                this.getMoveHelper().setMoveTo(this.field_70165_t + fx/fl*3, this.field_70163_u,
                        this.field_70161_v + fz/fl*3, 1.18);
                this.getLookHelper().setLookPosition(this.field_70165_t + fx/fl*6, this.field_70163_u + this.func_70047_e(),
                        this.field_70161_v + fz/fl*6, 30, 30);
                return;
            }
            this.fleeUntil = 0;
        }
        if (this.eatingUntil <= this.field_70173_aa) this.fireballTick(w, sk);
        boolean fight = false, bed = false, exiting = false;
        Vec3 goal;
        BlockPos targetBed = null;
        // Goal priority: target, then island exit while rushing from home, then the target bed or
        // any foe within 200, then shop or forge, else the home spot.
        if (target != null) {
            goal = new Vec3(target.field_70165_t, target.field_70163_u, target.field_70161_v);
            fight = true;
        } else if (rushing && this.onOwnIsland() && this.exitStuck < 60) {
            BlockPos ex = BedwarsSim.exitSpot(this.team, this.field_70165_t, this.field_70161_v);
            goal = new Vec3(ex.func_177958_n() + 0.5, ex.func_177956_o(), ex.func_177952_p() + 0.5);
            exiting = true;
        } else if (rushing) {
            if (this.targetTeam == null || BedwarsSim.bed(this.targetTeam) == null)
                this.targetTeam = BedwarsSim.pickTarget(this);
            targetBed = this.targetTeam == null ? null : BedwarsSim.bed(this.targetTeam);
            EntityLivingBase hunt = targetBed == null ? BedwarsSim.nearestFoe(this, new BlockPos(this), 200) : null;
            if (targetBed != null) {
                goal = new Vec3(targetBed.func_177958_n() + 0.5, targetBed.func_177956_o(), targetBed.func_177952_p() + 0.5);
                bed = true;
            } else if (hunt != null) {
                target = hunt;
                goal = new Vec3(hunt.field_70165_t, hunt.field_70163_u, hunt.field_70161_v);
                fight = true;
            } else goal = this.home();
        } else {
            Vec3 e = target == null && this.eatingUntil <= this.field_70173_aa
                    ? this.economy(sk) : null;
            this.econ = e != null;
            goal = e != null ? e : this.home();
        }
        boolean job = false, jobNear = false;
        // homeJob result 2 means it already acted this tick, so the rest is skipped; 1 means walk
        // to the cut stand or the missing defense block.
        if (target == null && !rushing && this.eatingUntil <= this.field_70173_aa && myBed != null) {
            int j = this.homeJob(w, myBed, sk, diff);
            if (j == 2) return;
            if (j == 1) {
                BlockPos q = this.cutting != null
                        ? this.cutStand(this.cutting) : BedwarsSim.missingDefense(this);
                if (q != null) {
                    goal = new Vec3(q.func_177958_n() + 0.5, q.func_177956_o(), q.func_177952_p() + 0.5);
                    job = true;
                    // jobNear marks a stand beside the cut block, which needs a tighter stop
                    // distance of 0.6.
                    jobNear = this.cutting != null && !q.equals(this.cutting);
                }
            }
        }
        // dp is 999 when there is no target so every distance check fails.
        double dp = target == null ? 999 : this.func_70032_d(target);
        double dx = goal.field_72450_a - this.field_70165_t, dz = goal.field_72449_c - this.field_70161_v;
        double hd = Math.sqrt(dx*dx + dz*dz);
        // Melee order: sword back in hand once bridging ends, aim, swing, tactics, then closeFight
        // may take over the movement keys.
        if (fight) {
            if (this.heldKind != 0 && this.field_70173_aa >= this.bridgeUntil) this.hold(0);
            this.aimAt(target, sk);
            this.fightTick(target, dp, diff);

            this.tacticsTick(w, target, sk);
            this.drive = this.closeFight(w, target, dp, sk);
            if (this.drive) nScene++;
        } else if (!bed && !exiting) this.lookAround();
        // Within 4.5 blocks of the target bed: TNT first, then covering the bot with blocks, then
        // digging toward the bed; each ends the tick when it acts.
        if (bed && hd < 4.5 && this.tntTick(w, targetBed)) return;
        if (bed && hd < 4.5) {

            if (!targetBed.equals(this.coverBed)) {
                this.coverBed = targetBed;
                // Cover chance is 5% to 85% by skill, rolled once per bed; success allows 9
                // placements.
                this.coverLeft = this.field_70146_Z.nextFloat() < lerp(sk, 0.05, 0.45, 0.85) ? 9 : 0;
            }
            if (this.coverLeft > 0 && this.field_70122_E && this.coverTick(w, targetBed, sk)) return;
            if (this.digTowardBed(w, targetBed, diff)) return;
        }
        // Distance at which walking stops; for example a fight on difficulty 2 stops at 1.6
        // blocks, a job stand at 2.6.
        double stopAt = fight ? (diff == 2 ? 1.6 : 2.2)
                : bed ? 1.2 : exiting ? 0.3 : jobNear ? 0.6 : job ? 2.6 : this.econ ? 0.5 : 1.5;
        if (this.field_70173_aa % 10 == 0)
            this.dbg = String.format(Locale.ROOT,
                    "%s ziel %.1f m%s%s boden %b stuck %d rush@%ds | E%d G%d D%d S%d Bl%d Schw%d Rue%d",
                    exiting ? "raus" : fight ? "kampf" : bed ? "bett"
                    : rushing ? "rush" : this.cutting != null ? "bruecke-weg"
                    : job ? "flicken" : "heim", hd, this.field_70123_F ? " KOLLISION" : "",
                    this.mining != null ? " gräbt" : "", this.field_70122_E, this.stuck,
                    this.role == RUSH ? this.rushAt / 20 : -1,
                    this.iron, this.gold, this.dia, this.em, this.blocks, this.swordTier, this.armorTier)
                    + String.format(Locale.ROOT, " | Tasten F%.1f S%.1f%s%s%s%s",
                    this.actions.forward, this.actions.strafe, this.actions.sprint ? " sprint" : "",
                    this.actions.sneak ? " schleicht" : "", this.bDrive ? " bruecke" : "",
                    this.drive ? " szene" : "");
        // bridging comes from the deadline so a recent placement keeps the slow pace even on ticks
        // where nothing is placed.
        boolean bridging = this.field_70173_aa < this.bridgeUntil;
        // Movement order: fireball jump over a gap, backward bridging, then walking when safeAhead
        // allows, else starting a tower when under the map base with blocks.
        if (!this.drive && hd > stopAt) {
            double nx = dx / hd, nz = dz / hd;
            // A live detour replaces the heading until the bot is within 0.4 of the detour point.
            if (this.field_70173_aa < this.detourUntil) {
                double ex = this.detourX - this.field_70165_t, ez = this.detourZ - this.field_70161_v;
                double el = Math.sqrt(ex*ex + ez*ez);
                if (el < 0.4) this.detourUntil = 0;
                else { nx = ex / el; nz = ez / el; }
            }
            if (this.fireballJump(w, goal.field_72450_a, goal.field_72449_c)) {

                bridging = false;
            } else if (this.bridgeTick(w, goal.field_72450_a, goal.field_72449_c, sk)) {
                bridging = true;
            } else if (this.safeAhead(w, nx, nz, diff)) {
                // Bridging walks at 0.45, fights, bed runs and rushes at 1.18, which applyInputs
                // treats as sprint-worthy above 1.1.
                double speed = bridging ? 0.45 : (fight || bed || rushing) ? 1.18 : 1.0;


                // Sideways wobble applies only on long walks (over 6 blocks) when the point 3
                // ahead and points 2 to either side of it all have ground; it grows with distance
                // up to 12 blocks.
                double wob = (!bridging && hd > 6
                        && this.groundAt(w, this.field_70165_t + nx*3, this.field_70161_v + nz*3)
                        && this.groundAt(w, this.field_70165_t - nz*2 + nx*3, this.field_70161_v + nx*2 + nz*3)
                        && this.groundAt(w, this.field_70165_t + nz*2 + nx*3, this.field_70161_v - nx*2 + nz*3))
                        ? Math.sin(this.field_70173_aa * 0.045 + this.pPhase) * this.pWobble * Math.min(1, hd/12) : 0;
                this.getMoveHelper().setMoveTo(this.field_70165_t + nx*3 - nz*wob, this.field_70163_u,
                        this.field_70161_v + nz*3 + nx*wob, speed);


                // Sprint jumps need firm ground 2.5 and 4.5 blocks ahead; chance per tick is
                // runJumps/20 × 2.2 × pJump from SimHumans stats.
                if (speed > 1.1 && this.field_70122_E && !this.field_70123_F
                        && this.towerBase == Integer.MIN_VALUE && hd > 6
                        && this.groundAt(w, this.field_70165_t + nx*2.5, this.field_70161_v + nz*2.5)
                        && this.groundAt(w, this.field_70165_t + nx*4.5, this.field_70161_v + nz*4.5)
                        && this.field_70146_Z.nextFloat() < SimHumans.stats().runJumps / 20f * 2.2f * this.pJump) {
                    this.sprintJump = true;
                    nRunJump++;
                    this.getJumpHelper().setJumping();
                }
            } else if (this.field_70122_E && this.towerBase == Integer.MIN_VALUE
                    && this.field_70163_u < BedwarsSim.y0() - 0.5 && this.blocks > 0) {
                // Tower floor is taken from the feet level; towerTick then places under the bot as
                // it rises, for up to 90 ticks.
                this.towerBase = MathHelper.func_76128_c(this.field_70163_u + 0.01);
                this.towerUntil = this.field_70173_aa + 90;
                this.climbUntil = this.towerUntil;
            }
            // Colliding: jump unless towering, count stuck ticks, try a detour at 12, and after 25
            // dig forward, give up near the goal, or tower.
            if (this.field_70123_F) {
                if (this.field_70122_E && this.towerBase == Integer.MIN_VALUE)
                    this.getJumpHelper().setJumping();
                this.stuck++;
                if (exiting) this.exitStuck++;
                if (this.stuck == 12 && this.towerBase == Integer.MIN_VALUE
                        && this.field_70173_aa >= this.detourUntil)
                    this.findDetour(w, dx/hd, dz/hd);
                if (this.stuck > 25 && this.towerBase == Integer.MIN_VALUE
                        && !this.digForward(w, nx, nz, diff)) {
                    // Close to a non-fight goal the stuck bot gives up; when exiting it is pushed
                    // 3 blocks outward from the island centre for 40 ticks.
                    if (!fight && !bed && hd < 1.6) {


                        if (exiting) {
                            BlockPos c = BedwarsSim.islandCenter(this.team);
                            double ox = this.field_70165_t - c.func_177958_n() - 0.5;
                            double oz = this.field_70161_v - c.func_177952_p() - 0.5;
                            double ol = Math.max(0.1, Math.sqrt(ox*ox + oz*oz));
                            this.detourX = this.field_70165_t + ox / ol * 3;
                            this.detourZ = this.field_70161_v + oz / ol * 3;
                            this.detourUntil = this.field_70173_aa + 40;
                        }
                        this.stuck = 0;
                    } else if (goal.field_72448_b > this.field_70163_u + 0.6
                            || !this.findDetour(w, dx/hd, dz/hd)) {
                        this.towerBase = MathHelper.func_76128_c(this.field_70163_u + 0.01);
                        this.towerUntil = this.field_70173_aa + 90;
                    } else this.stuck = 0;
                }
            } else if (this.towerBase == Integer.MIN_VALUE) this.stuck = 0;
        }
        this.towerTick(w);

        this.measureSpeed(rushing, fight);
        // Melee strafing when closeFight is not steering: a new burst every 8 to 8+N ticks, with a
        // 35–80% chance of a sideways speed of 0.35–0.7 by skill.
        if (!this.drive && fight && dp < 4.5 && this.field_70122_E) {
            if (this.field_70173_aa >= this.strafeUntil) {
                this.strafeUntil = this.field_70173_aa + 8
                        + this.field_70146_Z.nextInt(lerpI(sk, 30, 22, 14));
                this.strafe = this.field_70146_Z.nextFloat() < lerp(sk, 0.35, 0.55, 0.8)
                        ? (this.field_70146_Z.nextBoolean() ? 1 : -1)
                        * (float)lerp(sk, 0.35, 0.5, 0.7) : 0;
            }
            float yaw = this.field_70177_z * (float)Math.PI / 180;
            double sx = Math.cos(yaw) * this.strafe, sz = Math.sin(yaw) * this.strafe;
            // Strafe is applied only when something solid lies below the spot 2 blocks to that
            // side.
            if (this.strafe != 0 && !w.func_175623_d(new BlockPos(
                    this.field_70165_t + sx*2, this.field_70163_u - 0.5, this.field_70161_v + sz*2)))
                this.fightStrafe = this.strafe;
            if (dp > 2.2 && dp < 3.8
                    && this.field_70173_aa >= this.nextJump
                    && this.field_70146_Z.nextFloat() < lerp(sk, 0.01, 0.04, 0.09)) {
                this.getJumpHelper().setJumping();
                this.nextJump = this.field_70173_aa + 25;
            }
        }
        // After bridging ends the bot stops sneaking and, unless towering, puts the sword back in
        // hand.
        if (!bridging && this.func_70093_af()) this.func_70095_a(false);
        if (!bridging && this.heldKind == 1 && this.towerBase == Integer.MIN_VALUE) this.hold(0);
        // A mining target with no progress is dropped (and its crack overlay cleared) outside bed
        // runs.
        if (!bed && this.mining != null && !this.isMining())
            this.stopMining(w);
    }

    private final Tactics tactics = new Tactics(this);

    /**
     * Skill is capped at 2. The three tactic values run 15 to 80 by skill, and reach 2.7 to 3.0.
     * Block placement is offered to Tactics only with blocks left, not while eating and not while
     * towering; otherwise it gets null.
     */
    private void tacticsTick(WorldServer w, EntityLivingBase t, float sk) {
        float s = Math.min(2f, sk);
        tactics.jumpReset = (int)lerp(s, 15, 40, 70);
        tactics.crit = (int)lerp(s, 15, 35, 55);
        tactics.blocks = (int)lerp(s, 15, 45, 80);
        tactics.tick(t, lerp(s, 2.7, 2.9, 3.0),
                blocks > 0 && eatingUntil <= field_70173_aa && towerBase == Integer.MIN_VALUE
                        ? q -> place(w, q) : null);
    }

    /**
     * Horizontal distance from the island centre block's middle compared with
     * BedwarsSim.islandRadius(); height is ignored.
     */
    private boolean onOwnIsland() {
        BlockPos c = BedwarsSim.islandCenter(this.team);
        double dx = this.field_70165_t - c.func_177958_n() - 0.5;
        double dz = this.field_70161_v - c.func_177952_p() - 0.5;
        double r = BedwarsSim.islandRadius();
        return dx*dx + dz*dz < r*r;
    }

    /**
     * Detects an opponent rushing in: closing is how far the opponent moved toward the bot since
     * the last tick. After max(3, reactTicks) consecutive ticks of 0.12–0.8 at distance 1.8–4,
     * spacing is demanded for 6 ticks with a 30 tick cooldown. Losing sight resets everything.
     */
    private boolean spacingDemand(EntityLivingBase opponent, double distance) {
        if (!this.func_70685_l(opponent)) {
            spacingTarget = null;
            closingFrames = 0;
            spacingUntil = 0;
            return false;
        }
        // Repeat calls within one tick for the same opponent reuse the result instead of counting
        // a frame twice.
        if (spacingSeenTick == this.field_70173_aa && spacingTarget == opponent)
            return this.field_70173_aa < spacingUntil;
        double dx = opponent.field_70165_t - this.field_70165_t;
        double dz = opponent.field_70161_v - this.field_70161_v;
        // Negative projection of the opponent's movement onto the bot-to-opponent direction: at
        // dx=3, dz=0 and 0.3 movement toward the bot, closing is 0.3.
        double closing = distance > 0.01
                ? -((opponent.field_70165_t - spacingX) * dx + (opponent.field_70161_v - spacingZ) * dz) / distance
                : 0;
        boolean continuous = spacingTarget == opponent && spacingSeenTick == this.field_70173_aa - 1;
        closingFrames = continuous && closing > 0.12 && closing < 0.8
                ? closingFrames + 1 : 0;
        spacingTarget = opponent;
        spacingSeenTick = this.field_70173_aa;
        spacingX = opponent.field_70165_t;
        spacingZ = opponent.field_70161_v;
        if (closingFrames >= Math.max(3, reactTicks) && distance > 1.8 && distance < 4
                && this.field_70173_aa >= spacingCooldown) {
            spacingUntil = this.field_70173_aa + 6;
            spacingCooldown = this.field_70173_aa + 30;
            closingFrames = 0;
        }
        return this.field_70173_aa < spacingUntil;
    }

    /**
     * Damage counts only when the reach check passes and the target accepts a damage source
     * attributed to this bot.
     */
    private boolean hitVisible(EntityLivingBase opponent, float damage, double reach) {
        return TrainingContact.reachable(this, opponent, reach)
                && opponent.func_70097_a(DamageSource.func_76358_a(this), damage);
    }

    /**
     * Replays a recorded human clip as direct movement keys. It gives up beyond 6 blocks, at more
     * than 2.5 height difference, or while towering, bridging, in water or mining. Clip frames
     * advance every second tick and a new clip is picked when it ends or the distance drifts 2.5
     * from when it was picked.
     */
    private boolean closeFight(WorldServer w, EntityLivingBase p, double dp, float sk) {
        if (dp > 6 || Math.abs(p.field_70163_u - this.field_70163_u) > 2.5
                || this.towerBase != Integer.MIN_VALUE
                || this.field_70173_aa < this.bridgeUntil || this.func_70090_H()
                || this.mining != null) { this.clip = null; return false; }
        if (this.clip == null || this.clipI >= this.clip.fwd.length || Math.abs(dp - this.clipD) > 2.5) {
            this.clip = SimHumans.pick(this.field_70146_Z, dp);
            this.clipI = 0; this.clipD = dp;
            if (this.clip == null) return false;
        }
        int k = this.clipI;
        if (this.field_70173_aa % 2 == 0) this.clipI++;

        // Clip values are scaled down at low skill: forward to 85–100%, sideways to 55–100%.
        double f = this.clip.fwd[k] * lerp(sk, 0.85, 0.95, 1.0);
        double s = this.clip.side[k] * lerp(sk, 0.55, 0.8, 1.0);
        // Out of reach: force a forward push.
        if (dp > lerp(sk, 2.7, 2.9, 3.0) + 1.3 && f < 3) f = 4.5;
        // Above skill 0.6 a spacing demand overrides the clip with a backward value of at least
        // -2.5.
        if (sk >= 0.6f && this.spacingDemand(p, dp)) f = Math.min(f, -2.5);
        // The clip frame is relative to the opponent: forward along the unit vector to them, side
        // perpendicular, probed 0.4 of the value ahead.
        double ux = p.field_70165_t - this.field_70165_t, uz = p.field_70161_v - this.field_70161_v;
        double ul = Math.max(0.01, Math.sqrt(ux*ux + uz*uz));
        ux /= ul; uz /= ul;
        // Edge-guard: mirror or drop the sidestep if the destination has no ground.
        if (!this.groundAt(w, this.field_70165_t + (f*ux - s*uz) * 0.4,
                this.field_70161_v + (f*uz + s*ux) * 0.4)) {
            // If the mirrored side also lacks ground, only forward motion is kept, and only when
            // there is ground 1.2 blocks toward the opponent.
            s = -s;
            if (!this.groundAt(w, this.field_70165_t + (f*ux - s*uz) * 0.4,
                    this.field_70161_v + (f*uz + s*ux) * 0.4)) {
                s = 0; f = this.groundAt(w, this.field_70165_t + ux * 1.2, this.field_70161_v + uz * 1.2)
                        ? Math.max(0, f) : 0;
            }
        }
        // Key values are clip units divided by 5.6: f=4.5 gives about 0.80, just above the 0.8
        // sprint threshold in applyInputs.
        this.driveF = (float)Math.max(-1, Math.min(1, f / 5.6));
        this.driveS = (float)Math.max(-1, Math.min(1, -s / 5.6));
        // Prefer the clip's own jump flag; fall back to stochastic burst only if clip says no jump.
        if (this.clip.jump[k] && this.field_70122_E) this.getJumpHelper().setJumping();
        else if (this.field_70122_E && dp > 2.2 && dp < 3.8
                && this.field_70173_aa >= this.nextJump
                && this.field_70146_Z.nextFloat() < lerp(sk, 0.01, 0.04, 0.09)) {
            this.getJumpHelper().setJumping();
            this.nextJump = this.field_70173_aa + 25;
        }
        return true;
    }

    /**
     * True when q and the five blocks below it are all open.
     */
    private boolean voidAt(WorldServer w, BlockPos q) {
        for (int k = 0; k <= 5; k++) if (!w.func_175623_d(q.func_177979_c(k))) return false;
        return true;
    }

    /**
     * Backward bridging. bFloor is the block under the bot; just past its edge the old floor is
     * kept while the bot stays at its height and within 0.9 of its centre. The step follows the
     * goal's larger axis. It refuses open gaps with ground below (plain walking), heights outside
     * y0-1 to y0+25, and solid blocks that lead on to land.
     */
    private boolean bridgeTick(WorldServer w, double gx, double gz, float sk) {
        if (this.towerBase != Integer.MIN_VALUE || this.func_70090_H() || this.mining != null)
            { this.bFloor = null; return false; }
        int fx = MathHelper.func_76128_c(this.field_70165_t);
        int fz = MathHelper.func_76128_c(this.field_70161_v);
        int fy = MathHelper.func_76128_c(this.field_70163_u - 0.01);
        BlockPos under = new BlockPos(fx, fy, fz);
        if (!w.func_175623_d(under) && this.field_70122_E) this.bFloor = under;
        else if (this.bFloor == null || this.bFloor.func_177956_o() != fy
                || Math.abs(this.field_70165_t - this.bFloor.func_177958_n() - 0.5) > 0.9
                || Math.abs(this.field_70161_v - this.bFloor.func_177952_p() - 0.5) > 0.9
                || (!this.field_70122_E && this.field_70163_u < this.bFloor.func_177956_o() + 0.9)) {
            this.bFloor = null; return false;
        }
        double dxr = gx - this.bFloor.func_177958_n() - 0.5;
        double dzr = gz - this.bFloor.func_177952_p() - 0.5;
        // Within 1.2 blocks of the goal on both axes there is nothing to bridge.
        if (Math.abs(dxr) < 1.2 && Math.abs(dzr) < 1.2) return false;
        EnumFacing step = Math.abs(dxr) >= Math.abs(dzr)
                ? (dxr > 0 ? EnumFacing.EAST : EnumFacing.WEST)
                : (dzr > 0 ? EnumFacing.SOUTH : EnumFacing.NORTH);
        BlockPos next = this.bFloor.func_177972_a(step);
        boolean open = w.func_175623_d(next);
        if (this.bStep == null || (!this.bDrive && this.bStep != step)) this.bStep = step;
        // An open spot with ground within 5 below is left to walking; only a real void is bridged.
        if (open && !this.voidAt(w, next) || next.func_177956_o() < BedwarsSim.y0() - 1
                || next.func_177956_o() > BedwarsSim.y0() + 25) return false;

        // A solid next block with land beyond and headroom is where the bridge meets land, so
        // normal walking resumes.
        if (!open && !this.voidAt(w, next.func_177972_a(step)) && w.func_175623_d(next.func_177984_a()))
            return false;
        if (!open && !w.func_175623_d(next.func_177984_a())) return false;
        this.bStep = step;
        this.bDrive = true;
        this.lastBridge = this.field_70173_aa;

        // along is the offset from the floor's centre in the step direction, side the
        // perpendicular offset; both in blocks.
        double sx = step.func_82601_c(), sz = step.func_82599_e();
        double along = (this.field_70165_t - this.bFloor.func_177958_n() - 0.5) * sx
                + (this.field_70161_v - this.bFloor.func_177952_p() - 0.5) * sz;
        double side = (this.field_70165_t - this.bFloor.func_177958_n() - 0.5) * -sz
                + (this.field_70161_v - this.bFloor.func_177952_p() - 0.5) * sx;
        // Target placements per second: 1.3 to 3.4 by skill, times 0.9 + 0.1 × pAim.
        float bps = (float)lerp(sk, 1.3, 2.4, 3.4) * (0.9f + pAim * 0.1f);
        this.bSide = (float)Math.max(-0.4, Math.min(0.4, -side * 1.2));
        if (open) {

            // Backs toward the edge until 0.72 past centre; placement needs at least 0.2 so the
            // block is placed from near the edge.
            this.bBack = along < 0.72 ? 1f : 0f;
            if (along > 0.2 && this.field_70173_aa >= this.nextPlace
                    && this.field_70122_E && this.place(w, next)) {
                nBridge++;
                nBackBridge++;
                // Delay is round(20/bps), at least 2, minus 1, plus 0 or 1, with a 3% pause of 10
                // to 23 ticks; at bps 2.4 that is 7 or 8 ticks.
                this.nextPlace = this.field_70173_aa + Math.max(2, Math.round(20f / bps)) - 1
                        + this.field_70146_Z.nextInt(2)
                        + (this.field_70146_Z.nextFloat() < 0.03f
                                ? 10 + this.field_70146_Z.nextInt(14) : 0);
            }
        } else this.bBack = 1f;
        // Low skill sneaks all the time; others sneak once past 0.25 (or 0.4 at skill 1.5 and up).
        // Sneaking cuts backing speed to 30%.
        this.func_70095_a(sk < 0.5f || along > (sk < 1.5f ? 0.25 : 0.4));
        if (this.func_70093_af()) this.bBack *= 0.3f;
        this.hold(1);
        this.bridgeUntil = this.field_70173_aa + 6;
        // Looks slightly behind and down at the edge; applyInputs forces the body to face away
        // from the step.
        this.getLookHelper().setLookPosition(this.field_70165_t - sx * 0.3,
                this.field_70163_u + this.func_70047_e() - 1.65
                        + this.field_70146_Z.nextGaussian() * 0.03,
                this.field_70161_v - sz * 0.3, 40, 90);
        return true;
    }

    /**
     * Rows follow SPEED_N (home, rush, bridging, fight); columns are the sum of samples, their
     * count and the maximum, in blocks per second.
     */
    static final double[][] SPEED = new double[4][3];
    static final String[] SPEED_N = {"zuhause", "rush", "bridgen", "kampf"};
    private double spX = Double.NaN, spZ;

    /**
     * Samples every 10 ticks: the horizontal distance since the last sample times 2 gives blocks
     * per second at 20 ticks per second. Only on-ground samples between 0.3 and 20 count, and the
     * first sample only stores the position.
     */
    private void measureSpeed(boolean rushing, boolean fight) {
        if (this.field_70173_aa % 10 != 0) return;
        if (!Double.isNaN(this.spX) && this.field_70122_E) {
            double v = Math.hypot(this.field_70165_t - this.spX, this.field_70161_v - this.spZ) * 2;
            if (v > 0.3 && v < 20) {
                int k = this.bDrive ? 2 : fight ? 3 : rushing ? 1 : 0;
                SPEED[k][0] += v; SPEED[k][1]++; SPEED[k][2] = Math.max(SPEED[k][2], v);
            }
        }
        this.spX = this.field_70165_t; this.spZ = this.field_70161_v;
    }

    /**
     * One line with average and maximum per mode; a mode with no samples shows 0 as average.
     */
    static String speedReport() {
        StringBuilder sb = new StringBuilder("Tempo (Bloecke/s, Schnitt/max):");
        for (int k = 0; k < 4; k++)
            sb.append(String.format(Locale.ROOT, " %s %.1f/%.1f", SPEED_N[k],
                    SPEED[k][1] > 0 ? SPEED[k][0] / SPEED[k][1] : 0, SPEED[k][2]));
        return sb.toString();
    }



    /**
     * True while the skip deadline set in homeJob lies ahead of the bot's tick.
     */
    boolean skipsDefense(BlockPos q) {
        Integer until = this.skipDef.get(q);
        return until != null && this.field_70173_aa < until;
    }

    /**
     * null unless bridging; otherwise step direction, pitch, and the wrapped difference between
     * body rotation and the step's horizontal angle.
     */
    String bridgeInfo() {
        return this.bDrive
                ? String.format(Locale.ROOT, "bridgt %s, Blick %.0f° nach unten, Koerper %.0f°, schleicht %b",
                this.bStep, this.field_70125_A,
                MathHelper.func_76142_g(this.field_70759_as - this.bStep.func_176736_b() * 90), this.func_70093_af()) : null;
    }



    /**
     * Runs after each movement step while bridging and only when the block past bFloor in bStep is
     * not open. A bot more than 0.78 past the floor centre along the step is moved back to 0.78
     * and its velocity on that axis zeroed: at 0.9 it moves back 0.12.
     */
    private void edgeClamp() {
        if (this.bFloor == null || this.bStep == null
                || this.field_70170_p.func_175623_d(this.bFloor.func_177972_a(this.bStep))) return;
        double sx = this.bStep.func_82601_c(), sz = this.bStep.func_82599_e();
        double along = (this.field_70165_t - this.bFloor.func_177958_n() - 0.5) * sx
                + (this.field_70161_v - this.bFloor.func_177952_p() - 0.5) * sz;
        if (along > 0.78) {
            double back = along - 0.78;
            this.func_70107_b(this.field_70165_t - sx * back, this.field_70163_u, this.field_70161_v - sz * back);
            if (sx != 0) this.field_70159_w = 0; else this.field_70179_y = 0;
        }
    }

    /**
     * Tries sideways offsets of 1 to 4 blocks, alternating sides with a random side first. An
     * offset works when it and one step forward are walkable and the straight line to it is clear;
     * the detour then lasts 40 ticks.
     */
    private boolean findDetour(WorldServer w, double nx, double nz) {
        int first = this.field_70146_Z.nextBoolean() ? 1 : -1;
        for (int off = 1; off <= 4; off++)
            for (int sgn : new int[]{first, -first}) {
                double px = this.field_70165_t - nz * off * sgn;
                double pz = this.field_70161_v + nx * off * sgn;
                if (this.walkable(w, px, pz)
                        && this.walkable(w, px + nx, pz + nz)
                        && this.pathFree(w, px, pz)) {
                    this.detourX = px + nx; this.detourZ = pz + nz;
                    this.detourUntil = this.field_70173_aa + 40;
                    nDetour++;
                    return true;
                }
            }
        return false;
    }

    /**
     * Feet block no taller than half a block, two clear blocks above, and ground within 5 below.
     */
    private boolean walkable(WorldServer w, double x, double z) {
        BlockPos feet = new BlockPos(MathHelper.func_76128_c(x),
                MathHelper.func_76128_c(this.field_70163_u + 0.01), MathHelper.func_76128_c(z));
        return height(w, feet) <= 0.5 && height(w, feet.func_177984_a()) <= 0
                && height(w, feet.func_177981_b(2)) <= 0 && this.groundAt(w, x, z);
    }


    /**
     * Checks points every 0.5 blocks along the straight line; the endpoints themselves are not
     * checked here.
     */
    private boolean pathFree(WorldServer w, double x, double z) {
        double ex = x - this.field_70165_t, ez = z - this.field_70161_v;
        double len = Math.sqrt(ex*ex + ez*ez);
        for (double s = 0.5; s < len; s += 0.5)
            if (!this.walkable(w, this.field_70165_t + ex/len * s, this.field_70161_v + ez/len * s)) return false;
        return true;
    }

    /**
     * Height of the block's collision box top above the block's base; 0 when it has no box.
     */
    private static double height(WorldServer w, BlockPos p) {
        IBlockState st = w.func_180495_p(p);
        AxisAlignedBB box = st.func_177230_c().func_180640_a(w, p, st);
        return box == null ? 0 : box.field_72337_e - p.func_177956_o();
    }


    /**
     * Looks 1 to 5 blocks below the bot's feet level at the given column; true at the first block
     * that is not open.
     */
    private boolean groundAt(WorldServer w, double x, double z) {
        int bx = MathHelper.func_76128_c(x), bz = MathHelper.func_76128_c(z);
        int y = MathHelper.func_76128_c(this.field_70163_u + 0.01);
        for (int k = 1; k <= 5; k++)
            if (!w.func_175623_d(new BlockPos(bx, y - k, bz))) return true;
        return false;
    }

    /**
     * Idle glances: per tick chance lookArounds/1200 × pLook, then a turn of 70 to 169 degrees to
     * a random side, held for 10 to 34 ticks. With lookArounds 12 and pLook 1 that is 1% per tick.
     */
    private void lookAround() {
        if (this.lookBackAt > 0) {
            if (this.field_70173_aa < this.lookBackAt) {
                this.getLookHelper().setLookPosition(this.field_70165_t - Math.sin(this.lookYaw) * 8,
                        this.field_70163_u + this.func_70047_e() - 0.6,
                        this.field_70161_v + Math.cos(this.lookYaw) * 8, 24, 20);
                return;
            }
            this.lookBackAt = 0;
        }
        if (this.field_70146_Z.nextFloat() < SimHumans.stats().lookArounds / 1200f * this.pLook) {
            float turn = (70 + this.field_70146_Z.nextInt(100))
                    * (this.field_70146_Z.nextBoolean() ? 1 : -1);
            this.lookYaw = (this.field_70759_as + turn) * (float)Math.PI / 180f;
            this.lookBackAt = this.field_70173_aa + 10 + this.field_70146_Z.nextInt(25);
        }
    }

    /**
     * Edge clamping follows the superclass move so it corrects the position the move produced.
     */
    @Override
    public void func_70612_e(float strafe, float forward) {
        super.func_70612_e(strafe, forward);
        if (this.bDrive && !this.field_70170_p.field_72995_K) this.edgeClamp();
    }

    /**
     * Records the request for applyInputs; nothing moves until that runs, and it is cleared
     * afterwards.
     */
    final class Mover {
        void setMoveTo(double x, double y, double z, double speed) {
            SimBot.this.moveX = x;
            SimBot.this.moveZ = z;
            SimBot.this.moveSpeed = speed;
            SimBot.this.moveSet = true;
        }
    }

    final class Looker {
        void setLookPosition(double x, double y, double z, float yawSpeed, float pitchSpeed) {
            SimBot.this.lookX = x;
            SimBot.this.lookY = y;
            SimBot.this.lookZ = z;
            SimBot.this.lookYawSpeed = yawSpeed;
            SimBot.this.lookPitchSpeed = pitchSpeed;
            SimBot.this.lookSet = true;
        }
    }

    final class Jumper {
        void setJumping() {
            SimBot.this.jumpSet = true;
        }
    }

    private final Mover mover = new Mover();
    private final Looker looker = new Looker();
    private final Jumper jumper = new Jumper();

    /**
     * One-tick request slots filled by the helpers and consumed by applyInputs.
     */
    private double moveX, moveZ, moveSpeed;
    private double lookX, lookY, lookZ;
    private float lookYawSpeed, lookPitchSpeed;
    private float fightStrafe;
    private boolean moveSet, lookSet, jumpSet;

    /**
     * Currency and item counts; pickup and gift add, buy spends, and placing or throwing
     * decrements.
     */
    int iron, gold, dia, em, blocks, gapples, fireballs, tnt;

    static int nFireball, nFbJump, nTnt, nFbLand;
    private long jumpAt;

    static boolean debugGap;
    private long nextFbJump, nextTnt, nextFireball, fireHandBack;
    private long nextBuy;
    private long nextPickup;

    static int nBuy, nPickup;

    /**
     * Codes for wish arrays {code, cost, currency, defense ordinal}; currency 0 is iron, 1 gold, 2
     * emeralds.
     */
    private static final int W_WOOL = 0, W_STONE_SWORD = 1, W_CHAIN = 2, W_IRON_SWORD = 3,
            W_IRON_ARMOR = 4, W_GAPPLE = 5, W_DIA_SWORD = 6, W_DIA_ARMOR = 7, W_DEF = 8,
            W_FIREBALL = 9, W_TNT = 10;

    Mover getMoveHelper() { return mover; }

    Looker getLookHelper() { return looker; }

    Jumper getJumpHelper() { return jumper; }

    /**
     * Mirrors the sneak state into the action pack so the key and the entity agree.
     */
    @Override
    public void func_70095_a(boolean sneaking) {
        this.actions.sneak = sneaking;
        super.func_70095_a(sneaking);
    }

    /**
     * Turns by at most max degrees using the wrapped difference: from 170 toward -170 the
     * difference is 20, so with max 30 the result is 190.
     */
    private static float turn(float from, float to, float max) {
        return from + MathHelper.func_76131_a(MathHelper.func_76142_g(to - from), -max, max);
    }

    /**
     * Converts the tick's requests into controls. A look request sets yaw and pitch at its speeds;
     * otherwise a move request turns the body 30 degrees per tick toward it and levels the pitch
     * by 10 per tick. Bridging forces yaw to face away from the step. Keys come from the bridge,
     * then closeFight, then the move target.
     */
    private void applyInputs() {
        ActionPack a = this.actions;
        float yaw = this.field_70177_z;
        float pitch = this.field_70125_A;
        if (this.lookSet) {
            double dx = this.lookX - this.field_70165_t;
            double dy = this.lookY - (this.field_70163_u + this.func_70047_e());
            double dz = this.lookZ - this.field_70161_v;
            yaw = turn(yaw, (float)(Math.toDegrees(Math.atan2(dz, dx)) - 90), this.lookYawSpeed);
            pitch += MathHelper.func_76131_a(
                    (float)-Math.toDegrees(Math.atan2(dy, Math.sqrt(dx * dx + dz * dz))) - pitch,
                    -this.lookPitchSpeed, this.lookPitchSpeed);
        } else if (this.moveSet
                && (this.moveX - this.field_70165_t) * (this.moveX - this.field_70165_t)
                + (this.moveZ - this.field_70161_v) * (this.moveZ - this.field_70161_v) > 0.01) {
            yaw = turn(yaw, (float)(Math.toDegrees(Math.atan2(
                    this.moveZ - this.field_70161_v, this.moveX - this.field_70165_t)) - 90), 30);
            pitch += MathHelper.func_76131_a(-pitch, -10, 10);
        }
        if (this.bDrive) yaw = this.bStep.func_176736_b() * 90f + 180f;
        a.look(yaw, pitch);
        if (this.bDrive) {
            a.forward = -bBack;
            a.strafe = this.bSide;
            a.sprint = false;
        } else if (this.drive) {
            a.forward = this.driveF;
            a.strafe = this.driveS;
            a.sprint = this.driveF > 0.8f;
        } else if (this.moveSet) {
            double dx = this.moveX - this.field_70165_t, dz = this.moveZ - this.field_70161_v;
            // Within 0.05 blocks of the move target only the fight strafe remains.
            if (dx * dx + dz * dz < 0.0025) {
                a.forward = 0;
                a.strafe = this.fightStrafe;
                a.sprint = false;
            } else {
                // Angle of the target relative to yaw: forward is its cosine, strafe its negated
                // sine; speeds under 0.6 scale the keys to 0.7, and sprint needs speed over 1.1
                // and forward over 0.8.
                double rel = Math.toRadians(MathHelper.func_76138_g(
                        Math.toDegrees(Math.atan2(dz, dx)) - 90 - yaw));
                float f = (float)Math.cos(rel), st = (float)-Math.sin(rel);
                float mag = this.moveSpeed < 0.6 ? 0.7f : 1f;
                a.forward = f * mag;

                a.strafe = MathHelper.func_76131_a(st * mag + this.fightStrafe, -1f, 1f);
                a.sprint = this.moveSpeed > 1.1 && f > 0.8f;
            }
        } else {
            a.forward = 0;
            a.strafe = this.fightStrafe;
            a.sprint = false;
        }
        if (this.jumpSet) a.once(ActionPack.Type.JUMP);
        // All requests are cleared so a helper call counts for one tick only.
        this.sprintJump = false;
        this.jumpSet = false;
        this.lookSet = false;
        this.moveSet = false;
        this.fightStrafe = 0;
    }

    /**
     * Any player entity that is not one of these bots.
     */
    static boolean human(Entity e) {
        return e instanceof EntityPlayer && !(e instanceof SimBot);
    }


    /**
     * Every 2 ticks collects items within its box grown by 1, 0.5, 1. Only iron, gold, diamonds
     * and emeralds are taken, other items stay. Iron and gold go through BedwarsSim.forgeSplit;
     * each taken item is sent as a pickup packet, plays a sound and is removed.
     */
    private void pickup(WorldServer w) {
        if (this.field_70173_aa < this.nextPickup) return;
        this.nextPickup = this.field_70173_aa + 2;
        for (EntityItem it : w.func_72872_a(EntityItem.class,
                this.func_174813_aQ().func_72314_b(1.0, 0.5, 1.0))) {
            if (it.field_70128_L || it.func_174874_s()) continue;
            ItemStack s = it.func_92059_d();
            Item i = s.func_77973_b();
            int n = s.field_77994_a;
            if (i == Items.field_151042_j) this.iron += n;
            else if (i == Items.field_151043_k) this.gold += n;
            else if (i == Items.field_151045_i) this.dia += n;
            else if (i == Items.field_151166_bC) this.em += n;
            else continue;
            nPickup += n;

            // Forge split for bot pickups of iron and gold
            if (i == Items.field_151042_j || i == Items.field_151043_k)
                BedwarsSim.forgeSplit(this, this.team, i, n, it.field_70165_t, it.field_70161_v);
            w.func_73039_n().func_151247_a(it,
                    new S0DPacketCollectItem(it.func_145782_y(), this.func_145782_y()));
            w.func_72956_a(this, "random.pop", 0.2f,
                    ((this.field_70146_Z.nextFloat() - this.field_70146_Z.nextFloat()) * 0.7f + 1f) * 2f);
            it.func_70106_y();
        }
    }

    /**
     * Only iron and gold are credited; any other item is ignored.
     */
    void gift(Item i, int n) {
        if (i == Items.field_151042_j) iron += n;
        else if (i == Items.field_151043_k) gold += n;
    }

    /**
     * Currency 0 reads iron, 1 gold, anything else emeralds.
     */
    private int coins(int currency) {
        return currency == 0 ? iron : currency == 1 ? gold : em;
    }

    /**
     * Next purchase as {code, cost, currency} or null. Order: blocks below 8, missing defense,
     * early armor for armor-first defenders, stone sword, rusher blocks, armor and iron gear, a
     * gapple at skill 0.5 or more, block stock, fireballs and TNT for fireball users, then diamond
     * gear. A defender with 10 blocks and no defense need asks for a stone sword for 10 iron.
     */
    private int[] wish(float sk) {
        boolean rusher = this.role == RUSH;
        int wantBlocks = rusher ? lerpI(sk, 24, 32, 48) : 16;

        if (this.blocks < 8) return new int[]{W_WOOL, 4, 0};
        // Rushers only fill the first defense layer and only while their own bed stands; defenders
        // fill up to layer 3.
        int[] def = defenseWish(rusher ? 1 : 3);
        if (def != null && (!rusher || BedwarsSim.bed(this.team) != null)) return def;

        if (this.pArmorFirst && this.armorTier < 1 && !rusher) return new int[] {W_CHAIN, 24, 0};

        if (this.swordTier < 1) return new int[]{W_STONE_SWORD, 10, 0};

        if (rusher && this.blocks < wantBlocks) return new int[]{W_WOOL, 4, 0};

        if (this.armorTier < 1 && (sk >= 0.5f || this.iron >= 30)) return new int[]{W_CHAIN, 24, 0};
        if (this.swordTier < 2) return new int[]{W_IRON_SWORD, 7, 1};
        if (this.armorTier < 2) return new int[]{W_IRON_ARMOR, 12, 1};
        if (this.gapples < 1 && sk >= 0.5f) return new int[]{W_GAPPLE, 3, 1};

        if (this.blocks < wantBlocks) return new int[]{W_WOOL, 4, 0};


        if (this.pFireUser && this.fireballs < 2 && this.armorTier >= 1 && this.iron >= 48)
            return new int[]{W_FIREBALL, 40, 0};
        if (this.pFireUser && rusher && this.tnt < 1 && this.armorTier >= 1 && this.gold >= 10)
            return new int[]{W_TNT, 8, 1};
        if (this.swordTier < 3) return new int[]{W_DIA_SWORD, 4, 2};
        if (this.armorTier < 3) return new int[]{W_DIA_ARMOR, 6, 2};
        return null;
    }

    /**
     * Maps the material BedwarsSim still needs to a price; the fourth entry carries the material's
     * ordinal for buy.
     */
    private int[] defenseWish(int maxLayer) {
        BedDefenses.Mat m = BedwarsSim.defenseNeed(this.team, maxLayer);
        if (m == null) return null;
        switch (m) {
            case WOOL:      return new int[]{W_DEF, 4, 0, m.ordinal()};
            case CLAY:      return new int[]{W_DEF, 12, 0, m.ordinal()};
            case GLASS:     return new int[]{W_DEF, 12, 0, m.ordinal()};
            case WOOD:      return new int[]{W_DEF, 4, 1, m.ordinal()};
            case END_STONE: return new int[]{W_DEF, 24, 0, m.ordinal()};
            default:        return new int[]{W_DEF, 4, 2, m.ordinal()};
        }
    }

    /**
     * Does not check funds; economy calls it only after coins shows enough of that currency. Tiers
     * never drop, and each purchase re-equips and plays a sound.
     */
    private void buy(int[] w) {
        int c = w[1];
        if (w[2] == 0) this.iron -= c;
        else if (w[2] == 1) this.gold -= c;
        else this.em -= c;
        nBuy++;
        switch (w[0]) {
            case W_WOOL: this.blocks += 16; break;
            case W_STONE_SWORD: this.swordTier = Math.max(this.swordTier, 1); break;
            case W_CHAIN: this.armorTier = Math.max(this.armorTier, 1); break;
            case W_IRON_SWORD: this.swordTier = Math.max(this.swordTier, 2); break;
            case W_IRON_ARMOR: this.armorTier = Math.max(this.armorTier, 2); break;
            case W_GAPPLE: this.gapples++; break;
            case W_DIA_SWORD: this.swordTier = 3; break;
            case W_DIA_ARMOR: this.armorTier = 3; break;
            case W_FIREBALL: this.fireballs++; break;
            case W_TNT: this.tnt++; break;
            default:
                BedwarsSim.buyDefense(this.team, BedDefenses.Mat.values()[w[3]]);
                break;
        }
        this.equip();
        this.field_70170_p.func_72956_a(this, "note.pling", 0.6f, 1.6f);
    }

    /**
     * Affordable wish: walk to the shop and buy when within 2.4 blocks (5.76 squared) and off
     * cooldown. Otherwise walk to the forge to collect. null when nothing is wanted.
     */
    private Vec3 economy(float sk) {

        int[] w = this.wish(sk);
        if (w == null) return null;
        if (this.coins(w[2]) >= w[1]) {
            BlockPos shop = BedwarsSim.shopStand(this.team);
            if (this.func_70092_e(shop.func_177958_n() + 0.5, shop.func_177956_o(),
                    shop.func_177952_p() + 0.5) < 5.76 && this.field_70173_aa >= this.nextBuy) {
                this.buy(w);
                // Purchase spacing of 16, 10 or 6 ticks by skill plus 0 to 4 random.
                this.nextBuy = this.field_70173_aa + lerpI(sk, 16, 10, 6) + this.field_70146_Z.nextInt(5);
            }
            return new Vec3(shop.func_177958_n() + 0.5, shop.func_177956_o(), shop.func_177952_p() + 0.5);
        }

        BlockPos g = BedwarsSim.forgeSpot(this.team);
        return new Vec3(g.func_177958_n() + 0.5, g.func_177956_o(), g.func_177952_p() + 0.5);
    }

    /**
     * The sword is replaced only while it is the held kind. Legs and boots follow armorTier; chest
     * and helmet stay fixed, and leather pieces get the team colour.
     */
    private void equip() {
        if (this.heldKind == 0) this.func_70062_b(0, this.swordStack());
        int a = Math.max(0, this.armorTier);
        Item[][] legsBoots = {
                {Items.field_151026_S, Items.field_151021_T},
                {Items.field_151022_W, Items.field_151029_X},
                {Items.field_151165_aa, Items.field_151167_ab},
                {Items.field_151173_ae, Items.field_151175_af}};
        this.func_70062_b(1, this.colored(legsBoots[a][1]));
        this.func_70062_b(2, this.colored(legsBoots[a][0]));
        this.func_70062_b(3, this.colored(Items.field_151027_R));
        this.func_70062_b(4, this.colored(Items.field_151024_Q));
    }

    /**
     * Home spot plus a random offset up to 2 blocks per axis, redrawn every 60 to 159 ticks so
     * idle bots drift.
     */
    private Vec3 home() {
        BlockPos h = BedwarsSim.homeSpot(this.team, this.role == DEFEND);
        if (this.field_70173_aa >= this.wanderAt) {
            this.wanderAt = this.field_70173_aa + 60 + this.field_70146_Z.nextInt(100);
            this.wanderX = Math.max(-2, Math.min(2, this.field_70146_Z.nextGaussian() * 1.2));
            this.wanderZ = Math.max(-2, Math.min(2, this.field_70146_Z.nextGaussian() * 1.2));
        }
        return new Vec3(h.func_177958_n() + 0.5 + this.wanderX, h.func_177956_o(), h.func_177952_p() + 0.5 + this.wanderZ);
    }

    /**
     * Rounded lerp for tick counts and amounts.
     */
    static int lerpI(float sk, int easy, int mid, int hard) {
        return (int)Math.round(lerp(sk, easy, mid, hard));
    }

    /**
     * Throws at a visible foe between max(4, fbD25 - 3) and fbD75 + 6 blocks. Per-tick chance is
     * 1.2% × pFire × often, tripled over void: pFire 1, often 1 and void give 3.6%. The throw
     * leads the foe by its motion times distance/1.2 and adds aim noise scaled by skill and pAim.
     */
    private void fireballTick(WorldServer w, float sk) {
        if (this.heldKind == 3 && this.field_70173_aa >= this.fireHandBack)
            this.hold(0);
        if (this.fireballs <= 0 || this.field_70173_aa < this.nextFireball) return;
        SimHumans.Stats hs = SimHumans.stats();
        double max = hs.fbD75 + 6, min = Math.max(4, hs.fbD25 - 3);
        EntityLivingBase f = BedwarsSim.nearestFoe(this, new BlockPos(this), max);
        if (f == null) return;
        double d = this.func_70032_d(f);
        if (d < min || !this.func_70685_l(f)) return;
        boolean overVoid = true;
        for (int dy = 1; dy <= 6 && overVoid; dy++)
            overVoid = w.func_175623_d(new BlockPos(f.field_70165_t, f.field_70163_u - dy, f.field_70161_v));
        float often = Math.max(0.5f, Math.min(2f, hs.fbPerMin / 0.25f));
        if (this.field_70146_Z.nextFloat() >= 0.012f * this.pFire * often * (overVoid ? 3 : 1)) return;
        double lead = d / 1.2;
        double ex = f.field_70165_t + f.field_70159_w * lead - this.field_70165_t;
        double ey = f.field_70163_u + f.field_70131_O * 0.5 - (this.field_70163_u + this.func_70047_e());
        double ez = f.field_70161_v + f.field_70179_y * lead - this.field_70161_v;
        double l = Math.max(0.1, Math.sqrt(ex*ex + ey*ey + ez*ez));
        double err = lerp(sk, 0.08, 0.05, 0.025) * this.pAim;
        Vec3 look = new Vec3(ex/l + this.field_70146_Z.nextGaussian() * err,
                ey/l + this.field_70146_Z.nextGaussian() * err,
                ez/l + this.field_70146_Z.nextGaussian() * err).func_72432_b();
        // Yaw and pitch are set directly so the throw leaves in the computed direction this tick.
        this.field_70177_z = this.field_70759_as = (float)Math.toDegrees(Math.atan2(look.field_72449_c, look.field_72450_a)) - 90;
        this.field_70125_A = (float)-Math.toDegrees(Math.asin(Math.max(-1, Math.min(1, look.field_72448_b))));
        this.hold(3);
        this.func_71038_i();
        w.func_72838_d(new BedwarsSim.SimFireball(w, this, look));
        w.func_72956_a(this, "mob.ghast.fireball", 1f, 1f);
        this.fireballs--;
        nFireball++;
        this.fireHandBack = this.field_70173_aa + 8;
        // Next throw after (40 to 99)/pFire ticks.
        this.nextFireball = this.field_70173_aa + (long)((40 + this.field_70146_Z.nextInt(60)) / this.pFire);
    }

    /**
     * Launches over a gap toward a goal at least 8 blocks away. It scans 1 to 24 blocks ahead: the
     * edge must start within 3 blocks and the gap, land minus edge, must be 4 to 12 blocks. Chance
     * is 80% with under 6 blocks, else 0.2 × pFire; a failed roll waits 40 ticks.
     */
    private boolean fireballJump(WorldServer w, double gx, double gz) {
        if (this.fireballs <= 0 || !this.field_70122_E || this.field_70173_aa < this.nextFbJump
                || this.towerBase != Integer.MIN_VALUE || this.func_70090_H()) return false;
        double dx = gx - this.field_70165_t, dz = gz - this.field_70161_v;
        double l = Math.hypot(dx, dz);
        if (l < 8) return false;
        dx /= l; dz /= l;
        int edge = 0, land = 0;
        for (int k = 1; k <= 24 && land == 0; k++) {
            boolean g = this.groundAt(w, this.field_70165_t + dx * k, this.field_70161_v + dz * k);
            if (!g && edge == 0) edge = k;
            else if (g && edge > 0) land = k;
        }
        if (edge == 0 || edge > 3 || land == 0) {
            if (debugGap && this.field_70173_aa % 100 == 0)
                BwLog.LOG.info("[BotJump] " + this.func_70005_c_() + ": Kante " + edge + ", Land " + land);
            return false;
        }
        int gap = land - edge;
        if (gap < 4 || gap > 12) return false;
        float want = this.blocks < 6 ? 0.8f : 0.2f * pFire;
        if (this.field_70146_Z.nextFloat() >= want) { this.nextFbJump = this.field_70173_aa + 40; return false; }
        // Yaw is the heading to the goal plus 180, pitch 66, so the fireball goes down behind the
        // bot with an upward motion of 0.42.
        float yaw = (float)Math.toDegrees(Math.atan2(-dx, dz)) + 180f, pitch = 66f;

        this.field_70761_aq = yaw;
        this.field_70759_as = yaw;
        this.field_70177_z = yaw;
        this.field_70125_A = pitch;
        double ry = Math.toRadians(yaw), rp = Math.toRadians(pitch);
        Vec3 look = new Vec3(-Math.sin(ry) * Math.cos(rp), -Math.sin(rp), Math.cos(ry) * Math.cos(rp));
        this.field_70181_x = 0.42;
        this.hold(3);
        this.func_71038_i();
        w.func_72838_d(new BedwarsSim.SimFireball(w, this, look));
        w.func_72956_a(this, "mob.ghast.fireball", 1f, 1f);
        this.fireballs--;
        nFireball++;
        nFbJump++;
        this.fireHandBack = this.field_70173_aa + 8;
        this.nextFbJump = this.field_70173_aa + 120;
        // jumpAt makes updateAITasks pause the AI and later count the landing.
        this.jumpAt = this.field_70173_aa;
        return true;
    }

    /**
     * Primes TNT one block toward the bed, or at the bot's own block when that spot is not open.
     * field_70516_a is set to 52, TNT waits 200 ticks, and the bot flees for 45 ticks.
     */
    private boolean tntTick(WorldServer w, BlockPos bed) {
        if (this.tnt <= 0 || this.field_70173_aa < this.nextTnt || bed == null) return false;
        double dx = bed.func_177958_n() + 0.5 - this.field_70165_t;
        double dz = bed.func_177952_p() + 0.5 - this.field_70161_v;
        double l = Math.max(0.1, Math.hypot(dx, dz));
        BlockPos at = new BlockPos(this.field_70165_t + dx/l, this.field_70163_u, this.field_70161_v + dz/l);
        if (!w.func_175623_d(at)) at = new BlockPos(this);
        EntityTNTPrimed t = new EntityTNTPrimed(w, at.func_177958_n() + 0.5,
                at.func_177956_o(), at.func_177952_p() + 0.5, this);
        t.field_70516_a = 52;
        w.func_72838_d(t);
        w.func_72956_a(t, "game.tnt.primed", 1f, 1f);
        this.tnt--;
        nTnt++;
        this.nextTnt = this.field_70173_aa + 200;
        this.fleeUntil = this.field_70173_aa + 45;
        return true;
    }

    /**
     * NaN means no aim state yet; aimAt then starts from the current head rotation.
     */
    private float aimYaw = Float.NaN, aimPitch, aimYawV, aimPitchV;

    /**
     * Smooth aim: the turn rate is halved each tick and gains k times the error, capped at a turn
     * limit that is 40% lower during the reaction delay. At skill 1 and pAim 1, k is 0.28 and the
     * limit 17, so a 40° error adds 11.2° per tick. The result is written as a look point 6 blocks
     * ahead, with speeds high enough for applyInputs to follow at once.
     */
    private void aimAt(EntityLivingBase p, float sk) {
        if (this.field_70173_aa >= this.nextAimNoise) {
            double s = lerp(sk, 0.5, 0.32, 0.18) * this.pAim;
            this.aimX = (float)(this.field_70146_Z.nextGaussian() * s);
            this.aimY = (float)(this.field_70146_Z.nextGaussian() * s * 0.6);
            this.aimZ = (float)(this.field_70146_Z.nextGaussian() * s);
            this.nextAimNoise = this.field_70173_aa + 4 + this.field_70146_Z.nextInt(7);
        }
        float turn = (float)lerp(sk, 10, 17, 28);
        if (this.field_70173_aa - this.seenAt < this.reactTicks) turn *= 0.4f;
        double dx = p.field_70165_t + this.aimX + this.leadX - this.field_70165_t;
        double dz = p.field_70161_v + this.aimZ + this.leadZ - this.field_70161_v;
        // Aims at 80% of the target's eye height plus noise.
        double dy = p.field_70163_u + p.func_70047_e() * 0.8 + this.aimY - (this.field_70163_u + this.func_70047_e());
        float ty = (float)Math.toDegrees(Math.atan2(dz, dx)) - 90;
        float tp = (float)-Math.toDegrees(Math.atan2(dy, Math.sqrt(dx*dx + dz*dz)));
        if (Float.isNaN(this.aimYaw)) { this.aimYaw = this.field_70759_as; this.aimPitch = this.field_70125_A; }
        float k = (float)lerp(sk, 0.20, 0.28, 0.36) / this.pAim, damp = 0.5f;
        this.aimYawV = this.aimYawV * damp + MathHelper.func_76142_g(ty - this.aimYaw) * k;
        this.aimPitchV = this.aimPitchV * damp + (tp - this.aimPitch) * k * 0.8f;
        this.aimYawV = Math.max(-turn, Math.min(turn, this.aimYawV));
        this.aimPitchV = Math.max(-turn * 0.6f, Math.min(turn * 0.6f, this.aimPitchV));
        this.aimYaw += this.aimYawV + (float)this.field_70146_Z.nextGaussian() * 0.25f;
        this.aimPitch = Math.max(-80, Math.min(80, this.aimPitch + this.aimPitchV
                + (float)this.field_70146_Z.nextGaussian() * 0.15f));
        double ry = Math.toRadians(this.aimYaw), rp = Math.toRadians(this.aimPitch);
        this.getLookHelper().setLookPosition(
                this.field_70165_t - Math.sin(ry) * Math.cos(rp) * 6,
                this.field_70163_u + this.func_70047_e() - Math.sin(rp) * 6,
                this.field_70161_v + Math.cos(ry) * Math.cos(rp) * 6, 180, 90);
    }

    /**
     * Replaces the hand stack only when the kind changes; the block stack shows the block count
     * clamped to 1–64.
     */
    private void hold(int kind) {
        if (this.heldKind == kind) return;
        this.heldKind = kind;
        this.func_70062_b(0, kind == 1
                ? new ItemStack(Blocks.field_150325_L, Math.max(1, Math.min(64, this.blocks)), this.woolMeta())
                : kind == 2 ? new ItemStack(Items.field_151153_ao)
                : kind == 3 ? new ItemStack(Items.field_151059_bz) : this.swordStack());
    }

    /**
     * Sword chosen by swordTier, with -1 treated as 0.
     */
    private ItemStack swordStack() {
        Item[] sw = {Items.field_151041_m, Items.field_151052_q, Items.field_151040_l, Items.field_151048_u};
        return new ItemStack(sw[Math.max(0, this.swordTier)]);
    }

    /**
     * Eating sound every 4 ticks; on the last tick it applies two potion effects, ends eating,
     * sets a 900, 600 or 400 tick cooldown by skill and returns to the sword.
     */
    private void eatTick(WorldServer w, float sk) {
        if (this.field_70173_aa % 4 == 0)
            w.func_72956_a(this, "random.eat", 0.5f, 0.9f + this.field_70146_Z.nextFloat() * 0.2f);
        if (this.field_70173_aa >= this.eatingUntil - 1L) {
            w.func_72956_a(this, "random.burp", 0.5f, 1f);
            nGapple++;
            this.func_70690_d(new PotionEffect(Potion.field_76428_l.field_76415_H, 100, 1));

            this.func_70690_d(new PotionEffect(Potion.field_76444_x.field_76415_H, 2400, 0));
            this.eatingUntil = 0;
            this.gappleReadyAt = this.field_70173_aa + lerpI(sk, 900, 600, 400);
            this.hold(0);
        }
    }

    /**
     * Ends after towerUntil or above y0 + 20. While airborne more than 1.05 above towerBase over
     * an open spot it places a block there and raises towerBase. On ground it keeps jumping while
     * colliding or while climbUntil lasts below the map base; otherwise it stops once standing at
     * the base with the spot still open.
     */
    private void towerTick(WorldServer w) {
        if (this.towerBase == Integer.MIN_VALUE) return;
        if (this.field_70173_aa > this.towerUntil || this.towerBase > BedwarsSim.y0() + 20) {
            this.towerBase = Integer.MIN_VALUE;
            this.stuck = 0;
            return;
        }
        BlockPos under = new BlockPos(MathHelper.func_76128_c(this.field_70165_t), this.towerBase,
                MathHelper.func_76128_c(this.field_70161_v));
        if (!this.field_70122_E && this.field_70163_u > this.towerBase + 1.05
                && w.func_175623_d(under) && this.blocks > 0) {
            this.blocks--;
            this.hold(1);
            w.func_180501_a(under, Blocks.field_150325_L.func_176203_a(this.woolMeta()), 3);
            nTower++;
            w.func_72908_a(under.func_177958_n() + 0.5, under.func_177956_o() + 0.5,
                    under.func_177952_p() + 0.5, "step.cloth", 1f, 0.8f);
            this.func_71038_i();
            this.towerBase++;
            this.bridgeUntil = this.field_70173_aa + 10;
        } else if (this.field_70122_E) {
            if (!this.field_70123_F
                    && (this.field_70173_aa >= this.climbUntil
                        || !(this.field_70163_u < BedwarsSim.y0() - 0.5))) {
                if (this.field_70163_u >= this.towerBase - 0.01 && w.func_175623_d(under)) {
                    this.towerBase = Integer.MIN_VALUE;
                    this.stuck = 0;
                }
            } else this.getJumpHelper().setJumping();
        }
    }

    /**
     * Places the team-coloured block and spends one only on success.
     */
    private boolean place(WorldServer w, BlockPos q) {
        if (this.blocks <= 0) return false;
        if (this.place(w, q, Blocks.field_150325_L.func_176203_a(this.woolMeta()))) {
            this.blocks--;
            return true;
        }
        return false;
    }

    /**
     * Team dye value, or 14 without a team.
     */
    private int woolMeta() {
        return this.team == null ? 14 : this.team.dye.func_176765_a();
    }

    /**
     * Placement rules: spot open, inside y0-8 to y0+25 outside duels, within 4.5 blocks (20.25
     * squared) measured with the eye height, touching a non-open non-liquid block, and no living
     * entity inside. On success the block is held, looked at and placed with a sound, and bridging
     * lasts at least 4 more ticks.
     */
    private boolean place(WorldServer w, BlockPos q, IBlockState state) {
        int y0 = BedwarsSim.y0();
        if (!w.func_175623_d(q)) return false;
        if (this.duel == null && (q.func_177956_o() < y0 - 8 || q.func_177956_o() > y0 + 25)) return false;
        if (this.func_70092_e(q.func_177958_n() + 0.5, q.func_177956_o() + 0.5 - this.func_70047_e(), q.func_177952_p() + 0.5) > 20.25) return false;
        boolean touch = false;
        for (EnumFacing f : EnumFacing.values()) {
            IBlockState n = w.func_180495_p(q.func_177972_a(f));
            if (n.func_177230_c() != Blocks.field_150350_a && !n.func_177230_c().func_149688_o().func_76224_d()) { touch = true; break; }
        }
        if (!touch || !w.func_72872_a(EntityLivingBase.class,
                new AxisAlignedBB(q, q.func_177982_a(1, 1, 1))).isEmpty()) return false;
        this.hold(1);
        this.getLookHelper().setLookPosition(q.func_177958_n() + 0.5,
                q.func_177956_o() + 0.5, q.func_177952_p() + 0.5, 40, 40);
        w.func_180501_a(q, state, 3);
        statPlaced = statPlaced + 1;
        Block.SoundType snd = state.func_177230_c().field_149762_H;
        w.func_72908_a(q.func_177958_n() + 0.5, q.func_177956_o() + 0.5, q.func_177952_p() + 0.5,
                snd.func_150496_b(), (snd.func_150497_c() + 1f) / 2f, snd.func_150494_d() * 0.8f);
        func_71038_i();
        this.bridgeUntil = Math.max(this.bridgeUntil, this.field_70173_aa + 4);
        return true;
    }

    /**
     * Checks the column under the bot down to y0 - 8, or 12 blocks down in a duel.
     */
    private boolean overVoid(WorldServer w) {
        int x = MathHelper.func_76128_c(this.field_70165_t);
        int z = MathHelper.func_76128_c(this.field_70161_v);
        int bottom = this.duel != null ? MathHelper.func_76128_c(this.field_70163_u) - 12 : BedwarsSim.y0() - 8;
        for (int y = MathHelper.func_76128_c(this.field_70163_u) - 1; y >= bottom; y--)
            if (!w.func_175623_d(new BlockPos(x, y, z))) return false;
        return true;
    }

    /**
     * Ground or water resets the plan and stores the position. Each fall is planned once: a delay
     * of 2 to 7 ticks and a 15–80% chance by skill. A planned clutch nudges 0.026 per tick toward
     * the last ground, then places under, beside or below the bot while falling over void. Below
     * y0 - 5 in team games it gives up.
     */
    private void clutchTick(WorldServer w, float sk) {
        if (this.field_70122_E || this.func_70090_H()) {
            this.clutchAt = 0;
            this.groundX = this.field_70165_t;
            this.groundZ = this.field_70161_v;
            return;
        }
        if (this.duel == null && this.field_70163_u < BedwarsSim.y0() - 5) return;
        if (this.clutchAt == 0) {
            this.clutchAt = this.field_70173_aa + lerpI(sk, 6, 4, 2)
                    + this.field_70146_Z.nextInt(2);
            this.clutchPlanned = this.field_70146_Z.nextFloat() < lerp(sk, 0.15, 0.45, 0.8);
        }
        if (!this.clutchPlanned || this.field_70173_aa < this.clutchAt) return;
        double bx = this.groundX - this.field_70165_t, bz = this.groundZ - this.field_70161_v;
        double bl = Math.sqrt(bx*bx + bz*bz);
        if (bl > 0.3) {
            this.field_70159_w += bx / bl * 0.026;
            this.field_70179_y += bz / bl * 0.026;
            this.field_70133_I = true;
        }
        if (this.field_70181_x >= 0 || !this.overVoid(w)) return;
        BlockPos b = new BlockPos(MathHelper.func_76128_c(this.field_70165_t),
                MathHelper.func_76128_c(this.field_70163_u) - 1,
                MathHelper.func_76128_c(this.field_70161_v));
        for (BlockPos q : new BlockPos[]{b, b.func_177978_c(), b.func_177968_d(),
                b.func_177974_f(), b.func_177976_e(), b.func_177977_b()})
            if (this.place(w, q)) {
                // A placed block pulls horizontal motion toward it: 20% of the old motion plus 30%
                // of the offset to its centre.
                this.field_70159_w = this.field_70159_w * 0.2
                        + (q.func_177958_n() + 0.5 - this.field_70165_t) * 0.3;
                this.field_70179_y = this.field_70179_y * 0.2
                        + (q.func_177952_p() + 0.5 - this.field_70161_v) * 0.3;
                this.field_70133_I = true;
                this.getLookHelper().setLookPosition(
                        q.func_177958_n() + 0.5, q.func_177956_o(),
                        q.func_177952_p() + 0.5, 60, 60);
                nClutch++;
                this.clutchPlanned = false;
                return;
            }
    }

    /**
     * Defender jobs, returning 0 for none, 1 for walking to the job, 2 for acting this tick.
     * Bridge cuts come first: a defender checks every 40, 16 or 8 ticks for a foe within 30 of the
     * bed. Otherwise a missing defense block within 24 is placed; after 60 tries at the same block
     * it is skipped for 400 ticks.
     */
    private int homeJob(WorldServer w, BlockPos myBed, float sk, int diff) {
        if (this.cutting != null && w.func_175623_d(this.cutting)) this.cutting = null;
        if (this.cutting == null && this.role == DEFEND && this.field_70173_aa >= this.nextCutCheck) {
            this.nextCutCheck = this.field_70173_aa + lerpI(sk, 40, 16, 8);
            EntityLivingBase foe = BedwarsSim.nearestFoe(this, myBed, 30);
            if (foe != null && this.field_70146_Z.nextFloat() < lerp(sk, 0.4, 0.8, 1.0))
                this.cutting = BedwarsSim.bridgeToCut(this, foe);
        }
        if (this.cutting != null) {
            // Beyond 4.4 blocks the bot walks over, but a cut more than 20 blocks (400 squared)
            // away is dropped.
            if (this.func_70092_e(this.cutting.func_177958_n() + 0.5,
                    this.cutting.func_177956_o() + 0.5 - this.func_70047_e(),
                    this.cutting.func_177952_p() + 0.5) > 4.4 * 4.4) {
                if (this.func_174818_b(this.cutting) > 400) { this.cutting = null; return 0; }
                else return 1;
            } else {
                this.hold(0);
                this.getLookHelper().setLookPosition(this.cutting.func_177958_n() + 0.5,
                        this.cutting.func_177956_o() + 0.5, this.cutting.func_177952_p() + 0.5, 30, 30);
                BlockPos q = this.cutting;
                this.mine(w, q, w.func_180495_p(q), diff);
                // The cut counts only once the block is open; until then each call returns 2.
                if (w.func_175623_d(q)) { nCut++; this.cutting = null; }
                return 2;
            }
        }

        if (this.field_70173_aa < this.nextRepair) return 0;


        BlockPos m = BedwarsSim.missingDefense(this);
        if (m == null || this.func_174818_b(m) > 24 * 24) { this.nextRepair = this.field_70173_aa + 20; return 0; }
        if (m.equals(this.tryDef)) {
            // prevent looking forever at an unreachable defensive block
            if (++this.tryDefTicks > 60) { this.skipDef.put(m, this.field_70173_aa + 400); this.tryDef = null; return 0; }
        } else { this.tryDef = m; this.tryDefTicks = 0; }
        if (this.place(w, m, BedwarsSim.defenseState(m, this.team))) {
            BedwarsSim.defenseUsed(m, this.team);
            nRepair++;
            this.nextRepair = this.field_70173_aa + lerpI(sk, 9, 6, 4) + this.field_70146_Z.nextInt(4);
            return 2;
        }
        return 1;
    }

    /**
     * Stands on the side of the cut block nearest the island centre, one block up, needing a map
     * block below and two open blocks; with no such side the cut block itself is returned.
     */
    private BlockPos cutStand(BlockPos cut) {
        BlockPos c = BedwarsSim.islandCenter(this.team);
        BlockPos best = null; double bd = Double.MAX_VALUE;
        for (EnumFacing f : new EnumFacing[]{EnumFacing.NORTH, EnumFacing.SOUTH, EnumFacing.EAST, EnumFacing.WEST}) {
            BlockPos n = cut.func_177972_a(f);
            if (!BedwarsSim.isMapBlock(n) || !this.field_70170_p.func_175623_d(n.func_177984_a())
                    || !this.field_70170_p.func_175623_d(n.func_177981_b(2))) continue;
            double d = n.func_177954_c(c.func_177958_n(), n.func_177956_o(), c.func_177952_p());
            if (d < bd) { bd = d; best = n.func_177984_a(); }
        }
        return best != null ? best : cut;
    }

    /**
     * Places one block around the bot per call: the four sides at feet and head height except the
     * side facing the bed, then above the head. Between placements it reports busy. When nothing
     * fits, covering ends and false is returned.
     */
    private boolean coverTick(WorldServer w, BlockPos bedPos, float sk) {
        if (this.field_70173_aa < this.nextPlace) return true;
        BlockPos fb = new BlockPos(MathHelper.func_76128_c(this.field_70165_t),
                MathHelper.func_76128_c(this.field_70163_u + 0.01), MathHelper.func_76128_c(this.field_70161_v));
        EnumFacing toBed = EnumFacing.func_176737_a((float)(bedPos.func_177958_n() + 0.5 - this.field_70165_t),
                0, (float)(bedPos.func_177952_p() + 0.5 - this.field_70161_v));
        List<BlockPos> c = new ArrayList<BlockPos>();
        for (int up = 0; up <= 1; up++)
            for (EnumFacing f : new EnumFacing[]{EnumFacing.NORTH, EnumFacing.SOUTH, EnumFacing.EAST, EnumFacing.WEST})
                if (f != toBed) c.add(fb.func_177981_b(up).func_177972_a(f));
        c.add(fb.func_177981_b(2));
        for (BlockPos q : c)
            if (this.place(w, q)) {
                this.coverLeft--;
                nCover++;
                this.nextPlace = this.field_70173_aa + lerpI(sk, 6, 4, 3);
                return true;
            }
        this.coverLeft = 0;
        return false;
    }

    /**
     * Two blocks, feet and head height, on the side facing the foe; counted once if either is
     * placed.
     */
    private void wallOff(WorldServer w, EntityLivingBase foe) {
        BlockPos fb = new BlockPos(MathHelper.func_76128_c(this.field_70165_t),
                MathHelper.func_76128_c(this.field_70163_u + 0.01), MathHelper.func_76128_c(this.field_70161_v));
        BlockPos q = fb.func_177972_a(EnumFacing.func_176737_a((float)(foe.field_70165_t - this.field_70165_t),
                0, (float)(foe.field_70161_v - this.field_70161_v)));
        boolean a = this.place(w, q);
        boolean b = this.place(w, q.func_177984_a());
        if (a || b) nWall++;
    }

    private static final String[][] CHAT = {
            {"ez", "gg", "L", "1", "too easy", "sit"},
            {"lag", "wtf", "bro", "how", "no way", "ok"},
            {"bed gone lol", "rip bed", "ez bed", "where defense", "bye bed"}};

    /**
     * Cooldown of 600 ticks; kind picks the line group, with a random line from it.
     */
    void say(int kind, float chance) {
        if (this.field_70146_Z.nextFloat() > chance || this.field_70173_aa < this.nextChat) return;
        this.nextChat = this.field_70173_aa + 600;
        nChat++;
        BedwarsSim.botChat(this, CHAT[kind][this.field_70146_Z.nextInt(CHAT[kind].length)]);
    }

    private boolean isMining() {
        return this.mining != null && this.mineProgress > 0;
    }

    /**
     * Two-piece linear blend: skill 0 gives easy, 1 mid, 2 hard, with values outside 0–2 clamped.
     * lerp(1.5, 7, 10, 14) is 10 + 0.5 × 4 = 12.
     */
    static double lerp(float sk, double easy, double mid, double hard) {
        return sk <= 1f ? easy + (mid - easy) * Math.max(0, sk) : mid + (hard - mid) * Math.min(1, sk - 1);
    }

    /**
     * Fixed duel loadout: iron-tier sword and armor values and 32 blocks.
     */
    void duelKit() {
        this.swordTier = 2;
        this.armorTier = 2;
        this.heldKind = 0;
        this.blocks = 32;
        this.func_70062_b(0, this.swordStack());
        this.func_70062_b(1, new ItemStack(Items.field_151167_ab));
        this.func_70062_b(2, new ItemStack(Items.field_151165_aa));
        ItemStack chest = new ItemStack(Items.field_151027_R), helm = new ItemStack(Items.field_151024_Q);
        Items.field_151027_R.func_82813_b(chest, 11546150);
        Items.field_151024_Q.func_82813_b(helm, 11546150);
        this.func_70062_b(3, chest);
        this.func_70062_b(4, helm);
    }

    /**
     * Duel movement: keeps a distance of 2.4–2.8 by skill (3.4 when keepAway and the player jumps
     * up, +0.75 on spacing demand) with a sideways offset inside 4.5 blocks. Targets are clamped
     * by AiDuel, and near an edge the bot heads for the centre. While the controller is frozen it
     * only aims.
     */
    private void duelTick(WorldServer w) {
        AiDuel.Ctl c = this.duel;
        EntityPlayer p = c.target();
        if (p == null || p.field_70128_L) return;
        float sk = c.skill;
        if (p != this.seen) {
            this.seen = p;
            this.seenAt = this.field_70173_aa;
            this.reactTicks = lerpI(Math.min(2f, sk), 7, 5, 3) + this.field_70146_Z.nextInt(3);
        }
        // Lead is the controller factor × min(1, skill/2) × 3 ticks of the player's motion.
        double lead = c.lead * Math.min(1.0, sk / 2.0) * 3;
        this.leadX = p.field_70159_w * lead;
        this.leadZ = p.field_70179_y * lead;
        this.aimAt(p, Math.min(2f, sk));
        if (c.frozen(this.field_70173_aa)) {
            this.func_70031_b(false);
            return;
        }
        if (this.heldKind != 0 && this.field_70173_aa >= this.bridgeUntil) this.hold(0);
        this.clutchTick(w, Math.min(2f, sk));
        this.tacticsTick(w, p, sk);

        double d = this.func_70032_d(p);
        if (this.field_70173_aa >= this.duelStrafeSwap) {
            // The controller's strafe direction is taken 70% of the time when set; otherwise a
            // random side.
            this.duelStrafe = c.strafeDir != 0 && this.field_70146_Z.nextFloat() < 0.7f ? c.strafeDir
                    : (this.field_70146_Z.nextBoolean() ? 1 : -1);
            this.duelStrafeSwap = this.field_70173_aa + 18 + this.field_70146_Z.nextInt(26);
        }
        double ang = Math.atan2(p.field_70161_v - this.field_70161_v, p.field_70165_t - this.field_70165_t);
        boolean playerJumping = !p.field_70122_E && p.field_70181_x > 0;
        double want = c.keepAway && playerJumping ? 3.4 : lerp(Math.min(2f, sk), 2.4, 2.6, 2.8);
        if (sk >= 0.6f && this.spacingDemand(p, d)) want += 0.75;
        double side = d < 4.5 ? lerp(Math.min(2f, sk), 0.4, 0.9, 1.3) * this.duelStrafe : 0;
        double tx = p.field_70165_t - Math.cos(ang) * want - Math.sin(ang) * side;
        double tz = p.field_70161_v - Math.sin(ang) * want + Math.cos(ang) * side;
        double[] safe = AiDuel.clamp(tx, tz);
        boolean edge = AiDuel.nearEdge(this.field_70165_t, this.field_70161_v, 1.2);
        if (edge) safe = AiDuel.clamp(AiDuel.centerX(), AiDuel.centerZ());
        this.getMoveHelper().setMoveTo(safe[0], this.field_70163_u, safe[1], d > 4 ? 1.25 : 1.12);
        this.func_70031_b(d > 2.2 && !edge);
        if (this.field_70122_E && d < 3.4 && d > 1.6
                && this.field_70146_Z.nextFloat() < 0.05f * this.pJump * (0.4f + sk * 0.5f))
            this.getJumpHelper().setJumping();
        this.duelHit(p, d, sk);
    }

    /**
     * Duel swings: clicks per second 6–11 by skill, raised 4 per skill point above 2, plus pCps
     * and noise, clamped to 3–15. Only hits within 30° and passing the aim roll deal 6 damage,
     * times 1.5 when falling. 10 cps gives a swing every 2 ticks, with a 4% extra pause.
     */
    private void duelHit(EntityPlayer p, double d, float sk) {
        long now = this.field_70173_aa;
        float s = Math.min(2f, sk);
        double reach = lerp(s, 2.7, 2.9, 3.0);
        if (now < this.nextHit || now - this.seenAt < this.reactTicks || d > reach + 1.5) return;
        double cps = Math.max(3, Math.min(15, lerp(s, 6, 8.5, 11) + Math.max(0, sk - 2) * 4
                + this.pCps + this.field_70146_Z.nextGaussian() * 1.3));
        this.nextHit = now + Math.max(1, Math.round(20.0 / cps))
                + (this.field_70146_Z.nextFloat() < 0.04f ? 6 + this.field_70146_Z.nextInt(8) : 0);
        this.func_71038_i();
        if (!TrainingContact.reachable(this, p, reach)) return;
        float yawTo = (float)Math.toDegrees(Math.atan2(p.field_70161_v - this.field_70161_v,
                p.field_70165_t - this.field_70165_t)) - 90;
        float off = Math.abs(MathHelper.func_76142_g(yawTo - this.field_70759_as));
        if (off > 30) return;
        float aim = (float)Math.min(0.95, lerp(s, 0.5, 0.68, 0.85)
                + Math.max(0, sk - 2) * 0.2) * (off > 15 ? 0.6f : 1f);
        if (this.field_70146_Z.nextFloat() > aim) return;
        float dmg = 6;
        // A crit needs the bot airborne, falling and not in water.
        boolean crit = !this.field_70122_E && this.field_70181_x < 0 && !this.func_70090_H();
        if (crit) dmg *= 1.5f;
        if (this.hitVisible(p, dmg, reach)) {
            // A landed hit adds knockback along the bot's yaw, 0.30 with a sprint-reset roll and
            // 0.10 without.
            boolean wtap = this.field_70146_Z.nextFloat() < lerp(s, 0.2, 0.45, 0.75);
            float yaw = this.field_70177_z * (float)Math.PI / 180;
            double kb = wtap ? 0.30 : 0.10;
            p.func_70024_g(-MathHelper.func_76126_a(yaw) * kb, 0.02, MathHelper.func_76134_b(yaw) * kb);
            p.field_70133_I = true;
            if (crit)
                ((WorldServer)this.field_70170_p).func_175739_a(EnumParticleTypes.CRIT,
                        p.field_70165_t, p.field_70163_u + p.field_70131_O * 0.6, p.field_70161_v,
                        12, 0.3, 0.4, 0.3, 0.15, new int[0]);
            AiDuel.onBotHitPlayer(crit);
        }
    }
    /**
     * Team-game swings use the same cadence and aim rolls as duelHit but need the sword in hand
     * (not eating). Damage is 4 to 7 by sword tier, plus 1.25 when BedwarsSim.sharpBots() holds;
     * landed hits on humans go to BedwarsSim.onBotHit.
     */
    private void fightTick(EntityLivingBase p, double dp, int diff) {
        long now = this.field_70173_aa;
        float sk = BedwarsSim.skill();
        double reach = lerp(sk, 2.7, 2.9, 3.0);
        if (now < this.nextHit || now - this.seenAt < this.reactTicks
                || this.heldKind == 2 || dp > reach + 1.5) return;
        double cps = Math.max(3, Math.min(15, lerp(sk, 6, 8.5, 11) + this.pCps + this.field_70146_Z.nextGaussian() * 1.3));
        this.nextHit = now + Math.max(1, Math.round(20.0 / cps))
                + (this.field_70146_Z.nextFloat() < 0.04f ? 6 + this.field_70146_Z.nextInt(8) : 0);
        this.func_71038_i();
        if (!TrainingContact.reachable(this, p, reach)) return;
        float yawTo = (float)Math.toDegrees(Math.atan2(p.field_70161_v - this.field_70161_v,
                p.field_70165_t - this.field_70165_t)) - 90;
        float off = Math.abs(MathHelper.func_76142_g(yawTo - this.field_70759_as));
        if (off > 30) return;
        float aim = (float)lerp(sk, 0.5, 0.68, 0.85) * (off > 15 ? 0.6f : 1f);
        if (this.field_70146_Z.nextFloat() > aim) return;
        float[] dmg = {4, 5, 6, 7};
        float d = dmg[Math.max(0, this.swordTier)] + (BedwarsSim.sharpBots() ? 1.25f : 0);
        boolean crit = !this.field_70122_E && this.field_70181_x < 0 && !this.func_70090_H();
        if (crit) d *= 1.5f;
        if (this.hitVisible(p, d, reach)) {
            boolean wtap = this.field_70146_Z.nextFloat() < lerp(sk, 0.2, 0.45, 0.75);
            float yaw = this.field_70177_z * (float)Math.PI / 180;
            double kb = wtap ? 0.30 : 0.10;
            p.func_70024_g(-MathHelper.func_76126_a(yaw) * kb, 0.02, MathHelper.func_76134_b(yaw) * kb);
            p.field_70133_I = true;
            if (crit) {
                nCrit++;
                ((WorldServer)this.field_70170_p).func_175739_a(EnumParticleTypes.CRIT,
                        p.field_70165_t, p.field_70163_u + p.field_70131_O * 0.6, p.field_70161_v,
                        12, 0.3, 0.4, 0.3, 0.15, new int[0]);
            }
            if (human(p)) BedwarsSim.onBotHit(this, d);
        }
    }


    /**
     * On ground, checks the spots 0.45 and 0.9 blocks ahead at floor level (one lower when the bot
     * already stands over an open block). An open spot with nothing within 5 below is bridged by
     * one placement, which returns false to stop walking this tick, as does having no blocks, the
     * cooldown or heights outside y0-1 to y0+25.
     */
    private boolean safeAhead(WorldServer w, double nx, double nz, int diff) {
        if (!this.field_70122_E) return true;
        int floorY = MathHelper.func_76128_c(this.field_70163_u - 0.01);
        if (w.func_175623_d(new BlockPos(this.field_70165_t, floorY, this.field_70161_v))) floorY--;
        for (double s : new double[]{0.45, 0.9}) {
            BlockPos f = new BlockPos(this.field_70165_t + nx * s, floorY,
                    this.field_70161_v + nz * s);
            if (!w.func_175623_d(f)) continue;
            boolean ground = false;
            for (int k = 1; k <= 5 && !ground; k++)
                ground = !w.func_175623_d(f.func_177979_c(k));
            if (ground) continue;
            if (f.func_177956_o() < BedwarsSim.y0() - 1 || f.func_177956_o() > BedwarsSim.y0() + 25) return false;
            if (this.field_70173_aa < this.nextPlace || this.blocks <= 0) return false;
            this.blocks--;
            // Placement gap 9, 6 or 4 ticks by difficulty plus 0–2, with a 3% pause of 12 to 26
            // ticks.
            int[] gap = {9, 6, 4};
            this.nextPlace = this.field_70173_aa + gap[diff] + this.field_70146_Z.nextInt(3)
                    + (this.field_70146_Z.nextFloat() < 0.03f ? 12 + this.field_70146_Z.nextInt(15) : 0);
            this.bridgeUntil = this.field_70173_aa + 14;
            this.func_70095_a(true);
            this.hold(1);
            this.getLookHelper().setLookPosition(f.func_177958_n() + 0.5, f.func_177956_o() + 0.5,
                    f.func_177952_p() + 0.5, 30, 40);
            w.func_180501_a(f, Blocks.field_150325_L.func_176203_a(this.team.dye.func_176765_a()), 3);
            nBridge++;
            w.func_72908_a(f.func_177958_n() + 0.5, f.func_177956_o() + 0.5, f.func_177952_p() + 0.5,
                    "step.cloth", 1f, 0.8f);
            this.func_71038_i();
            return false;
        }
        return true;
    }

    /**
     * Steps 0.2 blocks from the eyes toward a point 0.3 above the bed's base, up to 5.5 blocks. It
     * mines the bed when reached, or the first non-open block that is not a map block; it gives up
     * on map blocks in between.
     */
    private boolean digTowardBed(WorldServer w, BlockPos bedPos, int diff) {
        if (bedPos == null) return false;
        Vec3 eye = new Vec3(this.field_70165_t, this.field_70163_u + this.func_70047_e(), this.field_70161_v);
        Vec3 to = new Vec3(bedPos.func_177958_n() + 0.5, bedPos.func_177956_o() + 0.3, bedPos.func_177952_p() + 0.5);
        Vec3 d = to.func_178788_d(eye);
        double len = d.func_72433_c();
        if (len > 5.5) return false;
        Vec3 step = new Vec3(d.field_72450_a / len * 0.2, d.field_72448_b / len * 0.2,
                d.field_72449_c / len * 0.2);
        Vec3 c = eye;
        for (double s = 0; s < len + 0.5; s += 0.2) {
            BlockPos q = new BlockPos(c);
            IBlockState st = w.func_180495_p(q);
            Block b = st.func_177230_c();
            if (b == Blocks.field_150324_C) {
                this.getLookHelper().setLookPosition(to.field_72450_a, to.field_72448_b, to.field_72449_c, 30, 30);
                this.mine(w, q, st, diff);
                return true;
            }
            if (b != Blocks.field_150350_a && !BedwarsSim.isMapBlock(q)) {
                this.getLookHelper().setLookPosition(q.func_177958_n() + 0.5, q.func_177956_o() + 0.5,
                        q.func_177952_p() + 0.5, 30, 30);
                this.mine(w, q, st, diff);
                return true;
            }
            c = c.func_178787_e(step);
        }
        return false;
    }

    /**
     * Checks head height first, then feet, 0.9 blocks ahead; skips open spots, the bed and map
     * blocks.
     */
    private boolean digForward(WorldServer w, double nx, double nz, int diff) {
        for (int up = 1; up >= 0; up--) {
            BlockPos q = new BlockPos(this.field_70165_t + nx * 0.9, this.field_70163_u + up + 0.1,
                    this.field_70161_v + nz * 0.9);
            IBlockState st = w.func_180495_p(q);
            if (st.func_177230_c() == Blocks.field_150350_a || st.func_177230_c() == Blocks.field_150324_C
                    || BedwarsSim.isMapBlock(q)) continue;
            this.mine(w, q, st, diff);
            return true;
        }
        return false;
    }

    /**
     * Switching blocks resets progress and clears the old overlay. Each call adds 1/ticks, with
     * ticks from breakTicks scaled 1.6 to 1.0 by skill and tripled under that potion. A block of 8
     * at skill 1 takes 10 calls; the bed goes to BedwarsSim.botBreaksBed and others are removed
     * with effect 2001.
     */
    private void mine(WorldServer w, BlockPos q, IBlockState st, int diff) {
        if (!q.equals(this.mining)) {
            this.stopMining(w);
            this.mining = q;
            this.mineProgress = 0;
        }
        if (this.field_70173_aa % 5 == 0) this.func_71038_i();
        float ticks = breakTicks(st.func_177230_c())
                * (float)lerp(BedwarsSim.skill(), 1.6, 1.2, 1.0)
                * (this.func_70644_a(Potion.field_76419_f) ? 3f : 1f);
        this.mineProgress += 1f / ticks;
        w.func_175715_c(this.func_145782_y(), q, (int)(this.mineProgress * 10f));
        if (this.mineProgress >= 1f) {
            w.func_175715_c(this.func_145782_y(), q, -1);
            this.mining = null;
            this.mineProgress = 0;
            if (st.func_177230_c() == Blocks.field_150324_C) BedwarsSim.botBreaksBed(this, q);
            else {

                w.func_175718_b(2001, q, Block.func_176210_f(st));
                w.func_175698_g(q);
            }
        }
    }

    private void stopMining(WorldServer w) {
        if (this.mining != null) w.func_175715_c(this.func_145782_y(), this.mining, -1);
        this.mining = null;
        this.mineProgress = 0;
    }

    /**
     * Break time in calls per block type; unlisted blocks take 20.
     */
    private static float breakTicks(Block b) {
        if (b == Blocks.field_150325_L) return 8;
        if (b == Blocks.field_150344_f) return 22;
        if (b == Blocks.field_150377_bs) return 28;
        if (b == Blocks.field_150406_ce || b == Blocks.field_150405_ch) return 18;
        if (b == Blocks.field_150399_cn || b == Blocks.field_150359_w) return 10;
        if (b == Blocks.field_150343_Z) return 180;
        if (b == Blocks.field_150324_C) return 10;
        return 20;
    }

    /**
     * Leather armor gets the team's rgb colour; other items are returned plain.
     */
    private ItemStack colored(Item item) {
        ItemStack s = new ItemStack(item);
        if (item instanceof ItemArmor
                && ((ItemArmor)item).func_82812_d() == ItemArmor.ArmorMaterial.LEATHER)
            ((ItemArmor)item).func_82813_b(s, this.team.rgb);
        return s;
    }

}
