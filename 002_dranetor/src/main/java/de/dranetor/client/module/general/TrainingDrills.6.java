package de.dranetor.client.module.general;
import de.dranetor.client.core.Module;
import de.dranetor.client.setting.BoolSetting;
import de.dranetor.client.setting.ModeSetting;
import de.dranetor.client.setting.SliderSetting;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import net.minecraft.block.state.IBlockState;
import net.minecraft.enchantment.Enchantment;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.init.Blocks;
import net.minecraft.init.Items;
import net.minecraft.item.EnumDyeColor;
import net.minecraft.item.ItemStack;
import net.minecraft.potion.Potion;
import net.minecraft.potion.PotionEffect;
import net.minecraft.util.BlockPos;
import net.minecraft.world.WorldServer;

/**
 * Übungsraum für gezieltes BedWars-Techniktraining: baut pro Runde einen
 * kleinen Aufbau in der Welt, gibt das passende Material und zählt Versuche.
 */
public final class TrainingDrills extends Module {

    /**
     * Proof state for the current round. round() resets it, with settings that depend on the
     * drill.
     */
    private static final TechniqueProof PROOF = new TechniqueProof();
    /**
     * The per-round flags and sets from here to parkourAir are cleared at the start of every
     * round.
     */
    private static boolean waterTouched;
    private static boolean pearlLanded;
    private static boolean bedMined;
    /**
     * These sets are backed by ConcurrentHashMap, so they can be added to and cleared at the same
     * time without an external lock.
     */
    private static final Set<BlockPos> OWN_PLACED = Collections.newSetFromMap(new ConcurrentHashMap<>());
    private static final Set<BlockPos> OWN_BROKEN = Collections.newSetFromMap(new ConcurrentHashMap<>());
    private static final Set<Integer> LADDER_LEVELS = Collections.newSetFromMap(new ConcurrentHashMap<>());
    private static int parkourStep;
    private static boolean parkourAir;
    static final SliderSetting LAYERS = new SliderSetting("layers", "Schichten", 1.0, 3.0, 1.0, 2.0);
    /**
     * A value below 1 picks a random variant from 1 to 100 each round. Values from 1 up select
     * that variant.
     */
    static final SliderSetting VARIANT = new SliderSetting("bedVariant", "Verteidigung", 0.0, 100.0, 1.0, 0.0);
    /**
     * Holds variant 1 until a bed-break or self-block round picks one.
     */
    private static volatile BedDefenses.Variant variant = BedDefenses.get(1);
    static final SliderSetting TOWER_H = new SliderSetting("towerH", "H\u00f6he", 10.0, 40.0, 5.0, 20.0);
    static final SliderSetting BACK_LEN = new SliderSetting("backLen", "L\u00e4nge", 10.0, 60.0, 5.0, 25.0);
    static final SliderSetting STAIR_LEN = new SliderSetting("stairLen", "Treppen-Strecke", 12.0, 32.0, 4.0, 16.0);
    static final SliderSetting LADDER_H = new SliderSetting("ladderH", "Wandh\u00f6he", 8.0, 24.0, 4.0, 12.0);
    /**
     * Unit step along x/z for the straight bridge and the back bridge. It starts along +x.
     */
    private static int bdx = 1;
    private static int bdz;
    private static int lookTicks, forwardTicks;
    /**
     * Guide direction toward the destination, as a unit vector on x/z. For example, a diagonal
     * gives (±0.707, ±0.707).
     */
    private static double gux = 1, guz;
    static final SliderSetting MLG_H = new SliderSetting("mlgH", "Fallh\u00f6he bis", 12.0, 40.0, 2.0, 26.0);
    static final BoolSetting MLG_SLOT = new BoolSetting("mlgSlot", "Eimer in zuf\u00e4lligem Slot", true);
    static final SliderSetting PEARL_D = new SliderSetting("pearlD", "Entfernung", 12.0, 40.0, 2.0, 22.0);
    static final SliderSetting TNT_D = new SliderSetting("tntD", "Abstand", 5.0, 12.0, 1.0, 7.0);
    static final SliderSetting FB_D = new SliderSetting("fbD", "Abstand", 5.0, 16.0, 1.0, 9.0);
    static final BoolSetting VARY = new BoolSetting("vary", "Mehr Abwechslung", true);
    static final SliderSetting TRAP_SIZE = new SliderSetting("trapSize", "Gr\u00f6\u00dfe", 1.0, 3.0, 1.0, 2.0);
    static final ModeSetting TIER = new ModeSetting("toolTier", "Werkzeug-Stufe",
            new String[]{"Holz", "Eisen", "Gold", "Diamant"}, "Eisen");
    static final ModeSetting BI_MODE = new ModeSetting("blockinMode", "Aufbau",
            new String[]{"Verteidigung nachbauen", "Frei zudecken"}, "Verteidigung nachbauen");
    static final SliderSetting BI_VARIANT = new SliderSetting("blockinVariant", "Verteidigung", 0.0, 100.0, 1.0, 0.0);
    /**
     * Each round builds a new map and swaps it in whole. A map is never changed after it is
     * published.
     */
    private static volatile Map<BlockPos, BedDefenses.Mat> required = Collections.emptyMap();
    private static volatile BedDefenses.Variant biVariant = BedDefenses.get(1);
    static final ModeSetting SB_MODE = new ModeSetting("selfMode", "Block-in",
            new String[]{"Am gegnerischen Bett", "Nur einbauen"}, "Am gegnerischen Bett");
    static final BoolSetting SB_JUMP = new BoolSetting("selfJump", "Mit Sprungkraft (Invis)", false);
    private static volatile boolean blockedIn;
    private static volatile boolean reactionPending;
    private static volatile long nextPush;
    private static final Random RNG = new Random();
    private static volatile Drill drill = Drill.NONE;

    /** Startfeld des Raums. */
    private static int bx = 0, bz = 0, y0 = 100;

    private static volatile int score, tries, round;
    private static volatile boolean hurt;
    // Positions the player has to work on in the current round
    private static volatile List<BlockPos> targets = Collections.emptyList();
    private static int tx, tz;        // destination
    private static volatile int ty;   // height of the destination
    private static volatile int cur;  // current course size
    /**
     * These defaults match an unvaried trap at the default size 2: radius 2 and top 2 + 2 = 4.
     */
    private static volatile int trapR = 2;
    private static volatile int trapTop = 4;
    private static volatile int pdir;
    private static final EnumDyeColor[] TEAMS = {EnumDyeColor.RED, EnumDyeColor.BLUE, EnumDyeColor.LIME,
            EnumDyeColor.YELLOW, EnumDyeColor.CYAN, EnumDyeColor.WHITE, EnumDyeColor.PINK, EnumDyeColor.GRAY};
    private static final EnumDyeColor[] FLOORS = {EnumDyeColor.GRAY, EnumDyeColor.SILVER, EnumDyeColor.BROWN,
            EnumDyeColor.WHITE, EnumDyeColor.BLACK};

    /** Resets the round state, clears the area, builds the drill and hands out its material. */
    private static void round(EntityPlayerMP sp, WorldServer w, Drill d) {

        // Only MLG, TNT and fireball pass a nonzero first value and true as the third argument.
        // Every other drill passes 0 and false.
        PROOF.reset(
            d == Drill.MLG ? 4 : d == Drill.TNT || d == Drill.FIREBALL ? 48 : 0,
            0,
            d == Drill.MLG || d == Drill.TNT || d == Drill.FIREBALL
        );
        waterTouched = false;
        bedMined = false;
        pearlLanded = false;
        OWN_PLACED.clear();
        OWN_BROKEN.clear();
        LADDER_LEVELS.clear();
        parkourStep = 0;
        parkourAir = false;
        // This checks the outgoing drill, not d. It has to run before clear(w), or the layout it
        // saves would already be gone.
        if(drill == Drill.BEDBREAK) saveLayout(sp);

        clear(w);

        List<BlockPos> tg = new ArrayList<>();

        sp.field_71071_by.func_174888_l();
        sp.func_70606_j(sp.func_110138_aP());
        sp.func_71024_bL().func_75122_a(20, 20.0F);
        sp.func_70066_B();
        haste(sp, d == Drill.BEDBREAK || d == Drill.TRAP || d == Drill.SELFBLOCK);
        hurt = false;
        required = Collections.emptyMap();
        reactionPending = false;
        // Only these drills restart the score every round. TNT and fireball restart it only when
        // the distance changes. The rest keep counting.
        if(d == Drill.REPAIR || d == Drill.TOOLRUN || d == Drill.REACTION
                || d == Drill.SLALOM || d == Drill.DESCENT) score = 0;
        // While the assessment is building, the course is never varied, whatever VARY or a duel
        // says.
        boolean vary = !SkillAssessment.building() && (VARY.on() || DrillDuel.active());
        int y = y0;

        switch(d) {

            case TOWER: {

                int max = (int)TOWER_H.value();

                // The varied height is 10 + [0, max-9), which gives 10..max. For example, max 20
                // gives 10..20. Math.max keeps the bound of nextInt positive.
                cur = courseSize(max, 10, 5, vary ? (10 + RNG.nextInt(Math.max(1, max - 9))) : max);
                set(w, new BlockPos(bx, y, bz), clay(EnumDyeColor.LIME));

                // The gold target sits beside the top; its side varies per round.
                int[][] sides = {{2, 0}, {-2, 0}, {0, 2}, {0, -2}};
                // An unvaried round always puts the gold at +2 on x.
                int[] s = sides[vary ? RNG.nextInt(4) : 0];

                set(w, new BlockPos(bx + s[0], y + 1 + cur, bz + s[1]), Blocks.field_150340_R.func_176223_P());
                grow(bx, y + cur + 4, bz);
                give(sp, 0, new ItemStack(Blocks.field_150325_L, 64,
                    (vary ? TEAMS[RNG.nextInt(TEAMS.length)] : EnumDyeColor.WHITE).func_176765_a()));
                tp(sp, bx + 0.5, y + 1, bz + 0.5, vary ? RNG.nextInt(4) * 90.0F : 0.0F);
                // Halving the side offset gives a unit guide vector. For example, {0, -2} becomes
                // (0, -1).
                gux = s[0] / 2.0; guz = s[1] / 2.0;
                DrillGhosts.prepare("tower" + cur);
                break;
            }

            case MLG: {

                int r = vary ? (1 + RNG.nextInt(4)) : 4;   // platform radius
                int ox = vary ? (RNG.nextInt(7) - 3) : 0;  // platform offset
                int oz = vary ? (RNG.nextInt(7) - 3) : 0;

                IBlockState[] floors = {
                    Blocks.field_150348_b.func_176223_P(),    // stone
                    wool(EnumDyeColor.WHITE),
                    Blocks.field_150344_f.func_176223_P(),    // oak planks
                    clay(EnumDyeColor.GRAY),
                    Blocks.field_150377_bs.func_176223_P()    // end stone
                };

                platform(w, bx + ox, bz + oz, r, floors[vary ? RNG.nextInt(floors.length) : 0]);
                // The fall height is random in 12..MLG_H even when the round is not varied. For
                // example, 26 gives 12 + [0, 15), so 12..26.
                int h = courseSize((int)MLG_H.value(), 12, 2, 12 + RNG.nextInt(Math.max(1, (int)MLG_H.value() - 11)));
                // The bucket slot is random over the hotbar (0..8) whenever MLG_SLOT is on,
                // independent of vary.
                give(sp, MLG_SLOT.on() ? RNG.nextInt(9) : 0, new ItemStack(Items.field_151131_as));
                grow(bx, y + h + 2, bz);
                // Keeps the player's current yaw, so the fall direction is not reset.
                tp(sp, bx + 0.5, y + 1 + h, bz + 0.5, sp.field_70177_z);
                break;
            }

            case DIAGONAL: {

                int sx = vary && RNG.nextBoolean() ? -1 : 1;
                int sz = vary && RNG.nextBoolean() ? -1 : 1;
                // A varied length is scaled by 0.75..1.25 before courseSize.
                double len = courseSize((int)diagonalLength(), 10, 5, (int)Math.round(diagonalLength() * (vary ? (0.75 + RNG.nextDouble() * 0.5) : 1.0)));
                // k is the length of each axis leg. For example, len 20 gives k = round(14.14) =
                // 14. The minimum is 6.
                int k = Math.max(6, (int)Math.round(len / Math.sqrt(2)));
                // The reported size is the true diagonal rounded to a multiple of 5, at least 10.
                // For example, 14·√2 = 19.8 gives 20.
                cur = Math.max(10, (int)Math.round(k * Math.sqrt(2) / 5.0) * 5);
                platform(w, bx, bz, 2, wool(EnumDyeColor.LIME));
                tx = bx + sx * k;
                tz = bz + sz * k;
                platform(w, tx, tz, 2, Blocks.field_150340_R.func_176223_P());

                EnumDyeColor team = vary ? TEAMS[RNG.nextInt(TEAMS.length)] : EnumDyeColor.WHITE;

                give(sp, 0, new ItemStack(Blocks.field_150325_L, 64, team.func_176765_a()));
                give(sp, 1, new ItemStack(Blocks.field_150325_L, 64, team.func_176765_a()));
                tp(sp, bx + 0.5, y + 1, bz + 0.5, yawTo(sx, sz));
                gux = sx / Math.sqrt(2); guz = sz / Math.sqrt(2);
                if(!SkillAssessment.building()) DrillGhosts.prepare("diag" + cur);
                break;
            }

            case BACKBRIDGE: {

                int[][] dirs = {{1, 0}, {-1, 0}, {0, 1}, {0, -1}};
                int[] dir = dirs[vary ? RNG.nextInt(4) : 0];

                bdx = dir[0];
                bdz = dir[1];
                double blen = courseSize((int)BACK_LEN.value(), 10, 5, (int)Math.round(BACK_LEN.value() * (vary ? (0.75 + RNG.nextDouble() * 0.5) : 1.0)));
                // The length is rounded to a multiple of 5, at least 10. For example, 27 gives
                // round(5.4)·5 = 25.
                cur = Math.max(10, (int)Math.round(blen / 5.0) * 5);
                platform(w, bx, bz, 1, wool(EnumDyeColor.LIME));
                tx = bx + bdx * (cur + 2);
                tz = bz + bdz * (cur + 2);
                platform(w, tx, tz, 1, Blocks.field_150340_R.func_176223_P());

                EnumDyeColor teamb = vary ? TEAMS[RNG.nextInt(TEAMS.length)] : EnumDyeColor.WHITE;

                give(sp, 0, new ItemStack(Blocks.field_150325_L, 64, teamb.func_176765_a()));
                give(sp, 1, new ItemStack(Blocks.field_150325_L, 64, teamb.func_176765_a()));
                // The look and forward counters start at zero for each back-bridge round.
                lookTicks = 0;
                forwardTicks = 0;
                // The player starts facing away from the destination.
                tp(sp, bx + 0.5, y + 1, bz + 0.5, yawTo(-bdx, -bdz));
                gux = bdx;
                guz = bdz;
                DrillGhosts.prepare("back" + cur);
                break;
            }

            case STRAIGHT: {

                int[][] fdirs = {{1, 0}, {-1, 0}, {0, 1}, {0, -1}};
                int[] fdir = fdirs[vary ? RNG.nextInt(4) : 0];

                bdx = fdir[0];
                bdz = fdir[1];
                double flen = courseSize((int)straightLength(), 10, 5, (int)Math.round(straightLength() * (vary ? (0.75 + RNG.nextDouble() * 0.5) : 1.0)));
                cur = Math.max(10, (int)Math.round(flen / 5.0) * 5);
                platform(w, bx, bz, 1, wool(EnumDyeColor.LIME));
                tx = bx + bdx * (cur + 2);
                tz = bz + bdz * (cur + 2);
                platform(w, tx, tz, 1, Blocks.field_150340_R.func_176223_P());

                EnumDyeColor fteam = vary ? TEAMS[RNG.nextInt(TEAMS.length)] : EnumDyeColor.WHITE;

                give(sp, 0, new ItemStack(Blocks.field_150325_L, 64, fteam.func_176765_a()));
                give(sp, 1, new ItemStack(Blocks.field_150325_L, 64, fteam.func_176765_a()));
                tp(sp, bx + 0.5, y + 1, bz + 0.5, yawTo(bdx, bdz));
                gux = bdx;
                guz = bdz;
                if(!SkillAssessment.building()) DrillGhosts.prepare("straight" + cur);
                break;
            }

            case STAIRBRIDGE: {

                // The destination sits higher: the bridge has to climb.
                int[][] sdirs = {{1, 0}, {-1, 0}, {0, 1}, {0, -1}};
                int[] sdir = sdirs[vary ? RNG.nextInt(sdirs.length) : 0];
                // This drill never varies the length, and it ignores vary for everything except
                // the direction.
                cur = courseSize((int)STAIR_LEN.value(), 12, 4, (int)STAIR_LEN.value());

                tx = bx + sdir[0] * (cur + 2);
                tz = bz + sdir[1] * (cur + 2);
                // The rise is half the run, rounded down by integer division. For example, 16
                // forward gives 8 up.
                ty = y + cur / 2;

                platform(w, bx, bz, 1, wool(EnumDyeColor.LIME));
                platform(w, tx, ty, tz, 1, Blocks.field_150340_R.func_176223_P());

                give(sp, 0, new ItemStack(Blocks.field_150325_L, 64, EnumDyeColor.WHITE.func_176765_a()));
                give(sp, 1, new ItemStack(Blocks.field_150325_L, 64, EnumDyeColor.WHITE.func_176765_a()));
                tp(sp, bx + 0.5, y + 1, bz + 0.5, yawTo(sdir[0], sdir[1]));
                break;
            }

            case LADDER:

                // ty is the wall's top row. The gold row at ty replaces that row's stone bricks.
                cur = (int)LADDER_H.value();
                tx = bx; tz = bz + 3; ty = y + cur;   // destination on top of the wall

                platform(w, bx, bz, 2, wool(EnumDyeColor.LIME));

                // The wall: three blocks wide, topped by a row of gold.
                for(int dy = 1; dy <= cur; dy++) for(int dx = -1; dx <= 1; dx++) {

                    set(w, new BlockPos(tx + dx, y + dy, tz), Blocks.field_150417_aV.func_176223_P());
                }
                // This must run after the wall loop, or the wall would overwrite the gold.
                for(int dx = -1; dx <= 1; dx++) set(w, new BlockPos(tx + dx, ty, tz), Blocks.field_150340_R.func_176223_P());

                give(sp, 0, new ItemStack(Blocks.field_150468_ap, 64));
                // The player starts between the platform centre and the wall, which is at bz + 3.
                tp(sp, bx + 0.5, y + 1, bz + 1.5, 0.0F);
                break;

            case REPAIR: {

                // A row of holes to close as fast as possible.
                platform(w, bx, bz, 1, wool(EnumDyeColor.LIME));
                Map<BlockPos, BedDefenses.Mat> req = new LinkedHashMap<>();

                // Spots x = 4, 8, …, 24 become six holes. The row stops at 27, leaving 28 open
                // before the destination platform.
                for(int x = 2; x <= 27; x++) {

                    BlockPos p = new BlockPos(bx + x, y, bz);

                    // Most of the row is intact; every fourth spot is a hole.
                    if(x % 4 == 0) {

                        tg.add(p);
                        req.put(p, BedDefenses.Mat.WOOL);
                        grow(p.func_177958_n(), p.func_177956_o(), p.func_177952_p());
                    }
                    else set(w, p, Blocks.field_150417_aV.func_176223_P());
                }
                required = req;

                // The destination platform has radius 1 around x = 29, so its edge covers the gap
                // at 28.
                tx = bx + 29; tz = bz; ty = y;               // destination at the row's end

                platform(w, tx, tz, 1, Blocks.field_150340_R.func_176223_P());
                give(sp, 0, new ItemStack(Blocks.field_150325_L, 64));
                give(sp, 1, new ItemStack(Items.field_151097_aZ));
                tp(sp, bx + 0.5, y + 1, bz + 0.5, -90.0F);   // turned toward the row
                break;
            }

            case TOOLRUN:
            case SLALOM: {

                // Six gates of bedrock along a lane. The tool run blocks each gate's
                // middle with wool, planks or end stone; the slalom leaves a side gap
                // with a marked floor block.
                boolean square = d == Drill.TOOLRUN;
                // The lane is 3 wide for the tool run and 9 wide for the slalom. Gates stand at x
                // = 4, 8, …, 24.
                int half = square ? 1 : 4;
                for(int x = -1; x <= 30; x++) for(int z = -half; z <= half; z++)
                    set(w, new BlockPos(bx + x, y, bz + z), Blocks.field_150417_aV.func_176223_P());
                for(int gate = 1; gate <= 6; gate++) {
                    int x = gate * 4;
                    // The slalom gap switches sides, +2 on odd gates and −2 on even gates. The
                    // tool run keeps the middle column.
                    int gap = square ? 0 : (gate % 2 == 0 ? -2 : 2);
                    for(int z = -half; z <= half; z++) for(int h = 1; h <= 3; h++) {
                        if(z != gap) set(w, new BlockPos(bx + x, y + h, bz + z), Blocks.field_150357_h.func_176223_P());
                        else if(square && h <= 2) {
                            BlockPos p = new BlockPos(bx + x, y + h, bz);
                            // The materials cycle by gate: gates 1 and 4 get wool, 2 and 5 get
                            // planks, 3 and 6 get end stone. Only heights 1–2 are filled, so the
                            // middle of row 3 stays open.
                            IBlockState mat = gate % 3 == 1 ? wool(EnumDyeColor.WHITE)
                                : gate % 3 == 2 ? Blocks.field_150344_f.func_176223_P() : Blocks.field_150377_bs.func_176223_P();
                            set(w, p, mat); tg.add(p);
                        }
                    }
                    // In the slalom, the marked floor block under each gap is the target.
                    if(!square) {
                        BlockPos p = new BlockPos(bx + x, y, bz + gap);
                        set(w, p, wool(EnumDyeColor.CYAN)); tg.add(p);
                    }
                }
                // The gold block replaces the stone-brick floor at x = 29.
                tx = bx + 29; tz = bz; ty = y;
                set(w, new BlockPos(tx, y, tz), Blocks.field_150340_R.func_176223_P());
                if(square) {
                    give(sp, 0, new ItemStack(Items.field_151097_aZ)); // shears — wool
                    give(sp, 1, new ItemStack(Items.field_151036_c));  // axe — planks
                    give(sp, 2, new ItemStack(Items.field_151035_b));  // pickaxe — end stone
                }
                tp(sp, bx + 0.5, y + 1, bz + 0.5, -90.0F);
                break;
            }

            case DESCENT: {

                // Six steps, each two lower and offset sideways; the last one is gold.
                platform(w, bx, bz, 1, wool(EnumDyeColor.LIME));
                for(int i = 1; i <= 6; i++) {

                    // Step i sits at x = 4i and 2i lower, alternating +1 and −1 on z. The sixth
                    // step ends at y − 12, which is ty below.
                    BlockPos p = new BlockPos(bx + i * 4, y - i * 2, bz + (i % 2 == 0 ? -1 : 1));

                    set(w, p, i == 6 ? Blocks.field_150340_R.func_176223_P() : wool(EnumDyeColor.CYAN));
                    tg.add(p);
                }

                // This must stay equal to the last step's height, y − 6·2.
                ty = y - 12;
                tp(sp, bx + 0.5, y + 1, bz + 0.5, -90.0F);
                // This repeats the position with a pitch of 35, so the player starts looking down
                // at the chain.
                sp.field_71135_a.func_147364_a(bx + 0.5, y + 1, bz + 0.5, -90.0F, 35.0F);   // look down the chain
                break;
            }

            case PEARL: {

                // A platform as start; the target lies at a random angle, distance and height
                platform(w, bx, bz, 1, wool(EnumDyeColor.LIME));

                // The angle is in ±60° for a varied round and ±40° otherwise. Angle 0 points along
                // +z, because sin gives x and cos gives z.
                double a = Math.toRadians(RNG.nextDouble() * (vary ? 120 : 80) - (vary ? 60 : 40));
                // A varied round scales the distance by 0.7..1.3 before courseSize.
                double dist = courseSize((int)PEARL_D.value(), 12, 2, (int)Math.round(PEARL_D.value() * (vary ? (0.7 + RNG.nextDouble() * 0.6) : 1.0)));

                cur = (int)Math.round(dist);
                tx = bx + (int)Math.round(Math.sin(a) * dist);
                tz = bz + (int)Math.round(Math.cos(a) * dist);
                // A varied round moves the target height by −3..+3.
                ty = y + (vary ? (RNG.nextInt(7) - 3) : 0);

                // The white radius 2 is laid first. The yellow radius 1 then overwrites the
                // middle, and the gold block tops the centre.
                platform(w, tx, ty, tz, 2, wool(EnumDyeColor.WHITE));
                platform(w, tx, ty, tz, 1, wool(EnumDyeColor.YELLOW));
                set(w, new BlockPos(tx, ty, tz), Blocks.field_150340_R.func_176223_P());
                give(sp, 0, new ItemStack(Items.field_151079_bi, 16));
                // This must match the pearl count handed out in slot 0.
                pearlsBefore = 16;
                tp(sp, bx + 0.5, y + 1, bz + 0.5, yawTo(tx - bx, tz - bz));
                break;
            }

            case BOW: {

                platform(w, bx, bz, 2, clay(EnumDyeColor.GRAY));
                ItemStack bow = new ItemStack(Items.field_151031_f);

                bow.func_77966_a(Enchantment.field_77342_w, 1);   // infinity
                give(sp, 0, bow);
                // Slot 9 is the first slot outside the hotbar. A single arrow is enough with the
                // enchantment above.
                give(sp, 9, new ItemStack(Items.field_151032_g)); // one arrow
                placeBowTarget(w);
                tp(sp, bx + 0.5, y + 1, bz + 0.5, 0.0F);
                break;
            }

            case PARKOUR:

                // An unvaried round reuses the previous seed and direction, so the same course is
                // built again.
                if(vary) { parkourSeed = RNG.nextLong(); pdir = RNG.nextInt(4); }
                buildParkour(w);
                tp(sp, bx + 0.5, y + 1, bz + 0.5, pdir * 90.0F);
                break;

            case TNT: {

                int[][] dirs = {{0, 1}, {1, 0}, {0, -1}, {-1, 0}};
                int[] dir = dirs[vary ? RNG.nextInt(4) : 0];
                // Before courseSize, the distance is clamped to 4..13. A varied round adds −2..+2
                // first.
                int dist = courseSize((int)TNT_D.value(), 5, 1, Math.max(4, Math.min(13, (int)TNT_D.value() + (vary ? (RNG.nextInt(5) - 2) : 0))));

                // A new distance starts a new count.
                if(cur != dist) { tries = 0; score = 0; }
                cur = dist;
                // A varied round moves the target height by −1..+2.
                ty = y + (vary ? (RNG.nextInt(4) - 1) : 0);
                tx = bx + dir[0] * dist;
                tz = bz + dir[1] * dist;
                platform(w, bx, bz, 1, Blocks.field_150343_Z.func_176223_P());
                platform(w, tx, ty, tz, 1, Blocks.field_150343_Z.func_176223_P());
                give(sp, 0, new ItemStack(Blocks.field_150335_W, 16));
                tp(sp, bx + 0.5, y + 1, bz + 0.5, yawTo(dir[0], dir[1]));
                break;
            }

            case FIREBALL: {

                int[][] fdirs2 = {{0, 1}, {1, 0}, {0, -1}, {-1, 0}};
                int[] fdir2 = fdirs2[vary ? RNG.nextInt(4) : 0];
                // The distance is clamped to 5..17. A varied round adds −2..+2 first.
                int fdist = courseSize((int)FB_D.value(), 5, 1, Math.max(5, Math.min(17, (int)FB_D.value() + (vary ? (RNG.nextInt(5) - 2) : 0))));

                if(cur != fdist) { tries = 0; score = 0; }
                cur = fdist;
                // A varied round moves the target height by −1..+3.
                ty = y + (vary ? (RNG.nextInt(5) - 1) : 0);
                tx = bx + fdir2[0] * fdist;
                tz = bz + fdir2[1] * fdist;
                platform(w, bx, bz, 1, Blocks.field_150343_Z.func_176223_P());
                platform(w, tx, ty, tz, 1, Blocks.field_150343_Z.func_176223_P());
                give(sp, 0, new ItemStack(Items.field_151059_bz, 16));
                tp(sp, bx + 0.5, y + 1, bz + 0.5, yawTo(fdir2[0], fdir2[1]));
                break;
            }

            case BLOCKIN: {

                // A bare bed on a floor; the player builds the defense around it.
                chooseBed(vary);
                platform(w, bx, bz, 8, clay(vary ? FLOORS[RNG.nextInt(FLOORS.length)] : EnumDyeColor.GRAY));
                bed(w);
                if(SkillAssessment.building() || BI_MODE.index() == 0) {
                    // Rebuild a defense variant: a fixed one (1..100) or a random one
                    // per round; the assessment always uses variant 26.
                    int nr = SkillAssessment.building() ? 26
                        : (int)Math.round(BI_VARIANT.value());

                    // A value below 1 draws a random variant from 1..100.
                    BedDefenses.Variant v = BedDefenses.get(nr < 1 ? (1 + RNG.nextInt(100)) : nr);
                    biVariant = v;

                    Map<BlockPos, BedDefenses.Mat> req = new LinkedHashMap<>();
                    Map<BedDefenses.Mat, Integer> count = new EnumMap<>(BedDefenses.Mat.class);

                    for(int l = 1; l <= v.layers.length; l++) for(BlockPos q : layer(l)) {

                        // Layers are looked up by offset from the field origin (bx, y0, bz), not
                        // by world position.
                        BedDefenses.Mat m = v.layers[l - 1].at(
                            q.func_177958_n() - bx, q.func_177956_o() - y0, q.func_177952_p() - bz, v.seed
                        );
                        req.put(q, m); count.put(m, (count.containsKey(m) ? count.get(m) : 0) + 1);
                        tg.add(q);
                    }
                    required = req;

                    // Material per type plus a small reserve (at least two), in stacks of up to 64.
                    List<ItemStack> kit = new ArrayList<>();
                    for(Map.Entry<BedDefenses.Mat, Integer> en : count.entrySet()) {

                        // The reserve is at least two, or a tenth of the count if larger. For
                        // example, 45 needed gives 49, and 130 gives 143.
                        int n = en.getValue() + Math.max(2, en.getValue() / 10);

                        // This splits the count into stacks of at most 64. For example, 143
                        // becomes 64, 64 and 15.
                        while(n > 0) {

                            ItemStack st = block(en.getKey(), v.team, Math.min(64, n));
                            kit.add(st);
                            n -= st.field_77994_a;
                        }
                    }
                    if(vary) Collections.shuffle(kit, RNG);
                    // At most 36 stacks are handed out. Any stacks beyond that are dropped.
                    for(int i = 0; i < kit.size() && i < 36; i++) give(sp, i, kit.get(i));
                    bedStart(sp, v.layers.length, vary);
                }
                else {
                    // Free cover: one of a few material kits, any layout over the configured layers.
                    required = Collections.emptyMap();
                    EnumDyeColor team = vary ? TEAMS[RNG.nextInt(TEAMS.length)] : EnumDyeColor.RED;
                    ItemStack wool = new ItemStack(Blocks.field_150325_L, 64, team.func_176765_a());
                    // The same wool stack object is listed in several kits. Only one kit is used
                    // per round.
                    ItemStack[][] kits = {
                        {wool, new ItemStack(Blocks.field_150344_f, 32),
                            new ItemStack(Blocks.field_150377_bs, 24),
                            new ItemStack(Blocks.field_150399_cn, 16, team.func_176765_a())},
                        {wool, new ItemStack(Blocks.field_150377_bs, 32)},
                        {new ItemStack(Blocks.field_150325_L, 48, team.func_176765_a()),
                            new ItemStack(Blocks.field_150344_f, 48)},
                        {wool, new ItemStack(Blocks.field_150406_ce, 32, team.func_176765_a()),
                            new ItemStack(Blocks.field_150399_cn, 16, team.func_176765_a())},
                        {new ItemStack(Blocks.field_150377_bs, 48), new ItemStack(Blocks.field_150344_f, 16),
                            new ItemStack(Blocks.field_150325_L, 24, team.func_176765_a())}
                    };
                    // An unvaried round always uses the first kit.
                    List<ItemStack> kit = new ArrayList<>(Arrays.asList(kits[vary ? RNG.nextInt(kits.length) : 0]));
                    if(vary) Collections.shuffle(kit, RNG);
                    for(int i = 0; i < kit.size(); i++) give(sp, i, kit.get(i));
                    // In free cover, every position of the configured layers counts as a target.
                    for(int l = 1; l <= (int)LAYERS.value(); l++) tg.addAll(layer(l));
                    bedStart(sp, (int)LAYERS.value(), vary);
                }
                break;
            }

            case BEDBREAK: {

                chooseBed(vary);

                int pickNr = (int)Math.round(VARIANT.value());
                BedDefenses.Variant v = BedDefenses.get(pickNr < 1 ? (1 + RNG.nextInt(100)) : pickNr);
                variant = v;
                int n = v.layers.length;
                // The floor radius grows with the number of defense layers.
                platform(w, bx, bz, n + 4, clay(vary ? FLOORS[RNG.nextInt(FLOORS.length)] : EnumDyeColor.GRAY));
                bed(w);
                for(int l = 1; l <= n; l++) {

                    BedDefenses.Layer layer = v.layers[l - 1];

                    for(BlockPos p : layer(l)) {

                        set(w, p, layer.at(p.func_177958_n() - bx, p.func_177956_o() - y0, p.func_177952_p() - bz, v.seed).state(v.team));
                        tg.add(p);
                    }
                }
                // Whether the tools cover obsidian depends on the variant.
                giveTools(sp, v.uses(BedDefenses.Mat.OBSIDIAN));
                bedStart(sp, n, vary);
                break;

            }

            case PRECISION:
            case REACTION: {

                // A wall with target spots in front of every second column
                platform(w, bx, bz, 4, clay(EnumDyeColor.GRAY));
                Map<BlockPos, BedDefenses.Mat> req = new LinkedHashMap<>();
                for(int dx = -3; dx <= 3; dx++) for(int dy = 1; dy <= 3; dy++) {

                    set(w, new BlockPos(bx + dx, y + dy, bz + 4), Blocks.field_150417_aV.func_176223_P());
                    // Only dx = −2, 0 and 2 pass, because −2 % 2 == 0 in Java. With three heights,
                    // that gives nine targets.
                    if(dx % 2 == 0) {

                        BlockPos p = new BlockPos(bx + dx, y + dy, bz + 3);
                        req.put(p, BedDefenses.Mat.WOOL);
                        tg.add(p);
                    }
                }
                required = req;

                if(d == Drill.REACTION) chooseReactionTarget(vary);

                give(sp, 0, new ItemStack(Blocks.field_150325_L, 64, EnumDyeColor.WHITE.func_176765_a()));
                give(sp, 1, new ItemStack(Items.field_151097_aZ));
                tp(sp, bx + 0.5, y + 1, bz + 0.5, 0.0F);
                break;
            }

            case TRAP: {

                // The player stands inside a block of mixed materials and has to break out.
                int baseR = (int)Math.round(TRAP_SIZE.value());

                // A varied round uses radius baseR − 1 or baseR, never below 1. The top is 2 +
                // radius, plus one more in some varied rounds.
                trapR = vary ? Math.max(1, baseR - 1 + RNG.nextInt(2)) : baseR;
                trapTop = 2 + trapR + (vary ? RNG.nextInt(2) : 0);
                platform(w, bx, bz, 4, Blocks.field_150348_b.func_176223_P());

                EnumDyeColor team = vary ? TEAMS[RNG.nextInt(TEAMS.length)] : EnumDyeColor.RED;
                // Wool is weighted 3/9, and planks and end stone 2/9 each. The material is random
                // even in unvaried rounds.
                IBlockState[] mats = {
                    wool(team), wool(team), wool(team),
                    Blocks.field_150344_f.func_176223_P(),
                    Blocks.field_150344_f.func_176223_P(),
                    Blocks.field_150377_bs.func_176223_P(),
                    Blocks.field_150377_bs.func_176223_P(),
                    Blocks.field_150399_cn.func_176203_a(team.func_176765_a()),
                    clay(team)
                };
                for(int dx = -trapR; dx <= trapR; dx++) {

                    for(int dz = -trapR; dz <= trapR; dz++) {

                        // The cube is (2R+1)² wide and trapTop high. Two cells are left empty for
                        // the player.
                        for(int height = 1; height <= trapTop; height++) {

                            // Leave room for the player in the middle
                            if(dx == 0 && dz == 0 && height <= 2) continue;

                            BlockPos p = new BlockPos(bx + dx, y + height, bz + dz);

                            set(w, p, mats[RNG.nextInt(mats.length)]);
                            tg.add(p);
                        }
                    }
                }

                // Three tools, shuffled across slots in varied rounds
                List<ItemStack> tools = new ArrayList<>(Arrays.asList(
                    tool("shears"), tool("pick"), tool("axe")
                ));
                if(vary) Collections.shuffle(tools, RNG);
                for(int i = 0; i < tools.size(); i++) give(sp, i, tools.get(i));

                tp(sp, bx + 0.5, y + 1, bz + 0.5, sp.field_70177_z);
                break;
            }

            case SELFBLOCK: {

                blockedIn = false;
                // The first push can come no earlier than four seconds after the round starts.
                nextPush = System.currentTimeMillis() + 4000L;
                if(SB_MODE.index() == 0) {
                    // At the enemy bed: a defense to break through, then block yourself in.
                    chooseBed(vary);

                    int nr = (int)Math.round(VARIANT.value());
                    BedDefenses.Variant v = BedDefenses.get(nr < 1 ? (1 + RNG.nextInt(100)) : nr);
                    variant = v;
                    int n = v.layers.length;
                    platform(w, bx, bz, n + 5, clay(vary ? FLOORS[RNG.nextInt(FLOORS.length)] : EnumDyeColor.GRAY));
                    bed(w);

                    for(int l = 1; l <= n; l++) {

                        BedDefenses.Layer layer = v.layers[l - 1];

                        for(BlockPos q : layer(l)) {

                            set(w, q, layer.at(q.func_177958_n() - bx, q.func_177956_o() - y0, q.func_177952_p() - bz, v.seed).state(v.team));
                            tg.add(q);
                        }
                    }

                    // Own wool in a color other than the defending team's
                    EnumDyeColor mine = v.team == EnumDyeColor.LIME ? EnumDyeColor.ORANGE : EnumDyeColor.LIME;
                    give(sp, 0, new ItemStack(Blocks.field_150325_L, 64, mine.func_176765_a()));
                    give(sp, 1, tool("shears"));
                    give(sp, 2, tool("pick"));
                    give(sp, 3, tool("axe"));
                    // The extra pick is given only for obsidian defenses when the chosen tier is
                    // below the last one.
                    if(v.uses(BedDefenses.Mat.OBSIDIAN) && TIER.index() < 3) give(sp, 4, tool("dpick"));
                    // The start is one layer further out than in the bed-break drill.
                    bedStart(sp, n + 1, vary);
                    // 1800 ticks is 90 seconds at 20 ticks per second. The else branch removes the
                    // effect, so it cannot carry over from an earlier round.
                    if(SB_JUMP.on()) sp.func_70690_d(new PotionEffect(Potion.field_76430_j.field_76415_H, 1800, 1));
                    else sp.func_82170_o(Potion.field_76430_j.field_76415_H);
                }
                else {
                // Only block in: a small platform or, in varied rounds, sometimes a short bridge.
                boolean bridge = vary && RNG.nextBoolean();
                IBlockState floor = vary ? clay(FLOORS[RNG.nextInt(FLOORS.length)]) : clay(EnumDyeColor.GRAY);

                if(bridge) {

                    // The bridge is 11 blocks long, along x or z, and centred on the start.
                    boolean alongX = RNG.nextBoolean();
                    for(int i = -5; i <= 5; i++) {

                        set(w, new BlockPos(bx + (alongX ? i : 0), y, bz + (alongX ? 0 : i)), floor);
                    }
                }
                else platform(w, bx, bz, 3, floor);
                EnumDyeColor team = vary ? TEAMS[RNG.nextInt(TEAMS.length)] : EnumDyeColor.WHITE;

                List<ItemStack> kit = new ArrayList<>();

                kit.add(new ItemStack(Blocks.field_150325_L, 64, team.func_176765_a()));
                if(vary && RNG.nextInt(3) == 0) kit.add(new ItemStack(Blocks.field_150377_bs, 16));
                if(vary) Collections.shuffle(kit, RNG);
                for(int i = 0; i < kit.size(); i++) give(sp, i, kit.get(i));

                tp(sp, bx + 0.5, y + 1, bz + 0.5, vary ? RNG.nextInt(4) * 90.0F : 0.0F);
                }
                break;
            }

            default: break;
        }
        // Published only after the switch has finished adding positions to the list.
        targets = tg;
        // Slalom and descent require a block placed on top of the first target.
        if((d == Drill.SLALOM || d == Drill.DESCENT) && !tg.isEmpty())
            required = Collections.singletonMap(tg.get(0).func_177984_a(), BedDefenses.Mat.WOOL);
        // Select the first hotbar slot and sync the inventory
        sp.field_71071_by.field_70461_c = 0;
        sp.field_71069_bz.func_75142_b();
        // These two calls span a box from 8 below to 8 beyond the start on x and z, and from 4
        // below to 6 above on y.
        grow(bx - 8, y - 4, bz - 8); grow(bx + 8, y + 6, bz + 8);
    }
}
