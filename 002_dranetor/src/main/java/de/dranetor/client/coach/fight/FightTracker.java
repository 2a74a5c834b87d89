/*
 * Tracks the local player's PvP fights from Forge client events and turns each finished fight into
 * a coaching report. Attack, mouse and chat handlers feed one shared singleton, and the
 * end-of-tick handler detects hits from rising hurt counters, counts jump resets, and ends fights
 * on death, disappearance or timeout. At most one fight is running (current) and one is waiting
 * for its result (pending). A pending fight gets up to RESULT_WAIT_MS for a kill message or the
 * opponent's death before finish builds the report, stores history and stats, and shows it. Every
 * handler catches all throwables, and only the first one is ever logged.
 */
package de.dranetor.client.coach.fight;

import com.mojang.authlib.GameProfile;

import de.dranetor.client.coach.KampfCoachMod;
import de.dranetor.client.coach.config.ModConfig;
import de.dranetor.client.coach.hud.CoachCard;
import de.dranetor.client.coach.stats.CoachStats;
import de.dranetor.client.coach.util.Chat;
import de.dranetor.client.coach.util.Context;
import de.dranetor.client.core.ClientConfig;
import de.dranetor.client.core.Visibility;
import de.dranetor.client.rivalen.feature.KillParser;
import de.dranetor.client.rivalen.util.Tab;

import java.util.Collections;
import java.util.List;
import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.client.entity.EntityPlayerSP;
import net.minecraft.entity.Entity;
import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.item.ItemArmor;
import net.minecraft.item.ItemStack;
import net.minecraft.item.ItemSword;
import net.minecraft.util.MovingObjectPosition;
import net.minecraft.world.World;
import net.minecraftforge.client.event.ClientChatReceivedEvent;
import net.minecraftforge.event.entity.player.AttackEntityEvent;
import net.minecraftforge.fml.common.eventhandler.EventPriority;
import net.minecraftforge.fml.common.eventhandler.SubscribeEvent;
import net.minecraftforge.fml.common.gameevent.InputEvent;
import net.minecraftforge.fml.common.gameevent.TickEvent;

import org.lwjgl.input.Mouse;

/**
 * Erkennt Kämpfe, erfasst sie als {@link Fight} und wertet den Ausgang
 * über Killchat, HP und Timeout aus.
 */
public final class FightTracker {

    /**
     * The single shared instance handed out by get; the constructor is private.
     */
    private static final FightTracker INSTANCE = new FightTracker();

    /**
     * Used both as the start distance for nearestEnemy and as the range passed to the visibility
     * check.
     */
    private static final double ENEMY_RANGE = 6.0;
    /** Zeitfenster in Millisekunden, in dem ein Treffer dem letzten Angriff zugeordnet wird. */
    private static final long HIT_CONFIRM_MS = 700L;
    /** Wie lange nach einem offenen Kampfende noch auf das Ergebnis gewartet wird. */
    private static final long RESULT_WAIT_MS = 6000L;
    /** Fenster, in dem Klicks auf einen naheren Gegner noch dem naechsten Fight gutgeschrieben werden. */
    private static final long PRE_CLICK_MS = 2000L;

    /** Max. Ticks, die ein Sprung vor dem Treffer liegen darf, um als Jump-Reset zu zählen. */
    private static final int JUMP_EARLY = 1;
    /** Max. Ticks, die ein Sprung nach dem Treffer liegen darf, um als Jump-Reset zu zählen. */
    private static final int JUMP_LATE = 3;

    /**
     * The running fight, or null when there is none; set only by startFight.
     */
    private Fight current;
    /**
     * A fight that ended with result OPEN and waits until pendingUntil for kill chat or the
     * opponent's death.
     */
    private Fight pending;
    private long pendingUntil;

    /**
     * Compared by identity each tick to detect a world change.
     */
    private World lastWorld;
    /**
     * Recomputed every tick from Context.isActive; while false, the attack, mouse and chat
     * handlers return at once.
     */
    private boolean active;

    // Treffererkennung über steigende Hurt-Ticks.
    private int prevSelfHurt;
    /**
     * Opponent hurt counter from the previous tick, seeded in startFight so damage that existed
     * before the fight is not counted.
     */
    private int prevOppHurt;
    /**
     * State at the last attack on the current opponent; it is used by the first confirmed hit or
     * dropped after HIT_CONFIRM_MS.
     */
    private Fight.HitSnapshot attackSnap;
    private long attackMs;

    /**
     * Clicks made with no fight running but an enemy in range; they are credited to the next fight
     * if it starts within PRE_CLICK_MS.
     */
    private int preClicks;
    private int preMisses;
    private long preClickMs;

    // Jump-Reset-Erkennung.
    private int tickNo;
    /**
     * Starts far in the past so that tickNo - lastJumpPress exceeds JUMP_EARLY before any jump is
     * pressed.
     */
    private int lastJumpPress = -100;
    private boolean jumpWasDown;
    private boolean prevOnGround = true;
    /** Tick des letzten Treffers am Boden, nach dem noch auf einen Sprung gewartet wird. */
    private int jumpWaitHit = -1;

    /**
     * Lines of the most recent report; it stays empty until a fight reaches minHitsForReport.
     */
    private List<String> lastReport = Collections.emptyList();
    /**
     * Never reset, so only the first exception in the whole session is logged.
     */
    private boolean errorLogged;

    private FightTracker() {
    }

    public static FightTracker get() {
        return INSTANCE;
    }

    /**
     * Hides the fight while the tracker is inactive.
     */
    public Fight current() {
        return active ? current : null;
    }

    public List<String> lastReport() {
        return lastReport;
    }

    /**
     * Drops both fights without calling finish, so no report or stats are produced; jump state and
     * lastReport are kept.
     */
    public void reset() {
        current = null;
        pending = null;
        attackSnap = null;
        preClicks = 0;
        preMisses = 0;
    }

    @SubscribeEvent
    public void onTick(TickEvent.ClientTickEvent event) {
        // Only the END phase is handled, so each client tick is processed exactly once.
        if (event.phase != TickEvent.Phase.END) {
            return;
        }
        try {
            tick(Minecraft.func_71410_x());
        } catch (Throwable t) {
            logOnce(t);
        }
    }

    @SubscribeEvent
    public void onAttack(AttackEntityEvent event) {
        try {
            Minecraft mc = Minecraft.func_71410_x();
            // Only attacks by the local player on a target that Context.isEnemy accepts are
            // counted.
            if (!active || event.entityPlayer != mc.field_71439_g
                    || !Context.isEnemy(mc, event.target)) {
                return;
            }
            EntityPlayer target = (EntityPlayer) event.target;
            long now = System.currentTimeMillis();
            // startFight always sets current, so the opponent comparison below then succeeds for
            // the new fight.
            if (current == null) {
                startFight(mc, target, now);
            }
            // Attacks on a different enemy during a fight neither switch the fight nor record a
            // snapshot.
            if (target.func_145782_y() == current.opponentId) {
                // The second value is the negation of the same flag that tick stores in
                // prevOnGround.
                attackSnap = new Fight.HitSnapshot(mc.field_71439_g.func_70051_ag(),
                        !mc.field_71439_g.field_70122_E, mc.field_71439_g.func_70032_d(target));
                attackMs = now;
            }
        } catch (Throwable t) {
            logOnce(t);
        }
    }

    @SubscribeEvent
    public void onMouse(InputEvent.MouseInputEvent event) {
        try {
            Minecraft mc = Minecraft.func_71410_x();
            // Counts only press events of mouse button 0, and only while field_71462_r is null.
            if (!active || mc.field_71462_r != null
                    || Mouse.getEventButton() != 0 || !Mouse.getEventButtonState()) {
                return;
            }
            MovingObjectPosition mop = mc.field_71476_x;
            // A click counts as a miss when the crosshair result is absent or is not an entity.
            boolean miss = mop == null
                    || mop.field_72313_a != MovingObjectPosition.MovingObjectType.ENTITY;
            long now = System.currentTimeMillis();
            if (current != null) {
                current.clicks++;
                if (miss) {
                    current.missClicks++;
                }
            } else if (nearestEnemy(mc) != null) {
                // A gap of more than PRE_CLICK_MS restarts the counters; clicks at 0 ms and 2500
                // ms leave preClicks at 1.
                if (now - preClickMs > PRE_CLICK_MS) {
                    preClicks = 0;
                    preMisses = 0;
                }
                preClicks++;
                if (miss) {
                    preMisses++;
                }
                preClickMs = now;
            }
        } catch (Throwable t) {
            logOnce(t);
        }
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST, receiveCanceled = true)
    public void onChat(ClientChatReceivedEvent event) {
        try {
            Minecraft mc = Minecraft.func_71410_x();
            if (!active || event.type == 2 || event.message == null || mc.field_71439_g == null) {
                return;
            }
            // A running fight takes precedence over a pending one for matching kill messages.
            Fight f = current != null ? current : pending;
            if (f == null) {
                return;
            }
            String msg = Context.strip(event.message.func_150260_c()).trim();
            String victim = victim(mc, msg, f);
            if (victim == null) {
                return;
            }
            // Names are compared case-insensitively, and deaths of third parties are ignored.
            if (victim.equalsIgnoreCase(f.opponentName)) {
                decide(mc, f, Fight.Result.WIN);
            } else if (victim.equalsIgnoreCase(mc.field_71439_g.func_70005_c_())) {
                // Any occurrence of "void" in the lower-cased message marks the loss as a void
                // death.
                f.voidDeath = msg.toLowerCase(Locale.ROOT).contains("void");
                decide(mc, f, Fight.Result.LOSS);
            }
        } catch (Throwable t) {
            logOnce(t);
        }
    }

    // === Killchat-Parsing (teilt den Parser mit Rivalen) ===================

    /**
     * Opfer einer Todesmeldung: zuerst über den Kill-Parser, sonst über eine
     * einfache Todesmeldung, deren erstes Wort ein Spielername ist.
     */
    static String victim(Minecraft mc, String msg, Fight f) {
        // The resolver returns the canonical spelling of a name (own, opponent, or from the tab
        // list), or null when the name is unknown.
        String me = mc.field_71439_g.func_70005_c_();
        KillParser.Kill k = KillParser.parse(msg, name -> {
            if (name.equalsIgnoreCase(me)) {
                return me;
            }
            if (name.equalsIgnoreCase(f.opponentName)) {
                return f.opponentName;
            }
            GameProfile p = Tab.find(mc, name);
            return p != null ? p.getName() : null;
        });
        if (k != null) {
            return k.victim;
        }
        // Fallback: Meldungen ohne Doppelpunkt, die auf "." enden und von
        // Void, Tod oder Fall sprechen.
        String s = msg.endsWith("FINAL KILL!") ? msg.substring(0, msg.length() - 11).trim() : msg;
        // Lines containing a colon are rejected, as are lines that do not end in a period.
        if (s.indexOf(':') >= 0 || !s.endsWith(".")) {
            return null;
        }
        String low = s.toLowerCase(Locale.ROOT);
        if (!low.contains(" void") && !low.contains(" died") && !low.contains(" fell")) {
            return null;
        }
        // The first whitespace-separated word is taken as the victim.
        String first = s.split("\\s+")[0];
        return KillParser.NAME.matcher(first).matches() ? first : null;
    }

    // === Tick: Treffer-Erkennung, Jump-Resets, Timeout ======================

    private void tick(Minecraft mc) {
        EntityPlayerSP self = mc.field_71439_g;
        // Without a player or a world, open fights are closed and the tracker goes inactive.
        if (self == null || mc.field_71441_e == null) {
            abortWorld();
            lastWorld = null;
            active = false;
            return;
        }
        // On a world change, prevSelfHurt is reseeded so the new world's hurt value is not read as
        // a hit.
        if (mc.field_71441_e != lastWorld) {
            abortWorld();
            lastWorld = mc.field_71441_e;
            prevSelfHurt = self.field_70737_aN;
        }
        active = Context.isActive(mc);
        int hurt = self.field_70737_aN;
        // The hit edge is computed and prevSelfHurt updated even while inactive, so reactivation
        // does not produce a false hit.
        boolean gotHit = hurt > prevSelfHurt;
        prevSelfHurt = hurt;
        if (!active) {
            reset();
            return;
        }
        long now = System.currentTimeMillis();
        // Counts only active ticks, which is the timebase for the jump windows.
        tickNo++;

        // Sprung kurz nach einem Treffer am Boden zählt als Jump-Reset.
        boolean jumpDown = mc.field_71474_y.field_74314_A.func_151470_d();
        // Late jump reset on the key's rising edge: a grounded hit at tick 10 sets jumpWaitHit to
        // 10, and a press at tick 13 (13 - 10 = 3 ≤ JUMP_LATE) counts.
        if (jumpDown && !jumpWasDown) {
            lastJumpPress = tickNo;
            if (current != null && jumpWaitHit >= 0 && tickNo - jumpWaitHit <= JUMP_LATE) {
                current.jumpResets++;
                jumpWaitHit = -1;
            }
        }
        jumpWasDown = jumpDown;
        // The wait expires once more than JUMP_LATE ticks have passed, for example at tick 14 for
        // a hit at tick 10.
        if (jumpWaitHit >= 0 && tickNo - jumpWaitHit > JUMP_LATE) {
            jumpWaitHit = -1;
        }

        // Eigener Tod
        if (current != null && (self.func_110143_aJ() <= 0f || self.field_70128_L)) {
            endFight(mc, Fight.Result.LOSS, now);
        }

        // Treffer erhalten: ggf. Kampf gegen den nächsten Gegner starten
        if (gotHit && self.func_110143_aJ() > 0f) {
            if (current == null) {
                EntityPlayer enemy = nearestEnemy(mc);
                if (enemy != null) {
                    startFight(mc, enemy, now);
                }
            }
            if (current != null) {
                current.onHitTaken(now);
                // prevOnGround still holds the previous tick's value, so the flag reflects the
                // state before this hit; a press at tick 9 with a hit at tick 10 (1 ≤ JUMP_EARLY)
                // counts at once.
                if (prevOnGround) {
                    current.jumpResetChances++;
                    if (tickNo - lastJumpPress <= JUMP_EARLY) {
                        current.jumpResets++;
                    } else {
                        jumpWaitHit = tickNo;
                    }
                }
            }
        }
        // Updated only after the hit check so that check sees the previous tick.
        prevOnGround = self.field_70122_E;

        if (current != null) {
            tickFight(mc, self, now);
        }

        // Offener Kampf: Gegner tot oder Wartezeit abgelaufen?
        if (pending != null) {
            Entity e = mc.field_71441_e.func_73045_a(pending.opponentId);
            if (e instanceof EntityPlayer && ((EntityPlayer) e).func_110143_aJ() <= 0f) {
                pending.result = Fight.Result.WIN;
                finish(pending);
            } else if (now >= pendingUntil) {
                finish(pending);
            }
        }
    }

    private void tickFight(Minecraft mc, EntityPlayerSP self, long now) {
        Fight f = current;
        Entity e = mc.field_71441_e.func_73045_a(f.opponentId);
        // An opponent that is missing or marked dead ends the fight as OPEN, which moves it to
        // pending.
        if (!(e instanceof EntityPlayer) || e.field_70128_L) {
            // Gegner nicht mehr sichtbar: Ergebnis offen
            endFight(mc, Fight.Result.OPEN, now);
            return;
        }
        EntityPlayer opp = (EntityPlayer) e;
        if (opp.func_110143_aJ() <= 0f) {
            endFight(mc, Fight.Result.WIN, now);
            return;
        }

        // Eigener Treffer: Hurt-Ticks des Gegners steigen kurz nach dem Angriff.
        if (opp.field_70737_aN > prevOppHurt && attackSnap != null
                && now - attackMs <= HIT_CONFIRM_MS) {
            f.onHitGiven(attackSnap, now);
            attackSnap = null;
        }
        // Always updated, so each rise is seen only once.
        prevOppHurt = opp.field_70737_aN;
        if (attackSnap != null && now - attackMs > HIT_CONFIRM_MS) {
            attackSnap = null;
        }

        // Bewegung relativ zum Gegner
        double mx = self.field_70165_t - self.field_70169_q;
        double mz = self.field_70161_v - self.field_70166_s;
        double tx = opp.field_70165_t - self.field_70165_t;
        double tz = opp.field_70161_v - self.field_70161_v;
        // A squared speed above 0.0004 means more than 0.02 per tick; a negative dot product means
        // moving away, for example mx = 0.1 with tx = -3 gives -0.3.
        boolean moving = mx * mx + mz * mz > 0.0004;
        boolean retreating = moving && mx * tx + mz * tz < 0;
        // Both flags read field_71158_b, with thresholds of 0.8 for forwardLow and an absolute 0.1
        // for strafing.
        boolean forwardLow = self.field_71158_b != null && self.field_71158_b.field_78900_b < 0.8f;
        boolean strafing = self.field_71158_b != null && Math.abs(self.field_71158_b.field_78902_a) > 0.1f;
        f.tick(self.func_70051_ag(), forwardLow, retreating, self.func_70632_aY(), strafing);
        f.healthEnd = self.func_110143_aJ();

        // Ends the fight after fightTimeoutSec without hits; the end is set to lastHitMs, so with
        // 5 s and a last hit at 10000 ms, the fight ends at 15001 ms with endMs 10000.
        if (now - f.lastHitMs > ModConfig.fightTimeoutSec * 1000L) {
            endFight(mc, Fight.Result.OPEN, f.lastHitMs);
        }
    }

    // === Lebenszyklus =======================================================

    private void startFight(Minecraft mc, EntityPlayer enemy, long now) {
        // There is only one pending slot, so an older pending fight is finished before the new one
        // starts.
        if (pending != null) {
            finish(pending);
        }
        current = new Fight(enemy.func_145782_y(), enemy.func_70005_c_(), now, mc.field_71439_g.func_110143_aJ());
        current.ownArmor = armorTier(mc.field_71439_g);
        current.oppArmor = armorTier(enemy);
        current.ownSword = swordTier(mc.field_71439_g.func_70694_bm());
        current.oppSword = swordTier(enemy.func_70694_bm());
        jumpWaitHit = -1;
        // Seeds the opponent hurt baseline for tickFight.
        prevOppHurt = enemy.field_70737_aN;
        attackSnap = null;
        // Pre-clicks are credited only if the last one was within PRE_CLICK_MS; the counters are
        // cleared either way.
        if (preClicks > 0 && now - preClickMs <= PRE_CLICK_MS) {
            current.clicks += preClicks;
            current.missClicks += preMisses;
        }
        preClicks = 0;
        preMisses = 0;
    }

    private void endFight(Minecraft mc, Fight.Result result, long endMs) {
        Fight f = current;
        if (f == null) {
            return;
        }
        current = null;
        attackSnap = null;
        f.endMs = endMs;
        // A loss forces zero health; any other result reads the current health.
        f.healthEnd = result == Fight.Result.LOSS ? 0f : mc.field_71439_g.func_110143_aJ();
        f.result = result;
        if (result == Fight.Result.OPEN) {
            // The result deadline counts from now, not from endMs.
            pending = f;
            pendingUntil = System.currentTimeMillis() + RESULT_WAIT_MS;
        } else {
            finish(f);
        }
    }

    /**
     * A fight that is neither current nor pending is ignored.
     */
    private void decide(Minecraft mc, Fight f, Fight.Result result) {
        if (f == current) {
            endFight(mc, result, System.currentTimeMillis());
        } else if (f == pending) {
            f.result = result;
            if (result == Fight.Result.LOSS) {
                f.healthEnd = 0f;
            }
            finish(f);
        }
    }

    /** Bei Weltwechsel: laufenden und offenen Kampf abschließen. */
    private void abortWorld() {
        // The result field is left as it is and endMs is set to now before finishing.
        if (current != null) {
            Fight f = current;
            current = null;
            f.endMs = System.currentTimeMillis();
            finish(f);
        }
        if (pending != null) {
            finish(pending);
        }
        attackSnap = null;
    }

    private void finish(Fight f) {
        // Clears the pending slot only when it holds this fight.
        if (f == pending) {
            pending = null;
        }
        // Short fights produce no report, history entry, card or stats.
        if (f.totalHits() < ModConfig.minHitsForReport) {
            return; // zu wenige Treffer für einen Bericht
        }
        Report r = Report.of(f);
        lastReport = r.longLines();
        CoachHistory.get().add(r);
        CoachCard.show(r);
        // Beim ersten Bericht Chat-Tidy aktivieren.
        if (!ModConfig.chatTidy) {
            ModConfig.chatTidy = true;
            if (ModConfig.reportMode == 0) {
                ModConfig.reportMode = 2;
            }
            ClientConfig.save();
        }
        // Mode 0 sends short lines, mode 1 sends long lines, and any other mode sends nothing to
        // chat.
        if (ModConfig.reportMode == 0) {
            Chat.sendAll(r.shortLines());
        } else if (ModConfig.reportMode == 1) {
            Chat.sendAll(r.longLines());
        }
        CoachStats.add(f, r.tips);
    }

    // === Hilfsfunktionen ====================================================

    private static EntityPlayer nearestEnemy(Minecraft mc) {
        EntityPlayer best = null;
        // Starting bestDist at ENEMY_RANGE limits results to that distance; with <=, the last of
        // several equally close players wins.
        double bestDist = ENEMY_RANGE;
        for (EntityPlayer p : mc.field_71441_e.field_73010_i) {
            if (Context.isEnemy(mc, p) && Visibility.canSee(mc, p, ENEMY_RANGE)) {
                double d = mc.field_71439_g.func_70032_d(p);
                if (d <= bestDist) {
                    bestDist = d;
                    best = p;
                }
            }
        }
        return best;
    }

    static int armorTier(EntityPlayer p) {
        // Reads only the stack at armor index 1 and maps its material to a tier from 1 to 4, or 0
        // when there is no armor.
        ItemStack legs = p.func_82169_q(1);
        if (legs == null || !(legs.func_77973_b() instanceof ItemArmor)) {
            return 0;
        }
        switch (((ItemArmor) legs.func_77973_b()).func_82812_d()) {
            case DIAMOND: return 4;
            case IRON: return 3;
            case CHAIN: return 2;
            default: return 1;
        }
    }

    static int swordTier(ItemStack s) {
        if (s == null || !(s.func_77973_b() instanceof ItemSword)) {
            return 0;
        }
        String m = ((ItemSword) s.func_77973_b()).func_150932_j();
        // Compares the material name returned by func_150932_j; any sword material not listed
        // falls back to 1.
        return "EMERALD".equals(m) ? 4 : "IRON".equals(m) ? 3 : "STONE".equals(m) ? 2 : 1;
    }

    private void logOnce(Throwable t) {
        if (!errorLogged) {
            errorLogged = true;
            KampfCoachMod.LOG.error("Fehler im Kampf-Coach (weitere werden unterdrückt)", t);
        }
    }
}
