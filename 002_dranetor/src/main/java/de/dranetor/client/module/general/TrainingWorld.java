/*
 * Runs a dedicated singleplayer training world. It launches an empty superflat world under a fixed
 * folder name, configures it on load, and rebuilds the arena, rock, temple and variant islands
 * only when a version stamp kept in the world's game rules no longer matches. Work is split
 * between the client thread and the integrated server thread: server-side changes are queued as
 * scheduled tasks, and the volatile flags are read from both sides. Load sets templePending and
 * entryPending; the server tick then builds the temple and places players on the hub once one is
 * present, and the client tick spawns labels and icons while standsReady is false and nothing is
 * pending. Each client tick on the island also rotates icons, runs a delayed start, grants hub
 * effects, empties idle inventories and rescues falling players, and leaving the world aborts
 * every running exercise.
 */
package de.dranetor.client.module.general;

import de.dranetor.client.core.BwLog;
import de.dranetor.client.core.ClientConfig;
import de.dranetor.client.core.Lang;
import de.dranetor.client.core.SafeEvents;
import de.dranetor.client.module.ClientModule;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.UUID;

import net.minecraft.block.state.IBlockState;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiScreen;
import net.minecraft.entity.Entity;
import net.minecraft.entity.item.EntityArmorStand;
import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.init.Blocks;
import net.minecraft.item.ItemStack;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.potion.Potion;
import net.minecraft.potion.PotionEffect;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.AxisAlignedBB;
import net.minecraft.util.BlockPos;
import net.minecraft.util.ChatComponentText;
import net.minecraft.world.EnumDifficulty;
import net.minecraft.world.GameRules;
import net.minecraft.world.World;
import net.minecraft.world.WorldServer;
import net.minecraft.world.WorldSettings;
import net.minecraft.world.WorldType;
import net.minecraftforge.event.world.WorldEvent;
import net.minecraftforge.fml.common.eventhandler.SubscribeEvent;
import net.minecraftforge.fml.common.gameevent.PlayerEvent;
import net.minecraftforge.fml.common.gameevent.TickEvent;
import net.minecraftforge.fml.relauncher.ReflectionHelper;

/**
 * Ascend-Trainingsinsel: eigene Einzelspielerwelt mit Tempel-Hub, Stationen,
 * Inselvarianten und Kampf-Arena.
 */
public final class TrainingWorld {

    /**
     * Serves both as the save-folder name passed when launching the world and as the name active()
     * and isTrainingWorld() compare against, so a world saved under any other name is not treated
     * as the training world.
     */
    public static final String ID = "ascend-trainingsinsel";

    /** Hoehe der Inseloberflaeche. */
    public static final int HUB_Y = 100;
    public static final int R = 15;
    /**
     * Two-element pairs read as {x, z}, in that order, by zone() and, for ARENA, by the arena
     * code.
     */
    public static final int[] DRILLS = { 320, 0 };
    public static final int[] CAMP = { -320, 0 };
    public static final int[] SIM = { 0, -520 };
    public static final int[] DEFEND = { -320, 320 };
    /** Mittelpunkt der Kampf-Arena. */
    public static final int[] ARENA = { 0, 230 };
    public static final int[] DUEL = { 320, 320 };
    /**
     * Arena radius in blocks; columns within ARENA_R + 0.4 of the centre form the floor, so 11
     * gives a floor 23 blocks across.
     */
    private static final int ARENA_R = 11;

    /**
     * Guards register() so the handlers and helper modules subscribe only once.
     */
    private static boolean registered;
    /**
     * Client tick counter used for the delayed redraw and the icon rotation angle; it only
     * advances while the player is in the training world.
     */
    private static int tick;
    /**
     * False means labels and icons must be spawned again; the client tick sets it true just before
     * queuing spawnStands, and world loads, server setup and arrivals on a different variant reset
     * it.
     */
    private static boolean standsReady;
    /** Bildsymbole ueber den Stationen (Items, getragen von Server-Armorstaendern). */
    private static final List<Integer> ICONS = new ArrayList<>();
    private static long cooldownUntil;
    private static long rescueUntil;
    /**
     * Set on the server thread after a temple rebuild; the client turns it into a renderer reload
     * 40 ticks later.
     */
    private static volatile boolean redrawPending;
    /**
     * Client tick at which the renderer is reloaded; 0 means no reload is scheduled.
     */
    private static int redrawAt;
    /**
     * Deferred action run by the client tick once pendingTicks counts down to zero; while it is
     * set, the idle inventory clearing is held off.
     */
    private static Runnable pendingStart;
    private static int pendingTicks;
    /** Gesetzt, solange ein Inselwechsel laeuft. */
    private static volatile boolean switchingIsland;
    /**
     * Variant the player was last placed on; a different one forces the stands to respawn, and the
     * null set on world load makes the first arrival count as a change.
     */
    private static volatile IslandVariant lastArrival;
    /**
     * Set on world load when the temple stamp differs; consumed by the first server tick that
     * finds a player present.
     */
    private static volatile boolean templePending;
    /**
     * True for worlds that already existed, so the old temple structures are cleared before the
     * rebuild.
     */
    private static volatile boolean templeClearOld;
    /**
     * True from world load until the server tick has handled the first player; while set,
     * entering() stays true and the stands are held back.
     */
    private static volatile boolean entryPending;
    /**
     * Part of templeStamp(); raising it makes every existing world rebuild the temple and, through
     * the variant stamp, each variant island.
     */
    private static final int TEMPLE_VERSION = 4;
    /**
     * Compared with the ascendInselFels game rule; raising it makes upgradeRock rebuild the arena
     * rock once per world.
     */
    private static final int ROCK_VERSION = 2;
    /**
     * Whether the previous client tick was in the training world, used to detect the tick of
     * leaving.
     */
    private static boolean wasHere;
    /**
     * Consecutive client ticks without an exercise or deferred start; drives the inventory
     * clearing.
     */
    private static int idleTicks;
    /**
     * True while the speed effect was granted on the last tick, so it can be withdrawn once the
     * boost stops applying.
     */
    private static boolean hubBoost;

    private TrainingWorld() {
    }

    /**
     * Also registers the platform, assessment and hotbar modules this class calls into, so callers
     * need only this one entry point.
     */
    public static void register() {
        if (!registered) {
            registered = true;
            SafeEvents.register(new TrainingWorld());
            TrainingPlatforms.register();
            SkillAssessment.register();
            HotbarMemory.register();
        }
    }

    /** Ausgabetext je nach eingestellter Sprache. */
    private static String tr(String de, String en) {
        return Lang.english() ? en : de;
    }

    private static MinecraftServer server() {
        Minecraft mc = Minecraft.func_71410_x();
        // Only the integrated server of a singleplayer session counts; while connected to a remote
        // server this returns null, which makes active() false.
        return mc.func_71356_B() ? mc.func_71401_C() : null;
    }

    public static IslandVariant variant() {
        // Reads the variant key from the config on every call, so a change made by selectVariant
        // applies at the next placement.
        return IslandVariant.named(TrainingCamp.ISLAND_VARIANT.get());
    }

    public static void openVariantPicker(GuiScreen parent) {
        Minecraft.func_71410_x().func_147108_a(new IslandVariantScreen(parent));
    }

    public static void openIslandFocus(GuiScreen parent) {
        Minecraft.func_71410_x().func_147108_a(new IslandDirectoryScreen(parent));
    }

    /**
     * True while a variant switch is in progress, or after a world load before the first hub
     * placement.
     */
    static boolean entering() {
        return switchingIsland || entryPending;
    }

    static void selectVariant(IslandVariant island) {
        Minecraft mc = Minecraft.func_71410_x();
        // Switching is refused while busy() or replay practice is active; the config then stays
        // unchanged, and a chat notice is sent only if a player exists.
        if (busy() || ReplayPractice.active()) {
            if (mc.field_71439_g != null) {
                mc.field_71439_g.func_145747_a(new ChatComponentText("\u00a7b[Insel] \u00a7f"
                        + tr("Beende zuerst deine \u00dcbung.", "Finish your drill first.")));
            }
            return;
        }
        TrainingCamp.ISLAND_VARIANT.set(island.key);
        ClientConfig.save();
        // Only flagged when the player is already on the island. In that case open() goes through
        // toHub, and placeOnHub clears the flag. Otherwise the world is reloaded, and onWorldLoad
        // sets the flag for non-temple variants.
        switchingIsland = active();
        mc.func_147108_a(null);
        open(null);
    }

    /** Laeuft gerade die lokale Trainingswelt? */
    public static boolean active() {
        MinecraftServer srv = server();
        // Example: the world launched by open() uses ID as its folder, so this is true there; any
        // other singleplayer world, or a server connection, gives false.
        return srv != null && ID.equals(srv.func_71270_I());
    }

    /** Serverseitige Welt der Trainingsinsel? */
    static boolean isTrainingWorld(World w) {
        // Only server-side worlds qualify, matched by their save directory name, so a client-side
        // world object always gives false.
        return w != null && !w.field_72995_K && w.func_72860_G() != null
                && ID.equals(w.func_72860_G().func_75760_g());
    }

    /** Auf der Insel die feste Zone, sonst die uebergebene Position. */
    static int[] zone(int[] zone, int px, int pz) {
        // Returns a new array either way, so callers may change the result without touching the
        // constants; example: on the island zone(ARENA, 5, 7) gives {0, 230}, elsewhere {5, 7}.
        return active() ? new int[] { zone[0], zone[1] } : new int[] { px, pz };
    }

    /** Trainingsinsel betreten: auf der Insel zum Hub, sonst die Welt neu laden. */
    public static void open(Runnable then) {
        Minecraft mc = Minecraft.func_71410_x();
        // On the island the player is only moved to the hub and then runs at once; otherwise then
        // is handed to TrainingCamp.setAfterWorld and the world is reloaded.
        if (active() && mc.field_71439_g != null) {
            toHub();
            if (then != null) then.run();
            return;
        }
        TrainingCamp.setAfterWorld(then);
        // The previous world and its server thread must be gone before a new integrated server is
        // launched under the same folder name.
        unloadWorld();
        // Adventure mode, no map structures, not hardcore, flat world type, with a new random seed
        // on each launch.
        WorldSettings ws = new WorldSettings(new Random().nextLong(), WorldSettings.GameType.ADVENTURE,
                false, false, WorldType.field_77138_c);
        // Leere Superflat-Welt (nur Luft).
        ws.func_82750_a("3;minecraft:air;1;");
        mc.func_71371_a(ID, tr("Ascend-Trainingsinsel", "Ascend training island"), ws);
    }

    /** Entlaedt die aktuelle Welt und wartet, bis der integrierte Server-Thread beendet ist. */
    static void unloadWorld() {
        Minecraft mc = Minecraft.func_71410_x();
        // Captured before unloading so the old server's thread can still be joined after the
        // client lets go of the server.
        MinecraftServer previous = mc.func_71401_C();
        // With no world loaded and no server there is nothing to unload.
        if (mc.field_71441_e == null && previous == null) return;
        // Only a remote connection gets the quit call here; a singleplayer session is left to the
        // unload call below.
        if (mc.field_71441_e != null && !mc.func_71356_B()) {
            mc.field_71441_e.func_72882_A();
        }
        mc.func_71403_a(null);
        Thread thread = previous == null ? null : serverThread(previous);
        if (thread != null) {
            try {
                // Blocks the client thread until the old server thread exits, so its shutdown
                // finishes before open() launches the next world.
                thread.join();
            } catch (InterruptedException ex) {
                // Restores the interrupt flag before rethrowing, so callers further up can still
                // see it.
                Thread.currentThread().interrupt();
                throw new IllegalStateException("Training world shutdown interrupted", ex);
            }
        }
    }

    static Thread serverThread(MinecraftServer server) {
        // Tries the readable field name first, then the alternative name.
        return ReflectionHelper.getPrivateValue(MinecraftServer.class, server,
                "serverThread", "field_175590_aa");
    }

    /** Zurueck zum Hub. */
    public static void toHub() {
        MinecraftServer srv = server();
        Minecraft mc = Minecraft.func_71410_x();
        if (srv == null || mc.field_71439_g == null) return;
        TrainingPlatforms.cancelFlight();
        // The UUID is read on the client thread and the server player is looked up inside the
        // task; a player who has left by the time the task runs is skipped.
        UUID id = mc.field_71439_g.func_110124_au();
        // Aktionsleiste vor dem Ortswechsel umstellen.
        HotbarMemory.module("hub");
        srv.func_152344_a(() -> {
            EntityPlayerMP sp = srv.func_71203_ab().func_177451_a(id);
            if (sp != null) placeOnHub(sp);
        });
    }

    /**
     * Server-thread entry used by onServerTick for each player; it switches the hotbar layout the
     * same way toHub does.
     */
    static void hub(EntityPlayerMP sp) {
        HotbarMemory.module("hub");
        placeOnHub(sp);
    }

    private static void placeOnHub(EntityPlayerMP sp) {
        // Clears fall distance, motion and burning and refills health, so a rescued player arrives
        // at rest and unharmed.
        sp.field_70143_R = 0;
        sp.field_70179_y = sp.field_70181_x = sp.field_70159_w = 0;
        sp.func_70066_B();
        sp.func_70606_j(sp.func_110138_aP());
        try {
            IslandVariant island = variant();
            if (island != IslandVariant.TEMPLE) {
                WorldServer world = (WorldServer) sp.field_70170_p;
                // Each variant keeps its own game rule. Example: with an empty platform list the
                // stamp is "1-4-11". Any change to the platforms or to TEMPLE_VERSION changes the
                // stamp, and that variant is rebuilt once.
                String rule = "ascendVariant_" + island.key;
                String stamp = "1-" + templeStamp();
                if (!stamp.equals(world.func_82736_K().func_82767_a(rule))) {
                    // Built before the arrival call, so the player is placed onto blocks that
                    // already exist.
                    TempleHub.buildVariant(world, island);
                    world.func_82736_K().func_82764_b(rule, stamp);
                }
            }
            // A change of variant since the last placement makes the next client tick respawn
            // labels and icons.
            if (lastArrival != island) {
                lastArrival = island;
                standsReady = false;
            }
            if (island == IslandVariant.TEMPLE) {
                // The temple arrival spot matches the world spawn set in onWorldLoad.
                TrainingPlatforms.arrive(sp, 0.5, 101, 5.5, 180f, 8f);
            } else {
                TrainingPlatforms.arrive(sp, island.baseX + 0.5, island.hubY + 1,
                        island.hubZ + 0.5, 0f, 8f);
            }
        } finally {
            // Cleared in finally so a failed build cannot leave busy() and entering() stuck true.
            switchingIsland = false;
        }
    }

    // region Insel aufbauen
    @SubscribeEvent
    public void onWorldLoad(WorldEvent.Load e) {
        // Only the overworld of the server-side training world is set up; other dimensions and
        // other worlds are ignored.
        if (!isTrainingWorld(e.world) || e.world.field_73011_w.func_177502_q() != 0) return;
        World w = e.world;
        WorldServer ws = (WorldServer) w;
        // Dauertag, keine Mobs, Inventar bleibt, kein Feuer, keine zerstoerten Bloecke.
        GameRules gr = ws.func_82736_K();
        gr.func_82764_b("doDaylightCycle", "false");
        gr.func_82764_b("doMobSpawning", "false");
        gr.func_82764_b("keepInventory", "true");
        gr.func_82764_b("doFireTick", "false");
        gr.func_82764_b("mobGriefing", "false");
        // Time 6000 with the daylight cycle off stays fixed; rain and thunder are switched off and
        // clear weather is set for 1,000,000 ticks.
        ws.func_72877_b(6000L);
        ws.func_72912_H().func_76084_b(false);
        ws.func_72912_H().func_76069_a(false);
        ws.func_72912_H().func_176142_i(1_000_000);
        // Peaceful is raised to easy; any other difficulty is left as chosen.
        if (ws.func_175659_aa() == EnumDifficulty.PEACEFUL) {
            ws.func_72912_H().func_176144_a(EnumDifficulty.EASY);
        }
        // Spawn point matches the temple arrival spot used by placeOnHub.
        ws.func_175652_B(new BlockPos(0, 101, 5));
        // A world counts as fresh unless the block at (0, 100, 0) is already this block type. Only
        // fresh worlds get the arena built. For an existing world, templeClearOld makes a temple
        // rebuild clear the old structures first.
        boolean fresh = ws.func_180495_p(new BlockPos(0, 100, 0)).func_177230_c() != Blocks.field_180398_cJ;
        if (fresh) {
            // Arena and rock failures are logged and skipped, so the rest of the setup still runs.
            try {
                buildArena(ws);
            } catch (RuntimeException ex) {
                BwLog.LOG.error("Kampf-Arena nicht gebaut", ex);
            }
        }
        try {
            // Runs on every load; the version rule inside decides whether anything is rebuilt.
            upgradeRock(ws);
        } catch (RuntimeException ex) {
            BwLog.LOG.error("Trainings-Insel: Felsen nicht neu gebaut", ex);
        }
        // Tempel neu bauen, wenn sein Stempel nicht mehr passt; bei bestehenden
        // Welten vorher die alten Bauten raeumen.
        templePending = !templeStamp().equals(ws.func_82736_K().func_82767_a("ascendTempel"));
        templeClearOld = !fresh;
        // Forces the first server tick that finds a player to place everyone on the hub.
        entryPending = true;
        lastArrival = null;
        // For a non-temple variant the player still has to be moved off the temple spawn, so the
        // switch counts as running until placeOnHub clears it.
        switchingIsland = variant() != IslandVariant.TEMPLE;
        standsReady = false;
    }

    /** Baut den Tempel und setzt die Spieler auf den Hub, sobald ein Spieler in der Welt ist. */
    @SubscribeEvent
    public void onServerTick(TickEvent.ServerTickEvent e) {
        // Only the end phase, and only while setup work remains, so most ticks return at once.
        if (e.phase != TickEvent.Phase.END || !templePending && !entryPending) return;
        MinecraftServer srv = MinecraftServer.func_71276_C();
        WorldServer w = srv == null ? null : srv.func_71218_a(0);
        // Waits until a player is actually in the training overworld, because the hub placement
        // below needs one.
        if (w == null || !isTrainingWorld(w) || w.field_73010_i.isEmpty()) return;
        boolean rebuild = templePending;
        // Both flags are cleared before the work, so a failure is logged once instead of being
        // retried every tick.
        entryPending = false;
        templePending = false;
        try {
            if (rebuild) {
                if (templeClearOld) TempleHub.clearOld(w);
                TempleHub.build(w);
                w.func_82736_K().func_82764_b("ascendTempel", templeStamp());
                redrawPending = true;
            }
            // On an unchanged temple island, players stay where the world put them. Otherwise
            // everyone is placed on the hub, which also moves them onto a non-temple variant.
            if (rebuild || variant() != IslandVariant.TEMPLE) {
                for (EntityPlayerMP sp : srv.func_71203_ab().field_72404_b) hub(sp);
            }
            standsReady = false;
        } catch (RuntimeException ex) {
            // Releases the switch flag so the client is not left busy after a failed build.
            switchingIsland = false;
            BwLog.LOG.error("Tempel-Insel nicht gebaut", ex);
        }
    }

    private static void set(WorldServer w, int x, int y, int z, IBlockState s) {
        // Flag 2: Aenderung an die Clients senden.
        w.func_180501_a(new BlockPos(x, y, z), s, 2);
    }

    private static String templeStamp() {
        // Folds each platform's key, category and x/z into a hash that starts at 17 and multiplies
        // by 31, with int overflow wrapping. Example: with no platforms h stays 17 and the stamp
        // is "4-11". A negative hash prints as eight hex digits.
        int h = 17;
        for (TrainingPlatforms.Ex e : TrainingPlatforms.all()) {
            h = 31 * h + e.key.hashCode();
            h = 31 * h + e.cat.ordinal();
            h = 31 * h + e.x;
            h = 31 * h + e.z;
        }
        return TEMPLE_VERSION + "-" + Integer.toHexString(h);
    }

    /** Raeumt unter einer runden Flaeche 30 Bloecke frei und setzt einen schwebenden Felsen darunter. */
    private static void rockUnder(WorldServer w, int cx, int cz, int r) {
        List<BlockPos> top = new ArrayList<>();
        // Scans a square one block wider than the radius and keeps columns within r + 0.4. Example
        // for r = 11: (11, 2) at 11.18 is kept, while (11, 3) at 11.40 and (12, 0) are not.
        for (int x = -r - 1; x <= r + 1; x++)
            for (int z = -r - 1; z <= r + 1; z++) {
                if (Math.sqrt(x * x + z * z) <= r + 0.4) {
                    top.add(new BlockPos(cx + x, HUB_Y, cz + z));
                    // Clears y from HUB_Y - 1 down to HUB_Y - 30 in each kept column, touching
                    // only blocks that are not already air.
                    for (int k = 1; k <= 30; k++) {
                        BlockPos q = new BlockPos(cx + x, HUB_Y - k, cz + z);
                        if (!w.func_175623_d(q)) w.func_175698_g(q);
                    }
                }
            }
        // Only the surface positions at HUB_Y are handed over, and the rock is placed with the
        // same client-notifying flag 2.
        FloatingRock.under(top, 26, (p, st) -> w.func_180501_a(p, st, 2));
    }

    private static void upgradeRock(WorldServer w) {
        // Versionsmarker: der Felsen unter der Arena wird nur einmal je Version neu gebaut.
        GameRules gr = w.func_82736_K();
        String v = gr.func_82767_a("ascendInselFels");
        // Any stored value other than the current version, including no value at all, triggers the
        // rebuild; the rule is then set, so the next load skips it.
        if (!String.valueOf(ROCK_VERSION).equals(v)) {
            rockUnder(w, ARENA[0], ARENA[1], ARENA_R);
            gr.func_82764_b("ascendInselFels", String.valueOf(ROCK_VERSION));
            BwLog.LOG.info("Trainings-Insel: Felsen neu gebaut");
        }
    }

    /* ---------- Kampf-Arena ---------- */
    /** Runde Kampf-Arena um ARENA[0]/ARENA[1] auf y 100 mit Reling am Rand. */
    static void buildArena(WorldServer w) {
        Random r = new Random(7);
        int cx = ARENA[0], cz = ARENA[1], y = 100;
        for (int x = -ARENA_R - 1; x <= ARENA_R + 1; x++)
            for (int z = -ARENA_R - 1; z <= ARENA_R + 1; z++) {
                double d = Math.sqrt(x * x + z * z);
                // Same circle test as rockUnder, so the floor and the rock share one outline.
                if (d > ARENA_R + 0.4) continue;
                // Example: d above 10.4 is the rim and gets a two-high railing; a whole part of d
                // of 0, 4 or 8 gives the ring blocks, so (3, 3) at 4.24 is a ring and (4, 3) at 5
                // is plain floor.
                IBlockState top;
                if (d > ARENA_R - 0.6) top = Blocks.field_180397_cI.func_176203_a(2); // Rand
                else if ((int) d % 4 == 0) top = Blocks.field_150406_ce.func_176203_a(14); // Ringe
                else top = Blocks.field_150348_b.func_176203_a(6);
                set(w, cx + x, y, cz + z, top);
                // Zwei Bloecke hohe Reling an der Kante.
                if (d > ARENA_R - 0.6) {
                    set(w, cx + x, y + 1, cz + z, Blocks.field_150399_cn.func_176203_a(0));
                    set(w, cx + x, y + 2, cz + z, Blocks.field_150399_cn.func_176203_a(0));
                }
            }
        // The rock only clears blocks below HUB_Y, so the floor just placed stays intact.
        rockUnder(w, cx, cz, ARENA_R);
        // Eight markers every 45 degrees at radius 10, rounded to whole blocks; example: i = 1
        // gives 7.07 for both cos and sin, so the offset is (7, 7), inside the rim.
        for (int i = 0; i < 8; i++) {
            double ang = i * Math.PI / 4;
            set(w, cx + (int) Math.round(Math.cos(ang) * (ARENA_R - 1)),
                    y, cz + (int) Math.round(Math.sin(ang) * (ARENA_R - 1)),
                    Blocks.field_180398_cJ.func_176223_P());
        }
        set(w, cx, y, cz, Blocks.field_180398_cJ.func_176223_P()); // mitte
    }

    /* ---------- Stationen und Marker ---------- */

    private static EntityArmorStand stand(WorldServer w, double x, double y, double z, String name, boolean small) {
        // Flags are applied by writing the new entity's NBT, changing the booleans and reading the
        // tag back into the same entity.
        EntityArmorStand a = new EntityArmorStand(w, x, y, z);
        NBTTagCompound tag = new NBTTagCompound();
        a.func_70109_d(tag);
        tag.func_74757_a("Invisible", true);
        tag.func_74757_a("NoGravity", true);
        tag.func_74757_a("Invulnerable", true);
        // Only the large label stands are markers; the small ones carry the icon items.
        tag.func_74757_a("Marker", !small);
        tag.func_74757_a("Small", small);
        tag.func_74757_a("NoBasePlate", true);
        a.func_70020_e(tag);
        a.func_70107_b(x, y, z); // Position nach dem Einlesen der Tags setzen
        // A null name leaves the stand unnamed, as used for the icons.
        if (name != null) {
            a.func_96094_a(name);
            a.func_174805_g(true);
        }
        w.func_72838_d(a);
        return a;
    }

    /** Beschriftungen und Stationssymbole spawnen. */
    private static void spawnStands(WorldServer w) {
        // Non-temple variants use their own layout and skip the travel pads.
        IslandVariant island = variant();
        if (island != IslandVariant.TEMPLE) {
            spawnVariantStands(w, island);
            return;
        }
        TrainingPlatforms.buildTravelPads(w);
        // Chunks der Stationen laden.
        for (TrainingPlatforms.Ex ex : TrainingPlatforms.all()) {
            w.func_175726_f(island.station(ex));
        }
        int far = 210;
        // Copies the query result before killing entries. The box is ±210 blocks around the
        // origin, from y 96 to 140. Example: a stand at (5, 101, 240) lies within 20 blocks of the
        // arena centre (0, 230) and is kept.
        for (Object os : new ArrayList<>(w.func_72872_a(EntityArmorStand.class,
                new AxisAlignedBB(-far, HUB_Y - 4, -far, far, HUB_Y + 40, far)))) {
            Entity e = (Entity) os;
            // Staender um die Kampf-Arena bleiben stehen, alle anderen werden entfernt.
            if (Math.abs(e.field_70161_v - ARENA[1]) <= 20
                    && Math.abs(e.field_70165_t - ARENA[0]) <= 20) continue;
            e.func_70106_y();
        }
        // Old icon ids are dropped before the new ones are recorded, so the rotation only targets
        // this batch.
        ICONS.clear();
        stand(w, 0.5, HUB_Y + 4.6, 0.5, "\u00a79\u00a7lASCEND \u00a7f\u00a7l" + tr("TRAININGSTEMPEL", "TRAINING TEMPLE"), false);
        stand(w, 0.5, HUB_Y + 4.25, 0.5, "\u00a77" + island.focusTitle(), false);
        for (TrainingPlatforms.Cat c : TrainingPlatforms.Cat.values()) {
            if (c == TrainingPlatforms.Cat.HALL) continue;
            // Each category except HALL gets its title at the gate 14 blocks out along its
            // direction, again at its directory sign, and a return label 8 blocks out from its
            // centre.
            String area = c.markerColor + "\u00a7l" + c.ordinal() + " \u00a7f\u00a7l" + c.title().toUpperCase(Locale.ROOT);
            stand(w, c.dx * 14 + 0.5, HUB_Y + 5.65,
                    c.dz * 14 + 0.5, area, false);
            stand(w, c.dx * 14 + 0.5, HUB_Y + 5.27,
                    c.dz * 14 + 0.5,
                    "\u00a7f" + tr("Durchgehen zur Schnellreise", "Walk through to fast travel"), false);
            BlockPos p = c.directory();
            stand(w, p.func_177958_n() + 0.5, HUB_Y + 2.8, p.func_177952_p() + 0.5, area, false);
            stand(w, p.func_177958_n() + 0.5, HUB_Y + 2.42, p.func_177952_p() + 0.5,
                    "\u00a7f" + tr("Rechtsklick \u00b7 Station w\u00e4hlen", "Right-click \u00b7 Choose a station"), false);
            stand(w, c.cx() + c.dx * 8 + 0.5, HUB_Y + 2.4, c.cz() + c.dz * 8 + 0.5,
                    "\u00a7b\u21a9 " + tr("Zur Tempelhalle", "Back to the temple hall"), false);
        }
        for (TrainingPlatforms.Ex x : TrainingPlatforms.all()) {
            stand(w, x.x + 0.5, HUB_Y + 3.1, x.z + 0.5,
                    x.cat.markerColor + "\u00a7l" + x.number + " \u00a7f\u00a7l" + Lang.t(x.name), false);
            // Every station gets a name label; only stations the variant marks also get a spinning
            // icon.
            if (!island.showsMarker(x)) continue;
            EntityArmorStand icon = stand(w, x.x + 0.5, HUB_Y + 1.15, x.z + 0.5, null, true);
            // The icon item goes in slot 4, and the entity id is recorded so the client tick can
            // rotate it.
            icon.func_70062_b(4, x.icon.func_77946_l());
            ICONS.add(icon.func_145782_y());
        }
        for (int[] p : TrainingPlatforms.JUMP_PADS)
            stand(w, p[0] + 0.5, HUB_Y + 2.2, p[1] + 0.5,
                    "\u00a7b\u00a7l\u21ea " + tr("Sprungfeld", "Jump pad"), false);
    }

    /** Beschriftungen und Stationssymbole fuer die Inselvarianten. */
    private static void spawnVariantStands(WorldServer w, IslandVariant island) {
        // Loads the chunks of every station, gate, directory and return pad first, so stands can
        // be placed there.
        for (TrainingPlatforms.Ex ex : TrainingPlatforms.all()) w.func_175726_f(island.station(ex));
        for (TrainingPlatforms.Cat c : TrainingPlatforms.Cat.values()) {
            if (c == TrainingPlatforms.Cat.HALL) continue;
            w.func_175726_f(island.gate(c));
            w.func_175726_f(island.directory(c));
            w.func_175726_f(island.returnPad(c));
        }
        int x = island.baseX;
        // Kills every armor stand within 140 blocks of the variant's base x and 135 of z = 0, from
        // y 45 to 215; unlike spawnStands, nothing near the arena is spared.
        for (Object os : new ArrayList<>(w.func_72872_a(EntityArmorStand.class,
                new AxisAlignedBB(x - 140, HUB_Y - 55, -135, x + 140, HUB_Y + 115, 135)))) {
            ((Entity) os).func_70106_y();
        }
        ICONS.clear();
        stand(w, x + 0.5, island.hubY + 4.5, island.hubZ + 5.5, "§b§l" + island.title(), false);
        stand(w, x + 0.5, island.hubY + 4.1, island.hubZ + 5.5, "§f" + island.focusTitle(), false);
        for (TrainingPlatforms.Cat c : TrainingPlatforms.Cat.values()) {
            if (c == TrainingPlatforms.Cat.HALL) continue;
            BlockPos gate = island.gate(c), d = island.directory(c), home = island.returnPad(c);
            stand(w, gate.func_177958_n() + 0.5, gate.func_177956_o() + 3.4, gate.func_177952_p() + 0.5, c.markerColor + "§l" + c.title(), false);
            stand(w, d.func_177958_n() + 0.5, d.func_177956_o() + 1.3, d.func_177952_p() + 0.5, "§f" + tr("Rechtsklick · Station wählen", "Right-click · Choose a station"), false);
            stand(w, home.func_177958_n() + 0.5, home.func_177956_o() + 2.2, home.func_177952_p() + 0.5, "§b↩ " + tr("Zum Start", "Back to spawn"), false);
        }
        for (TrainingPlatforms.Ex ex : TrainingPlatforms.all()) {
            BlockPos p = island.station(ex);
            stand(w, p.func_177958_n() + 0.5, p.func_177956_o() + 3.1, p.func_177952_p() + 0.5, ex.cat.markerColor + "§l" + ex.number + " §f§l" + Lang.t(ex.name), false);
            if (!island.showsMarker(ex)) continue;
            EntityArmorStand icon = stand(w, p.func_177958_n() + 0.5, p.func_177956_o() + 1.15, p.func_177952_p() + 0.5, null, true);
            icon.func_70062_b(4, ex.icon.func_77946_l());
            ICONS.add(icon.func_145782_y());
        }
    }
    // endregion

    // region Inventar: ausserhalb von Uebungen leer halten

    private static boolean hasItems(EntityPlayer p) {
        // Checks the main and armor slots only; an empty slot is null.
        for (ItemStack st : p.field_71071_by.field_70462_a) if (st != null) return true;
        for (ItemStack st : p.field_71071_by.field_70460_b) if (st != null) return true;
        return false;
    }

    /** Bricht alle laufenden Uebungen ab (beim Verlassen der Insel). */
    private static void abortAll() {
        ActiveLearning.stop();
        GravityLab.stop();
        IslandAdventures.stop();
        idleTicks = 0;
        pendingStart = null;
        // Each group sits in its own try, so a failure in one group still lets the next group
        // stop.
        try { TrainingDrills.stopAll(); ClutchTechniques.stop(); SkillDrills.stop();
            MovementTechniques.stop(); FightModes.stop(); ObjectiveFights.stop(); }
        catch (RuntimeException ex) { BwLog.LOG.warn("Training abbrechen: Übungen", ex); }
        try {
            // These stops are only called when the exercise reports that it is running.
            if (TrainingCamp.mode() != TrainingCamp.Mode.NONE) TrainingCamp.stop();
            if (CombatDrill.running()) CombatDrill.stop(false);
            if (AimDrill.running()) AimDrill.stop(false);
            if (SlotDrill.running()) SlotDrill.stop(false);
            if (DefendDrill.running()) DefendDrill.stop(false);
            if (KbTrainer.drillRunning()) KbTrainer.stopDrill();
            if (AiDuel.running()) AiDuel.stop();
            if (TrainingPartner.running()) TrainingPartner.stop();
        } catch (RuntimeException ex) {
            BwLog.LOG.warn("Training abbrechen", ex);
        }
    }

    @SubscribeEvent
    public void onLogout(PlayerEvent.PlayerLoggedOutEvent e) {
        // The inventory is cleared on both logout and login in the training world, so items never
        // carry across sessions even though keepInventory is on.
        if (e.player instanceof EntityPlayerMP && isTrainingWorld(e.player.field_70170_p)) {
            e.player.field_71071_by.func_174888_l();
        }
    }

    @SubscribeEvent
    public void onLogin(PlayerEvent.PlayerLoggedInEvent e) {
        if (e.player instanceof EntityPlayerMP && isTrainingWorld(e.player.field_70170_p)) {
            e.player.field_71071_by.func_174888_l();
        }
    }
    // endregion

    // region Spieler-Tick
    /** Laeuft gerade ein Inselwechsel oder eine Uebung? */
    static boolean busy() {
        // True if a switch is in progress or any exercise reports itself active; it gates effects,
        // inventory clearing, rescue and variant switching.
        return switchingIsland || ActiveLearning.active() || GravityLab.active() || IslandAdventures.active()
                || TrainingDrills.running()
                || TrainingCamp.mode() != TrainingCamp.Mode.NONE || CombatDrill.running()
                || AimDrill.running() || SlotDrill.running() || DefendDrill.running()
                || TrainingArena.running() || KbTrainer.drillRunning() || BedwarsSim.running() || AiDuel.running()
                || TrainingPartner.running() || ClutchTechniques.active() || SkillDrills.active()
                || MovementTechniques.active() || FightModes.active() || ObjectiveFights.running();
    }

    @SubscribeEvent
    public void onTick(TickEvent.ClientTickEvent e) {
        Minecraft mc = Minecraft.func_71410_x();
        if (e.phase != TickEvent.Phase.END) return;
        boolean here = mc.field_71439_g != null && active();
        // Leaving is the tick where here turns false: the switch flag is cleared and every
        // exercise is stopped.
        if (wasHere && !here) {
            // Insel verlassen: alle laufenden Uebungen abbrechen.
            switchingIsland = false;
            abortAll();
        }
        wasHere = here;
        if (!here) return;
        MinecraftServer srv = server();
        tick++;
        // Turns the server's request into a client-side delay of 40 ticks, two seconds at 20 ticks
        // per second, once the renderer exists.
        if (redrawPending && mc.field_71438_f != null) {
            redrawPending = false;
            redrawAt = tick + 40;
        }
        if (redrawAt > 0 && tick >= redrawAt) {
            redrawAt = 0;
            mc.field_71438_f.func_72712_a();
        }
        // Waits until the player has existed for more than 20 ticks and no switch or entry is
        // pending; the flag is set before queuing, so the spawn is queued only once.
        if (!standsReady && !switchingIsland && !entryPending && mc.field_71439_g.field_70173_aa > 20) {
            standsReady = true;
            srv.func_152344_a(() -> spawnStands(srv.func_71218_a(0)));
        }
        // Bildsymbole ueber den Stationen drehen (6 Sekunden je Umdrehung).
        if (ClientModule.ANIMATIONS.on() && tick % 2 == 0 && !ICONS.isEmpty()) {
            // Snapshot taken on the client thread before queuing; the server task reads only this
            // copy.
            List<Integer> ids = new ArrayList<>(ICONS);
            float yaw = (tick * 3) % 360;
            srv.func_152344_a(() -> {
                WorldServer w = srv.func_71218_a(0);
                for (int id : ids) {
                    Entity en = w.func_73045_a(id);
                    if (en != null) en.field_70177_z = yaw;
                }
            });
        }

        // Counts down once per tick while a start is pending; the field is cleared before running,
        // so a start that schedules another one is not wiped.
        if (pendingStart != null && --pendingTicks <= 0) {
            Runnable r = pendingStart;
            pendingStart = null;
            r.run();
        }

        boolean busy = busy();
        // Tempo-Boost nur ohne Uebung, ohne geteilte Sitzung, ohne offenen
        // Bildschirm und abseits der Stationen.
        boolean shared = TrainingShare.hosting();
        boolean walkBoost = !shared && !busy && mc.field_71462_r == null
                && !TrainingPlatforms.onStation(mc);
        // Withdraws the speed as soon as the boost stops applying, including the moment an
        // exercise starts.
        if (hubBoost && !walkBoost) clearHubBoost();
        // Effekte auf Client und Server setzen: Tempo bei walkBoost, Saettigung immer.
        if (!busy) {
            hubBoost = walkBoost;
            if (walkBoost) mc.field_71439_g.func_70690_d(
                    new PotionEffect(Potion.field_76424_c.field_76415_H, 20, 6, true, false));
            mc.field_71439_g.func_70690_d(
                    new PotionEffect(Potion.field_76443_y.field_76415_H, 20, 20, true, false));
            UUID pid = mc.field_71439_g.func_110124_au();
            srv.func_152344_a(() -> {
                EntityPlayerMP sp = srv.func_71203_ab().func_177451_a(pid);
                if (sp != null) {
                    if (walkBoost) sp.func_70690_d(
                            new PotionEffect(Potion.field_76424_c.field_76415_H, 20, 6, true, false));
                    sp.func_70690_d(
                            new PotionEffect(Potion.field_76443_y.field_76415_H, 20, 20, true, false));
                }
            });
        }
        // Inventar leeren, wenn nach 40 Ticks ohne Uebung noch Gegenstaende da sind.
        if (busy || pendingStart != null) { idleTicks = 0; }
        else if (!shared && ++idleTicks >= 40 && idleTicks % 10 == 0 && hasItems(mc.field_71439_g)) {
            UUID id = mc.field_71439_g.func_110124_au();
            srv.func_152344_a(() -> {
                EntityPlayerMP sp = srv.func_71203_ab().func_177451_a(id);
                if (sp != null && !busy()) {
                    sp.field_71071_by.func_174888_l();
                    sp.field_71069_bz.func_75142_b();
                }
            });
        }
        // Wer von der Insel faellt, kommt zurueck zum Hub.
        IslandVariant island = variant();
        // Inside the current variant's bounds its own rescue height applies; elsewhere the limit
        // is HUB_Y - 30, that is y 70.
        int rescueY = island.contains(mc.field_71439_g.field_70165_t, mc.field_71439_g.field_70161_v)
                ? island.rescueY() : HUB_Y - 30;
        if (!busy && mc.field_71439_g.field_70163_u < rescueY
                && System.currentTimeMillis() > rescueUntil) {
            // At most one rescue every 2000 ms, so the queued hub move can finish before the check
            // fires again.
            rescueUntil = System.currentTimeMillis() + 2000;
            toHub();
            mc.field_71439_g.func_145747_a(new ChatComponentText("\u00a78\u00bb \u00a7a["
                    + tr("Insel", "Island") + "] \u00a77"
                    + tr("Zur\u00fcck auf der Insel.", "Back on the island.")));
        }
    }
    // endregion

    /** Hub-Effekte auf Client und Server entfernen. */
    static void clearHubBoost() {
        // Cleared even when nothing else happens, so the next tick can decide the boost afresh.
        hubBoost = false;
        Minecraft mc = Minecraft.func_71410_x();
        // Nur solange die Trainingswelt aktiv ist.
        if (mc.field_71439_g == null || !active()) return;
        removeHubEffects(mc.field_71439_g);
        UUID id = mc.field_71439_g.func_110124_au();
        // active() has already ensured an integrated server exists, so srv is not null here.
        MinecraftServer srv = server();
        srv.func_152344_a(() -> {
            EntityPlayerMP sp = srv.func_71203_ab().func_177451_a(id);
            if (sp != null) removeHubEffects(sp);
        });
    }

    /** Entfernt nur Effekte mit genau der Staerke, die der Hub vergibt. */
    private static void removeHubEffects(EntityPlayer p) {
        // Example: speed from another source at amplifier 1 stays, while the hub's speed at
        // amplifier 6 is removed.
        for (int[] effect : new int[][] {
                { Potion.field_76424_c.field_76415_H, 6 },
                { Potion.field_76443_y.field_76415_H, 20 }
        }) {
            PotionEffect current = p.func_70660_b(Potion.field_76425_a[effect[0]]);
            if (current != null && current.func_76458_c() == effect[1]) {
                p.func_82170_o(effect[0]);
            }
        }
    }

    /* ---------- Debug-Hilfen ---------- */
    public static String debugState() {
        // One debug line combining island state, icon count and the platform hover state.
        return "aktiv " + active() + ", St\u00e4nder " + ICONS.size() + ", Tafel " + TrainingPlatforms.debugHover();
    }

    public static void debugView(double x, double y, double z, float yaw, float pitch) {
        MinecraftServer srv = server();
        Minecraft mc = Minecraft.func_71410_x();
        if (srv == null || mc.field_71439_g == null) return;
        UUID id = mc.field_71439_g.func_110124_au();
        // Enables and starts flight, sends the abilities to the client, then moves the player to
        // the given position and view.
        srv.func_152344_a(() -> { // auf dem Server-Thread ausfuehren
            EntityPlayerMP sp = srv.func_71203_ab().func_177451_a(id);
            if (sp != null) {
                sp.field_71075_bZ.field_75101_c = true;
                sp.field_71075_bZ.field_75100_b = true;
                sp.func_71016_p();
                sp.field_71135_a.func_147364_a(x, y, z, yaw, pitch);
            }
        });
    }

    /** Startet eine Station per Index: 0 menu 1 erste 2 straight 3 tower 4 blockin
     *  5 clutch 6 parcours 7 kampf. */
    public static void debugStep(int i) {
        String[] keys = { "menu", "erste", "straight", "tower", "blockin", "clutch", "parcours", "kampf" };
        // Indices outside 0 to 7 are ignored.
        if (i < 0 || i >= keys.length) return;
        TrainingPlatforms.debugStart(keys[i]);
    }

    public static void debugStandOn(String key) {
        TrainingPlatforms.debugStandOn(key);
    }
}
