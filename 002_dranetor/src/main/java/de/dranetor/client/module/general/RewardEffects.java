/*
 * Shows local reward popups. action() and victory() are called when events happen and store the
 * reward id and start time in static fields. tick() remembers the most recently targeted bed and
 * clears all state when the world changes. draw() paints the HUD popups, and world() paints an
 * action popup anchored to a bed in 3D. Actions last 1800 ms and victories 4000 ms, shortened to
 * 650 and 900 ms when motion is reduced.
 */
package de.dranetor.client.module.general;

import de.dranetor.client.core.SafeEvents;
import de.dranetor.client.core.UiSound;
import de.dranetor.client.module.Accessibility;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.entity.RenderManager;
import net.minecraft.init.Blocks;
import net.minecraft.util.BlockPos;
import net.minecraft.util.MovingObjectPosition;
import net.minecraftforge.client.event.RenderGameOverlayEvent;
import net.minecraftforge.client.event.RenderWorldLastEvent;
import net.minecraftforge.fml.common.eventhandler.SubscribeEvent;
import net.minecraftforge.fml.common.gameevent.TickEvent;

import org.lwjgl.opengl.GL11;

/** Lokale Belohnungs-Popups, im HUD oder am zerstörten Bett verankert. */
public final class RewardEffects {
    private static final RewardEffects INSTANCE = new RewardEffects();
    private static final RewardCosmetics.VictoryGate GATE = new RewardCosmetics.VictoryGate();
    private static boolean registered;
    private static String action = "", victory = "";
    private static long actionAt = -1, victoryAt = -1;
    private Object world;
    private static BlockPos observedBed, actionBed;
    private static long observedAt;

    public static void init() {
        // The flag makes repeated calls register the handler only once.
        if (!registered) { registered = true; SafeEvents.register(INSTANCE); }
    }

    public static boolean motion() { return !Accessibility.REDUCE_MOTION.on(); }

    /** 1 = Finale, 2 = Bett; alles andere Kill. */
    public static boolean action(int type) {
        String slot = type == 2 ? "effekt_bett" : type == 1 ? "effekt_final" : "effekt_kill";
        String id = Rewards.active(slot);
        // With no reward equipped, the method returns false and records nothing.
        if (id.isEmpty()) return false;
        action = id; actionAt = System.currentTimeMillis();
        // The effect is anchored to a bed only if a bed was targeted within the last 3 s.
        // observedBed is then cleared, so one targeted bed anchors at most one effect.
        actionBed = type == 2 && actionAt - observedAt < 3_000L ? observedBed : null;
        if (type == 2) observedBed = null;
        SharedCosmetics.effect(type, id, actionBed);
        // The volume setting runs from 0 to 100 and is scaled to 0–1 here.
        if (KillEffects.SOUND.on()) UiSound.play(RewardCosmetics.sound(id), (float) KillEffects.VOLUME.value() / 100f);
        return true;
    }

    public static boolean victory() {
        String id = Rewards.active("sieg_feier");
        if (id.isEmpty()) return false;
        // The round start serves as the gate key, so repeated calls in the same round celebrate
        // only once. The method still returns true when the gate rejects, because a reward is
        // equipped.
        if (GATE.accept(BedwarsModules.RoundStats.get().start, System.currentTimeMillis())) {
            victory = id; victoryAt = System.currentTimeMillis();
            SharedCosmetics.effect(3, id, null);
            if (VictoryParty.SOUND.on()) UiSound.play(RewardCosmetics.sound(id));
        }
        return true;
    }

    @SubscribeEvent
    public void tick(TickEvent.ClientTickEvent e) {
        if (e.phase != TickEvent.Phase.END) return;
        Object next = Minecraft.func_71410_x().field_71441_e;
        // A new world clears everything, including the gate, so a round in that world can be
        // celebrated again.
        if (world != next) { world = next; victory = action = ""; actionAt = victoryAt = -1; actionBed = observedBed = null; GATE.reset(); }
        Minecraft mc = Minecraft.func_71410_x();
        // Das zuletzt angegriffene Bett merken, um den Bett-Effekt dort zu verankern.
        if (mc.field_71441_e != null && mc.field_71474_y.field_74312_F.func_151470_d() && mc.field_71476_x != null
                && mc.field_71476_x.field_72313_a == MovingObjectPosition.MovingObjectType.BLOCK) {
            BlockPos pos = mc.field_71476_x.func_178782_a();
            if (mc.field_71441_e.func_180495_p(pos).func_177230_c() == Blocks.field_150324_C) {
                observedBed = pos; observedAt = System.currentTimeMillis();
            }
        }
    }

    @SubscribeEvent
    public void draw(RenderGameOverlayEvent.Post e) {
        if (e.type != RenderGameOverlayEvent.ElementType.ALL || Minecraft.func_71410_x().field_71439_g == null) return;
        long now = System.currentTimeMillis();
        boolean motion = motion();
        float x = e.resolution.func_78326_a() / 2f, h = e.resolution.func_78328_b();
        // Effects anchored to a bed are drawn by world() instead, so this check skips them.
        if (actionBed == null && KillEffects.ON.on() && KillEffects.POPUP.on() && RewardCosmetics.active(actionAt, now, motion ? 1_800 : 650)) {
            // The HUD popup is drawn at 70% of the size used in the world.
            RewardVisuals.draw(action, x, h * .36f, (float) KillEffects.SIZE.value() * .7f, (now - actionAt) / 1_000f, motion);
        }
        if (VictoryParty.ON.on() && RewardCosmetics.active(victoryAt, now, motion ? 4_000 : 900)) {
            RewardVisuals.draw(victory, x, h * .66f, 100f, (now - victoryAt) / 1_000f, motion);
        }
    }

    @SubscribeEvent
    public void world(RenderWorldLastEvent e) {
        if (PovCapture.cleanVisuals()) return;
        long now = System.currentTimeMillis();
        boolean moving = motion();
        Minecraft mc = Minecraft.func_71410_x();
        if (actionBed == null || mc.field_71441_e == null || !KillEffects.ON.on() || !KillEffects.POPUP.on()
                || !RewardCosmetics.active(actionAt, now, moving ? 1_800 : 650)) return;
        RenderManager rm = mc.func_175598_ae();
        GL11.glPushMatrix();
        try {
            // Moves to the centre of the bed block, 1.4 blocks above it, relative to the camera's
            // render position.
            GL11.glTranslated(actionBed.func_177958_n() + .5 - rm.field_78730_l,
                    actionBed.func_177956_o() + 1.4 - rm.field_78731_m,
                    actionBed.func_177952_p() + .5 - rm.field_78728_n);
            // Rotating by the camera's yaw and pitch turns the popup to face the viewer.
            GL11.glRotatef(-rm.field_78735_i, 0f, 1f, 0f);
            GL11.glRotatef(rm.field_78732_j, 1f, 0f, 0f);
            // The negative x and y scale flips screen-style coordinates (y pointing down) into
            // world space, and 0.012 shrinks the pixel units.
            GL11.glScalef(-.012f, -.012f, .012f);
            RewardVisuals.draw(action, 0f, 0f, (float) KillEffects.SIZE.value(),
                    (now - actionAt) / 1_000f, moving);
        } finally { GL11.glPopMatrix(); }
    }
}
