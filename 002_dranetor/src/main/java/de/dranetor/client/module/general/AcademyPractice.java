/*
 * Runs one academy lesson at a time and turns trainer events into a completed attempt. start()
 * checks the id, resets all progress, launches the matching trainer and posts the goal to chat.
 * Server ticks then bind the lesson to the world the trainer runs in and cancel it when the
 * trainer stops, the player changes world, or no trainer appears within two minutes. Progress
 * arrives through event handlers and trainer callbacks, and each one checks the lesson, the
 * trainee UUID and ownerWorld before finish() counts the attempt. Lesson state sits in static
 * fields that client and server ticks both read and write.
 */
package de.dranetor.client.module.general;

import de.dranetor.client.core.Lang;
import de.dranetor.client.core.SafeEvents;
import de.dranetor.client.gui.RushShopScreen;

import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.entity.item.EntityItem;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.init.Items;
import net.minecraft.item.ItemStack;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.World;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.fml.common.eventhandler.EventPriority;
import net.minecraftforge.fml.common.eventhandler.SubscribeEvent;
import net.minecraftforge.fml.common.gameevent.PlayerEvent;
import net.minecraftforge.fml.common.gameevent.TickEvent;

/** Tracks the progress of an academy lesson inside the trainer it launches. */
public final class AcademyPractice {
    /**
     * Single handler instance that start() registers; its instance methods only carry the event
     * subscriptions, while all state stays static.
     */
    private static final AcademyPractice EVENTS = new AcademyPractice();

    /**
     * Null means no lesson is active; every progress path and tick handler returns early on null.
     */
    private static volatile String lesson;
    private static volatile UUID trainee;
    private static volatile boolean supplied;
    private static volatile long completedAttempts;
    private static volatile String lastCompleted;
    /**
     * True only while launch() runs, so trainer-stop callbacks fired during setup do not cancel
     * the new lesson and the server tick does not bind it yet.
     */
    private static volatile boolean starting;
    /**
     * Stays null until a server tick sees the trainer running; validated results and progress
     * events are ignored until then.
     */
    private static volatile World ownerWorld;
    /**
     * Start of the two-minute wait for the trainer to appear; rushAttackStarted restarts it.
     */
    private static volatile long requestedAt;
    /**
     * The rush shop screen opened by launch(); while it is set, leaving that screen any way other
     * than rushAttackStarted cancels the lesson.
     */
    private static volatile RushShopScreen rushSelection;
    private static boolean ironCollected, diamondsCollected, swordBought, armorBought;
    private static int spacedHits;
    /**
     * Game tick of the last counted spaced hit; start() sets it to -1000 so the first hit can
     * never fall inside the 6-tick gap.
     */
    private static long lastSpacedTick;

    private AcademyPractice() {}

    public static String activeLesson() { return lesson; }
    static boolean supplied() { return supplied; }
    static long completedAttempts() { return completedAttempts; }
    static String lastCompleted() { return lastCompleted; }
    static int spacedHits() { return spacedHits; }

    public static void start(String id) {
        if (Akademie.byId(id) == null) throw new IllegalArgumentException("Unknown academy lesson " + id);
        SafeEvents.register(EVENTS);
        // Clears the previous lesson before launching, so callbacks from the old trainer find no
        // lesson to finish.
        lesson = null; trainee = null; ownerWorld = null; rushSelection = null; supplied = false;
        requestedAt = System.currentTimeMillis();
        swordBought = armorBought = false; diamondsCollected = ironCollected = false; spacedHits = 0;
        lastSpacedTick = -1000L;
        starting = true;
        lesson = id;
        // The finally block resets starting even if launch throws; in that case lesson stays set,
        // and the server tick cancels it after two minutes if no trainer runs.
        try { launch(id); } finally { starting = false; }
        Minecraft mc = Minecraft.func_71410_x();
        if (mc.field_71439_g != null) OriginalExtras.chat("§e" + goal(id));
    }

    /** Starts the trainer that belongs to the lesson. */
    private static void launch(String id) {
        // Maps lesson ids to trainers; shop, upgrade and any other id fall through to the
        // simulator branch at the end.
        if (id.equals("bett")) TrainingDrills.startAcademy(TrainingDrills.Drill.BLOCKIN);
        else if (id.equals("bruecke")) TrainingDrills.startAcademy(TrainingDrills.Drill.STRAIGHT);
        else if (id.equals("void")) TrainingCamp.begin(TrainingCamp.Mode.CLUTCH);
        else if (id.equals("kampf")) TrainingPartner.start();
        else if (id.equals("rush")) {
            // For rush, the screen RushShop.open leaves on display is kept as rushSelection, and
            // the trainee is taken at once instead of waiting for the server tick.
            RushShop.open(null);
            Minecraft mc = Minecraft.func_71410_x();
            if (mc.field_71462_r instanceof RushShopScreen) rushSelection = (RushShopScreen) mc.field_71462_r;
            if (mc.field_71439_g != null) trainee = mc.field_71439_g.func_110124_au();
        } else if (id.equals("endgame")) BedRescue.startLastLife(null);
        else TrainingCamp.inWorld(() -> { BedwarsSim.nextScenario = null; BedwarsSim.start(); });
    }

    /**
     * Returns English or German text depending on Lang; any id not matched here, endgame included,
     * gets the last-life text.
     */
    public static String goal(String id) {
        boolean en = Lang.english();
        if (id.equals("bett")) return en ? "Complete the marked bed layers with the required materials." : "Vervollständige die markierten Bettschichten mit den verlangten Materialien.";
        if (id.equals("bruecke")) return en ? "Build and cross your own straight bridge; walking to the finish alone does not count." : "Baue und überquere deine eigene gerade Brücke; nur zum Ziel laufen zählt nicht.";
        if (id.equals("shop")) return en ? "Collect the iron, then buy a stone sword and chain armor in the real shop." : "Sammle das Eisen und kaufe im echten Shop ein Steinschwert und Kettenrüstung.";
        if (id.equals("upgrade")) return en ? "Collect the diamonds and purchase Reinforced Armor I for your team." : "Sammle die Diamanten und kaufe Verstärkte Rüstung I für dein Team.";
        if (id.equals("rush")) return en ? "Choose a useful rush kit, cross the gap, outplay the defender and break the protected bed." : "Wähle ein sinnvolles Rush-Set, überquere die Lücke, umspiele den Verteidiger und zerstöre das geschützte Bett.";
        if (id.equals("kampf")) return en ? "Land three real hits from 2.2–3.0 blocks away. Give each hit time to register." : "Lande drei echte Treffer aus 2,2–3,0 Blöcken Abstand. Lass jeden Treffer registrieren.";
        if (id.equals("void")) return en ? "Catch your fall with a block you place and land safely on it." : "Fange deinen Fall mit einem selbst gesetzten Block ab und lande sicher darauf.";
        return en ? "With your last life, destroy the enemy bed and land the final kill. A fall ends the attempt." : "Zerstöre mit deinem letzten Leben das Gegnerbett und lande den Finalkill. Ein Sturz beendet den Versuch.";
    }

    /** Finishes the active lesson when its trainer reports a validated result. */
    static void onValidatedResult(String key) {
        String id = lesson;
        // Results that arrive before a server tick has bound ownerWorld are dropped.
        if (id == null || ownerWorld == null) return;
        // kampf, shop and upgrade do not finish here; they finish through onHurt, onShopPurchase
        // and onTeamUpgrade.
        if ((id.equals("bett") && key.equals("blockin")) || (id.equals("bruecke") && key.equals("straight"))
                || (id.equals("void") && key.equals("clutch")) || (id.equals("rush") && key.equals("rushshop"))
                || (id.equals("endgame") && key.equals("lastlife"))) finish(id);
    }

    private static void finish(String id) {
        // Guards against finishing twice or finishing a lesson replaced in the meantime: after the
        // first call, lesson is null.
        if (!id.equals(lesson)) return;
        completedAttempts++; lastCompleted = id; rushSelection = null; lesson = null;
        // Akademie is told through a task queued on the Minecraft instance, not called from the
        // current thread.
        Minecraft.func_71410_x().func_152344_a(() -> Akademie.practiceComplete(id));
    }

    /**
     * Leaves the counters, supplied and the progress flags as they are; start() resets them for
     * the next attempt.
     */
    public static void cancel() { lesson = null; trainee = null; ownerWorld = null; rushSelection = null; }

    /**
     * The rush attack begins from the shop screen, so clearing rushSelection keeps the screen
     * change from cancelling, and the new requestedAt gives the replay another two minutes to
     * appear.
     */
    public static void rushAttackStarted(RushShopScreen screen) {
        if ("rush".equals(lesson) && rushSelection == screen) {
            requestedAt = System.currentTimeMillis(); rushSelection = null;
        }
    }

    /**
     * Uses the same pairs as onValidatedResult plus sparring for kampf and simulator for shop and
     * upgrade, so stopping any lesson's own trainer cancels it.
     */
    static void onTrainerStopped(String key) {
        if (starting || lesson == null) return;
        String id = lesson;
        if ((id.equals("bett") && key.equals("blockin")) || (id.equals("bruecke") && key.equals("straight"))
                || (id.equals("void") && key.equals("clutch")) || (id.equals("rush") && key.equals("rushshop"))
                || (id.equals("endgame") && key.equals("lastlife")) || (id.equals("kampf") && key.equals("sparring"))
                || ((id.equals("shop") || id.equals("upgrade")) && key.equals("simulator"))) cancel();
    }

    /**
     * Used both to bind ownerWorld and to cancel once the trainer ends; rush and endgame count
     * only while a replay plays on a server whose name matches the scenario.
     */
    private static boolean trainerRunning(String id) {
        if (id.equals("bett")) return TrainingDrills.academyRunning(TrainingDrills.Drill.BLOCKIN);
        if (id.equals("bruecke")) return TrainingDrills.academyRunning(TrainingDrills.Drill.STRAIGHT);
        if (id.equals("void")) return TrainingCamp.mode() == TrainingCamp.Mode.CLUTCH;
        if (id.equals("kampf")) return TrainingPartner.running() && TrainingPartner.debugBot() != null;
        if (id.equals("rush") || id.equals("endgame")) {
            MinecraftServer server = MinecraftServer.func_71276_C();
            return ReplayPractice.playing() && server != null
                    && server.func_71270_I().equals(id.equals("rush") ? "ascend-rush-shop" : "ascend-last-life");
        }
        return BedwarsSim.running();
    }

    @SubscribeEvent
    public void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        // Cancels only when the trainee logs out, and only once a world is bound or while the rush
        // shop is still open.
        if (((ownerWorld != null && event.player.field_70170_p == ownerWorld) || rushSelection != null)
                && event.player.func_110124_au().equals(trainee)) cancel();
    }

    @SubscribeEvent
    public void onClientTick(TickEvent.ClientTickEvent event) {
        if (event.phase != TickEvent.Phase.END) return;
        Minecraft mc = Minecraft.func_71410_x();
        // Any screen change away from the rush shop, closing it included, cancels the lesson.
        if (rushSelection != null && mc.field_71462_r != rushSelection) { cancel(); return; }
        // Once bound, losing the client world cancels the lesson.
        if (lesson != null && ownerWorld != null && mc.field_71441_e == null) cancel();
    }

    @SubscribeEvent
    public void onServerTick(TickEvent.ServerTickEvent event) {
        if (event.phase != TickEvent.Phase.END || lesson == null) return;
        MinecraftServer server = MinecraftServer.func_71276_C();
        if (server == null) return;
        // Sets trainee lazily for lessons whose launch did not record it.
        if (trainee == null && Minecraft.func_71410_x().field_71439_g != null) {
            trainee = Minecraft.func_71410_x().field_71439_g.func_110124_au();
        }
        EntityPlayerMP player = trainee == null ? null : server.func_71203_ab().func_177451_a(trainee);
        if (player == null) return;
        String id = lesson;
        // Reads lesson again because a client tick or callback may have cleared it since the first
        // check.
        if (id == null || starting) return;
        if (ownerWorld == null) {
            RushShopScreen selection = rushSelection;
            // While the rush shop stays open there is no timeout; the lesson waits for the attack
            // to start.
            if (id.equals("rush") && selection != null && Minecraft.func_71410_x().field_71462_r == selection) return;
            if (!trainerRunning(id)) {
                // Example: if the trainer is still not running 120001 ms after requestedAt, the
                // lesson is cancelled; before that the tick just waits.
                if (System.currentTimeMillis() - requestedAt > 120000L) cancel();
                return;
            }
            ownerWorld = player.field_70170_p;
        } else if (player.field_70170_p != ownerWorld || !trainerRunning(id)) {
            cancel(); return;
        }
        // supplied makes this run once per attempt: it drops the starting resources at the player
        // and opens the simulator shop.
        if ((id.equals("shop") || id.equals("upgrade")) && BedwarsSim.running() && !supplied) {
            supplied = true;
            boolean upgrade = id.equals("upgrade");
            EntityItem resources = new EntityItem(player.field_70170_p, player.field_70165_t,
                    player.field_70163_u, player.field_70161_v,
                    new ItemStack(upgrade ? Items.field_151045_i : Items.field_151042_j,
                            upgrade ? 2 : 34));
            resources.func_174868_q(); player.field_70170_p.func_72838_d(resources);
            SimShop.open(player, upgrade); SimShop.msg(player, "§e" + goal(id));
        }
    }

    @SubscribeEvent
    public void onPickup(PlayerEvent.ItemPickupEvent event) {
        // Only pickups by the trainee, in the bound world and while the simulator runs, set the
        // collected flags.
        if (!(event.player instanceof EntityPlayerMP) || lesson == null || trainee == null
                || event.player.field_70170_p != ownerWorld || !BedwarsSim.running()
                || !trainee.equals(event.player.func_110124_au())) return;
        ItemStack stack = event.pickedUp.func_92059_d();
        if (stack != null && stack.func_77973_b() == Items.field_151042_j) ironCollected = true;
        if (stack != null && stack.func_77973_b() == Items.field_151045_i) diamondsCollected = true;
    }

    static void onShopPurchase(EntityPlayerMP player, String id) {
        if (!"shop".equals(lesson) || !BedwarsSim.running() || player.field_70170_p != ownerWorld
                || !player.func_110124_au().equals(trainee)) return;
        if (id.equals("stonesword")) swordBought = true;
        if (id.equals("chain")) armorBought = true;
        // Purchases and the iron pickup may happen in any order; the lesson finishes on the first
        // purchase after all three flags are set.
        if (ironCollected && swordBought && armorBought) finish("shop");
    }

    static void onTeamUpgrade(EntityPlayerMP player) {
        // Finishes only after diamonds were picked up and the simulator's prot value is above
        // zero.
        if ("upgrade".equals(lesson) && BedwarsSim.running() && player.field_70170_p == ownerWorld
                && player.func_110124_au().equals(trainee) && diamondsCollected && BedwarsSim.st.prot > 0) finish("upgrade");
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public void onHurt(LivingHurtEvent event) {
        // Lowest priority lets this handler see the damage after other handlers have changed it;
        // hits of zero or less, or on anything other than the sparring bot, are ignored.
        if (!"kampf".equals(lesson) || event.ammount <= 0.0F || !(event.source.func_76346_g() instanceof EntityPlayerMP)
                || event.entityLiving != TrainingPartner.debugBot()) return;
        EntityPlayerMP player = (EntityPlayerMP) event.source.func_76346_g();
        // The hit must come from the trainee in the bound world, with the player as the direct
        // source as well as the true one.
        if (trainee == null || player.field_70170_p != ownerWorld || !trainee.equals(player.func_110124_au())
                || event.source.func_76364_f() != player) return;
        double distance = player.func_70032_d(event.entityLiving);
        long tick = player.field_70170_p.func_82737_E();
        // Range 2.2 to 3.0 blocks, both ends included; example: hits at ticks 100 and 104 leave
        // the second uncounted, and a hit at 106 counts.
        if (distance < 2.2D || distance > 3.0D || tick - lastSpacedTick < 6L) return;
        lastSpacedTick = tick;
        // The third counted hit finishes; after that lesson is null and later hits return at the
        // first check.
        if (++spacedHits == 3) finish("kampf");
    }
}
