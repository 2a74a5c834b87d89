/*
 * Renders cosmetics that other players share: trail particles and footprints sampled each client
 * tick, timed reward bursts received as JSON events, companion pets or ascy figures beside each
 * player, and spray decals. Peer events arrive through event, tick turns each visible peer's
 * movement into entries in fixed ring buffers, and the world and companion handlers draw from
 * those buffers. Each draw runs inside a Scope that saves and restores GL state. A slot is free
 * when its owner is null; rendering frees entries as they expire, and clear frees all of them at
 * once.
 */
package de.dranetor.client.module.general;

import static de.dranetor.client.module.general.SharedCosmetics.peer;

import com.google.gson.JsonObject;

import de.dranetor.client.ascy.AscyPose;
import de.dranetor.client.ascy.AscyRender;
import de.dranetor.client.core.SafeEvents;
import de.dranetor.client.module.Accessibility;
import de.dranetor.client.module.general.SharedCosmetics.Peer;

import java.awt.Color;
import java.nio.FloatBuffer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.GlStateManager;
import net.minecraft.client.renderer.Tessellator;
import net.minecraft.client.renderer.WorldRenderer;
import net.minecraft.client.renderer.entity.RenderManager;
import net.minecraft.client.renderer.vertex.DefaultVertexFormats;
import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.util.BlockPos;
import net.minecraft.util.ResourceLocation;
import net.minecraftforge.client.event.RenderPlayerEvent;
import net.minecraftforge.client.event.RenderWorldLastEvent;
import net.minecraftforge.fml.common.eventhandler.EventPriority;
import net.minecraftforge.fml.common.eventhandler.SubscribeEvent;

import org.lwjgl.BufferUtils;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL13;
import org.lwjgl.opengl.GL14;

final class SharedEffects {
    /**
     * The single handler object that init registers for the render events; all other state is
     * static.
     */
    private static final SharedEffects INSTANCE = new SharedEffects();
    /**
     * Trail colours indexed by trail type 0 to 10; type 5 and the star trail (type 11) compute
     * their colours instead.
     */
    private static final int[] COLORS = {
            0xFFAAC9, 0xFFB46D, 0xC7B3F2, 0xC7B3F2,
            0xF9D797, 0xFFFFFF, 0xD4F2FF, 0xDDEAF2,
            0x9DE3BC, 0x9ED9F2, 0xC4A0E8};
    private static final int MAGIC = EffectArt.glyph("magic");
    private static final int STAR = EffectArt.glyph("spark");
    /**
     * Ring buffer of trail particles: tick writes to slot particle % 384, so the oldest entry is
     * overwritten once all slots are used.
     */
    private static final Particle[] PARTICLES = new Particle[384];
    /**
     * Ring buffer of footprints, filled the same way through the mark counter.
     */
    private static final Mark[] MARKS = new Mark[512];
    /**
     * Ring buffer of reward bursts, filled by event through the burst counter.
     */
    private static final Burst[] BURSTS = new Burst[48];
    /**
     * Preallocated GL save slots, so at most 8 scopes can be open at once.
     */
    private static final Scope[] SCOPES = new Scope[8];
    private static int particle;
    private static int mark;
    private static int burst;
    /**
     * Client ticks counted by tick; particle and mark ages are measured against it.
     */
    private static int tick;
    /**
     * Running counter that varies each new particle's offset, lifetime and rainbow hue.
     */
    private static int serial;
    /**
     * Number of open scopes; begin and end treat SCOPES as a stack.
     */
    private static int scopeDepth;
    private static boolean registered;

    static {
        for (int i = 0; i < PARTICLES.length; i++) PARTICLES[i] = new Particle();
        for (int i = 0; i < MARKS.length; i++) MARKS[i] = new Mark();
        for (int i = 0; i < BURSTS.length; i++) BURSTS[i] = new Burst();
        for (int i = 0; i < SCOPES.length; i++) SCOPES[i] = new Scope();
    }

    /**
     * One trail sprite: world position, spawn tick (at), lifetime in ticks, trail type (11 is the
     * star trail), colour and placement size multiplier.
     */
    static final class Particle {
        Peer owner;
        double x;
        double y;
        double z;
        double size = 1;
        int at;
        int life;
        int kind;
        int color;
    }

    /**
     * One footprint: world position, facing yaw in radians and spawn tick; moon marks are dropped
     * once their owner no longer owns moon-steps.
     */
    static final class Mark {
        Peer owner;
        double x;
        double y;
        double z;
        double yaw;
        double size = 1;
        int at;
        int color;
        boolean moon;
    }

    /**
     * One reward burst: type 0 to 3 picks the reward slot in event, started is a
     * System.nanoTime-based start, and bed says whether x, y, z and block hold a validated bed
     * position. The four poses are reused for the mascot figures.
     */
    static final class Burst {
        Peer owner;
        String effect = "";
        int type;
        long started;
        boolean bed;
        double x;
        double y;
        double z;
        BlockPos block;
        final AscyPose[] mascots = {new AscyPose(), new AscyPose(), new AscyPose(), new AscyPose()};
    }

    // Capabilities saved by Scope; bit i of Scope.bits stands for CAPS[i]
    private static final int[] CAPS = {
            GL11.GL_TEXTURE_2D, GL11.GL_LIGHTING, GL11.GL_BLEND, GL11.GL_CULL_FACE,
            GL11.GL_DEPTH_TEST, GL11.GL_ALPHA_TEST, GL11.GL_COLOR_MATERIAL, GL11.GL_LIGHT0,
            GL11.GL_LIGHT1, GL11.GL_LIGHT2};

    // Saves the GL state before cosmetic rendering and restores it afterwards
    static final class Scope {
        /**
         * Bit i is set when CAPS[i] was enabled at begin.
         */
        int bits;
        /**
         * Separate RGB and alpha blend factors, in the order that GlStateManager's blend function
         * takes them.
         */
        int src;
        int dst;
        int sa;
        int da;
        /**
         * Active texture unit and the 2D texture bound at begin.
         */
        int active;
        int texture;
        boolean write;
        /**
         * Holds the four current-colour floats that glGetFloat writes.
         */
        final FloatBuffer color = BufferUtils.createFloatBuffer(16);
        float red;
        float green;
        float blue;
        float alpha;

        /**
         * Reads the live GL state instead of GlStateManager's cache, then pushes attributes and
         * the matrix, so drawing code can change both freely until end.
         */
        void begin() {
            active = GL11.glGetInteger(GL13.GL_ACTIVE_TEXTURE);
            texture = GL11.glGetInteger(GL11.GL_TEXTURE_BINDING_2D);
            bits = 0;
            // Example: texture, blend and depth test enabled gives bits 1 | 4 | 16 = 21.
            for (int i = 0; i < CAPS.length; i++) if (GL11.glIsEnabled(CAPS[i])) bits |= 1 << i;
            write = GL11.glGetBoolean(GL11.GL_DEPTH_WRITEMASK);
            src = GL11.glGetInteger(GL14.GL_BLEND_SRC_RGB);
            dst = GL11.glGetInteger(GL14.GL_BLEND_DST_RGB);
            sa = GL11.glGetInteger(GL14.GL_BLEND_SRC_ALPHA);
            da = GL11.glGetInteger(GL14.GL_BLEND_DST_ALPHA);
            color.clear();
            GL11.glGetFloat(GL11.GL_CURRENT_COLOR, color);
            red = color.get(0);
            green = color.get(1);
            blue = color.get(2);
            alpha = color.get(3);
            GL11.glPushAttrib(GL11.GL_CURRENT_BIT | GL11.GL_LIGHTING_BIT | GL11.GL_DEPTH_BUFFER_BIT
                    | GL11.GL_ENABLE_BIT | GL11.GL_COLOR_BUFFER_BIT);
            GL11.glPushMatrix();
        }

        /**
         * Puts each saved value back through GlStateManager first, so its cached state matches the
         * real GL state again, and only then pops the matrix and attributes. Without this,
         * GlStateManager could skip later state changes because its cache held values left over
         * from cosmetic drawing.
         */
        void end() {
            if ((bits & 1) != 0) GlStateManager.func_179098_w();
            else GlStateManager.func_179090_x();
            if ((bits & 2) != 0) GlStateManager.func_179145_e();
            else GlStateManager.func_179140_f();
            if ((bits & 4) != 0) GlStateManager.func_179147_l();
            else GlStateManager.func_179084_k();
            if ((bits & 8) != 0) GlStateManager.func_179089_o();
            else GlStateManager.func_179129_p();
            if ((bits & 16) != 0) GlStateManager.func_179126_j();
            else GlStateManager.func_179097_i();
            if ((bits & 32) != 0) GlStateManager.func_179141_d();
            else GlStateManager.func_179118_c();
            if ((bits & 64) != 0) GlStateManager.func_179142_g();
            else GlStateManager.func_179119_h();
            // Bits 7 to 9 stand for LIGHT0 to LIGHT2, so 128 << i tests light i.
            for (int i = 0; i < 3; i++) if ((bits & 128 << i) != 0) GlStateManager.func_179085_a(i);
            else GlStateManager.func_179122_b(i);
            GlStateManager.func_179132_a(write);
            GlStateManager.func_179120_a(src, dst, sa, da);
            // The direct glColor4f sets GL even when GlStateManager's cached colour already
            // matches, and the following call then syncs that cache.
            GL11.glColor4f(red, green, blue, alpha);
            GlStateManager.func_179131_c(red, green, blue, alpha);
            // The texture unit is restored before the bind, so the saved texture is bound on the
            // saved unit.
            GlStateManager.func_179138_g(active);
            GlStateManager.func_179144_i(texture);
            GL11.glPopMatrix();
            GL11.glPopAttrib();
        }
    }

    /**
     * Registers the handler only on the first call; later calls do nothing.
     */
    static void init() {
        if (!registered) {
            registered = true;
            SafeEvents.register(INSTANCE);
        }
    }

    /**
     * Takes the next preallocated scope and saves state into it. Each begin must be paired with
     * end in reverse order, which the callers do in finally blocks; a ninth nested scope throws
     * instead of growing the stack.
     */
    private static Scope begin() {
        if (scopeDepth >= SCOPES.length) throw new IllegalStateException("Cosmetic rendering nested too deeply");
        Scope scope = SCOPES[scopeDepth++];
        scope.begin();
        return scope;
    }

    private static void end(Scope scope) {
        scope.end();
        // Clamped at zero, so an unmatched end cannot push the depth below the first slot.
        scopeDepth = Math.max(0, scopeDepth - 1);
    }

    /**
     * Frees every slot. The ring counters keep running, so new entries continue wherever the
     * counters point.
     */
    static void clear() {
        for (Particle particle : PARTICLES) particle.owner = null;
        for (Mark mark : MARKS) mark.owner = null;
        for (Burst burst : BURSTS) burst.owner = null;
    }

    /**
     * Age is in milliseconds, and received is on the System.nanoTime clock, so received - age *
     * 1_000_000 back-dates the start. Example: received R with age 500 gives started R -
     * 500,000,000 ns, so a 1.8 s kill burst stays visible for 1.3 s more.
     */
    static void event(Peer owner, JsonObject event, long received) {
        String kind = event.has("kind") ? event.get("kind").getAsString() : "";
        int age = SharedLook.integer(event, "age", 6000, 0, 5000);
        if (kind.equals("ascy")) {
            int expression = SharedLook.integer(event, "expression", -1, 0, 22);
            int duration = SharedLook.integer(event, "duration", 0, 1000, 5000);
            // Drops events with no expression and events already past their duration. Example: age
            // 500 and duration 2000 give ascyUntil 2 s after the back-dated start, so the
            // expression shows for 1.5 s.
            if (expression < 0 || age >= duration) return;
            owner.ascyExpression = expression;
            owner.ascyStarted = received - age * 1_000_000L;
            owner.ascyUntil = owner.ascyStarted + duration * 1_000_000L;
            return;
        }
        // All other kinds are ignored, as is every effect event while the EFFECTS setting is off.
        if (!kind.equals("effect") || !SharedCosmetics.EFFECTS.on()) return;
        int type = SharedLook.integer(event, "type", -1, 0, 3);
        // The age limits of 4000 ms for victory and 1800 ms otherwise match the lifetimes that
        // world uses to expire bursts.
        if (type < 0 || age >= (type == 3 ? 4_000 : 1_800)) return;
        String id = event.has("effect") ? event.get("effect").getAsString() : "";
        String slot = type == 0 ? "effekt_kill" : type == 1 ? "effekt_final"
                : type == 2 ? "effekt_bett" : "sieg_feier";
        // The burst is accepted only when the id matches the reward the peer has equipped in that
        // slot, and only when it is empty (the built-in moment) or a visual that RewardVisuals
        // supports.
        if (!owner.look.reward(slot).equals(id)
                || !(id.isEmpty() || RewardVisuals.supports(id))) return;
        // Overwrites the oldest burst slot once all 48 are in use.
        Burst b = BURSTS[burst++ % BURSTS.length];
        b.owner = owner;
        b.type = type;
        b.effect = id;
        b.started = received - age * 1_000_000L;
        // Reset on every use, so a reused slot never keeps an earlier bed position.
        b.bed = false;
        if (type == 2 && event.has("x") && event.has("y") && event.has("z")) {
            double x = event.get("x").getAsDouble();
            double y = event.get("y").getAsDouble();
            double z = event.get("z").getAsDouble();
            // Rejects NaN, infinite and out-of-world coordinates before they reach BlockPos. The
            // horizontal limit is ±30,000,000 and y must lie between 0 and 256.
            if (Double.isFinite(x) && Double.isFinite(y) && Double.isFinite(z)
                    && Math.abs(x) <= 30_000_000 && Math.abs(z) <= 30_000_000
                    && y >= 0 && y <= 256) {
                b.bed = true;
                b.x = x;
                b.y = y;
                b.z = z;
                b.block = new BlockPos(x, y, z);
            }
        }
    }

    /**
     * Runs once per client tick. It refreshes every peer's entity and visibility, which valid
     * relies on, and spawns trail particles and footprints for at most 16 visible peers.
     */
    static void tick(Minecraft mc) {
        tick++;
        int count = 0;
        boolean motion = !Accessibility.REDUCE_MOTION.on();
        for (Peer peer : SharedCosmetics.PEERS.values()) {
            EntityPlayer p = mc.field_71441_e.func_152378_a(peer.uuid);
            peer.entity = p;
            // Visible only when the player is loaded, the player still maps back to this peer
            // record, and the local player can see them.
            peer.drawEffects = p != null && peer(p) == peer && mc.field_71439_g.func_70685_l(p);
            // The count rises only for visible peers, so peers beyond the 16th keep their
            // visibility update but spawn nothing.
            if (!peer.drawEffects || ++count > 16 || !SharedCosmetics.EFFECTS.on()) continue;
            double dx = p.field_70165_t - peer.lastX;
            double dz = p.field_70161_v - peer.lastZ;
            // Squared horizontal distance since the last anchor. The anchor moves only when a
            // footprint is placed or on a reset.
            double d = dx * dx + dz * dz;
            // A first sighting or a jump of more than 6 blocks (d > 36), for example a teleport,
            // only resets the anchor. Without this, a footprint would be drawn across the gap.
            if (!peer.placed || d > 36) {
                peer.lastX = p.field_70165_t;
                peer.lastZ = p.field_70161_v;
                peer.placed = true;
                continue;
            }
            boolean stars = peer.look.shop.contains("star-trail");
            boolean moon = peer.look.shop.contains("moon-steps");
            if ((stars || peer.look.enabled("trail")) && motion) {
                // Movement over the last tick, from the previous position.
                double vx = p.field_70165_t - p.field_70169_q;
                double vz = p.field_70161_v - p.field_70166_s;
                double len = Math.hypot(vx, vz);
                int n = TrailPool.emission(mc.field_71474_y.field_74362_aa, 1, p.field_70173_aa);
                // Emits only while the player moves between 0.03 and 4 blocks per tick and the
                // particle setting allows emission.
                if (len > .03 && len < 4 && n > 0) {
                    int type = stars ? 11
                            : peer.look.choice("trail.type", Trail.TYPE.options);
                    Particle q = PARTICLES[particle++ % PARTICLES.length];
                    q.owner = peer;
                    q.kind = type;
                    q.at = tick;
                    // Lifetime of 20 to 24 ticks, varied by serial.
                    q.life = 20 + serial++ % 5;
                    // Lateral jitter in [-0.175, 0.175]. Example: serial 3 gives 111 % 101 = 10,
                    // so (0.10 - 0.5) * 0.35 = -0.14.
                    double side = ((serial * 37 % 101) / 100D - .5) * .35;
                    // The particle is placed 0.6 of a tick's movement behind the player and
                    // shifted sideways along the unit vector (-vz, vx) / len, which is
                    // perpendicular to the motion.
                    q.x = p.field_70165_t - vx * .6 - vz / len * side;
                    q.z = p.field_70161_v - vz * .6 + vx / len * side;
                    // Height varies from 0.12 to 0.40 above the feet.
                    q.y = p.field_70163_u + .12 + (serial * 17 % 29) / 100D;
                    String key = stars ? CosmeticPlacement.shopKey("star-trail")
                            : "base:trail:" + Trail.TYPE.options[type];
                    // The peer's own placement for this item, or the default. Its offset is
                    // rotated by the player's body yaw.
                    CosmeticPlacement.Values placement = peer.look.placements.containsKey(key)
                            ? peer.look.placements.get(key) : CosmeticPlacement.DEFAULT;
                    q.x += CosmeticPlacement.worldX(placement, p.field_70761_aq);
                    q.y += placement.y;
                    q.z += CosmeticPlacement.worldZ(placement, p.field_70761_aq);
                    q.size = placement.size;
                    // Type 5 cycles the hue by 0.037 for each serial. Star particles keep their
                    // own colours even when a custom trail colour is set.
                    q.color = stars ? Trail.starColor(serial)
                            : type == 5 ? Color.HSBtoRGB(serial * .037F % 1, .4F, 1)
                            : COLORS[type];
                    if (!stars && peer.look.colors.containsKey("trail")) q.color = peer.look.colors.get("trail");
                }
            }
            // A footprint needs the player on the ground, out of water and not sneaking, and at
            // least 0.55 blocks of travel (0.3025 = 0.55²). Written as !(d >= …) so that a NaN
            // distance also skips.
            if (!(moon || peer.look.enabled("footprints")) || !p.field_70122_E || p.func_70090_H()
                    || p.func_70093_af() || !(d >= 0.30250000000000005)) continue;
            // Sides alternate, and the anchor moves so the next step again needs 0.55 blocks.
            peer.left = !peer.left;
            peer.lastX = p.field_70165_t;
            peer.lastZ = p.field_70161_v;
            double yaw = Math.toRadians(p.field_70177_z);
            double side = peer.left ? .14 : -.14;
            Mark m = MARKS[mark++ % MARKS.length];
            m.owner = peer;
            m.at = tick;
            // Offsets the mark 0.14 blocks to the left or right, perpendicular to the player's
            // facing.
            m.x = p.field_70165_t + Math.cos(yaw) * side;
            m.z = p.field_70161_v + Math.sin(yaw) * side;
            // Slightly above the bounding-box floor, so the decal does not z-fight with the
            // ground.
            m.y = p.func_174813_aQ().field_72338_b + .014;
            m.yaw = yaw;
            int style = peer.look.choice("footprints.style", Footprints.STYLE.options);
            // Style 0 is dark brown, 1 the peer's accent colour, 2 a rainbow that advances serial,
            // and any other style near-white.
            m.color = style == 0 ? 0x2A2118
                    : style == 1 ? peer.look.accent
                    : style == 2 ? Color.HSBtoRGB(serial++ * .04F % 1, .8F, 1)
                    : 0xF4F8FF;
            String key = moon ? CosmeticPlacement.shopKey("moon-steps")
                    : "base:footprints:" + Footprints.STYLE.options[style];
            CosmeticPlacement.Values placement = peer.look.placements.containsKey(key)
                    ? peer.look.placements.get(key) : CosmeticPlacement.DEFAULT;
            m.x += CosmeticPlacement.worldX(placement, p.field_70761_aq);
            m.y += placement.y;
            m.z += CosmeticPlacement.worldZ(placement, p.field_70761_aq);
            m.size = placement.size;
            m.moon = moon;
            // Moon-step colours depend on the foot and override any custom footprint colour.
            if (moon) m.color = Footprints.moonColor(peer.left);
            else if (peer.look.colors.containsKey("footprints")) m.color = peer.look.colors.get("footprints");
        }
    }

    @SubscribeEvent(priority = EventPriority.LOW)
    public void companion(RenderPlayerEvent.Post e) {
        if (PovCapture.cleanVisuals() || !SharedCosmetics.visible(e.entityPlayer)) return;
        Peer peer = peer(e.entityPlayer);
        if (peer == null || ShopItems.hasAttachment(peer.look.shop, "pets")) return;
        boolean ascy = SharedLook.bool(peer.look.ascy, "enabled");
        if (!ascy && !peer.look.enabled("pets")) return;
        if (!Minecraft.func_71410_x().field_71439_g.func_70685_l(e.entityPlayer)) return;
        Scope scope = begin();
        // Makes the peer's look current while drawing; leave restores the previous look even if
        // drawing throws.
        SharedLook old = CosmeticView.enter(peer.look);
        try {
            // Time in seconds from the player's age in ticks plus the partial tick.
            float t = (e.entityPlayer.field_70173_aa + e.partialRenderTick) / 20;
            // Body yaw interpolated between the last and the current tick, so the companion turns
            // smoothly with the body.
            float yaw = e.entityPlayer.field_70760_ar + (e.entityPlayer.field_70761_aq - e.entityPlayer.field_70760_ar) * e.partialRenderTick;
            GL11.glTranslated(e.x, e.y + 1.65, e.z);
            GL11.glRotatef(-yaw, 0, 1, 0);
            // Head height, turned to the body's facing, then 0.85 to one side and slightly back.
            GL11.glTranslatef(.85F, 0, -.12F);
            if (!Accessibility.REDUCE_MOTION.on()) {
                GL11.glTranslatef(0, (float) Math.sin(t * 2.2) * .035F, 0);
            }
            if (ascy) {
                AscyPose p = peer.ascy;
                peer.look.ascyPose(p);
                p.motion = RewardEffects.motion();
                p.time = t;
                p.mood = p.hunger = 80;
                p.alpha = 1;
                long now = System.nanoTime();
                // The received expression is shown only until ascyUntil; after that it falls back
                // to expression 0.
                p.expression = now < peer.ascyUntil ? peer.ascyExpression : 0;
                p.previous = 0;
                // Fades in over 0.2 s (2e8 ns) and out over the last 0.25 s. Example: 0.1 s after
                // the start, smooth receives 0.5.
                p.blend = now < peer.ascyUntil
                        ? Math.min(EmoteAnimation.smooth((now - peer.ascyStarted) / 2e8F),
                        EmoteAnimation.smooth((peer.ascyUntil - now) / 2.5e8F)) : 1;
                GL11.glScalef(.5F, .5F, .5F);
                AscyRender.render(p, false);
            } else {
                CosmeticPlacement.transform(CosmeticPlacement.value(
                        CosmeticPlacement.baseKey("pets")), 0, 0, 0);
                Pets.draw(peer.look.choice("pets.pet", Pets.PET.options),
                        Accessibility.REDUCE_MOTION.on() ? 0 : t);
            }
        } finally {
            CosmeticView.leave(old);
            end(scope);
        }
    }

    @SubscribeEvent(priority = EventPriority.LOW)
    public void world(RenderWorldLastEvent e) {
        if (PovCapture.cleanVisuals()) return;
        Minecraft mc = Minecraft.func_71410_x();
        if (!SharedCosmetics.ON.on() || !SharedCosmetics.SHOW.on()
                || !SharedCosmetics.EFFECTS.on() || mc.field_71439_g == null
                || mc.field_71441_e == null || SharedCosmetics.PEERS.isEmpty()) return;
        Scope scope = begin();
        RenderManager rm = mc.func_175598_ae();
        try {
            // Shifts the origin by minus the render position, so entries can be drawn at their
            // stored world coordinates.
            GlStateManager.func_179137_b(-rm.field_78730_l, -rm.field_78731_m, -rm.field_78728_n);
            GlStateManager.func_179126_j();
            // Depth-tested without depth writes, so the translucent sprites do not hide one
            // another. The factors 770, 771, 1, 0 are SRC_ALPHA, ONE_MINUS_SRC_ALPHA, ONE, ZERO.
            GlStateManager.func_179132_a(false);
            GlStateManager.func_179140_f();
            GlStateManager.func_179129_p();
            GlStateManager.func_179098_w();
            GlStateManager.func_179147_l();
            GlStateManager.func_179120_a(770, 771, 1, 0);
            particles(e.partialTicks, rm);
            decals(mc);
            long now = System.nanoTime();
            for (Burst b : BURSTS) {
                if (b.owner == null) continue;
                float age = (now - b.started) / 1e9F;
                // Expires a burst after 4 s for victory and 1.8 s otherwise, freeing its slot.
                if (age > (b.type == 3 ? 4 : 1.8F)) {
                    b.owner = null;
                    continue;
                }
                EntityPlayer p = b.owner.entity;
                if (p == null || !b.owner.drawEffects || peer(p) != b.owner) continue;
                double x = p.field_70142_S + (p.field_70165_t - p.field_70142_S) * e.partialTicks;
                // Interpolated player position, 2.2 blocks above the feet.
                double y = p.field_70137_T + (p.field_70163_u - p.field_70137_T) * e.partialTicks + 2.2;
                double z = p.field_70136_U + (p.field_70161_v - p.field_70136_U) * e.partialTicks;
                // A bed burst moves to the bed only while the player is within 12 blocks of it
                // (144 = 12²) and the block is loaded.
                if (b.bed && p.func_70092_e(b.x, b.y, b.z) < 144
                        && mc.field_71441_e.func_175667_e(b.block)) {
                    x = b.x;
                    y = b.y;
                    z = b.z;
                }
                GL11.glPushMatrix();
                GL11.glTranslated(x, y, z);
                // Faces the camera. The negative y scale flips the axis for 2D-style drawing at
                // 0.009 blocks per unit.
                GL11.glRotatef(-rm.field_78735_i, 0, 1, 0);
                GL11.glRotatef(rm.field_78732_j, 1, 0, 0);
                GL11.glScalef(.009F, -.009F, .009F);
                SharedLook previous = CosmeticView.enter(b.owner.look);
                try {
                    if (!b.effect.isEmpty()) {
                        RewardVisuals.drawWorld(b.effect, 0, 0, 100, age, RewardEffects.motion());
                    } else moment(age, b.type == 3);
                } finally {
                    CosmeticView.leave(previous);
                }
                GL11.glPopMatrix();
                if (b.effect.equals("squad") || b.effect.equals("barfuss") || b.effect.equals("podest")) {
                    // squad shows four mascots; the other two effects show one.
                    int n = b.effect.equals("squad") ? 4 : 1;
                    // Fades in over 0.2 s and out over the 0.4 s before the 4 s mark.
                    float fade = EmoteAnimation.smooth(age / .2F) * EmoteAnimation.smooth((4 - age) / .4F);
                    for (int i = 0; i < n; i++) {
                        AscyPose mascot = b.mascots[i];
                        mascot.shared = true;
                        mascot.previous = 7;
                        mascot.expression = 7;
                        mascot.stage = 3;
                        mascot.time = age;
                        mascot.motion = RewardEffects.motion();
                        mascot.alpha = fade;
                        GL11.glPushMatrix();
                        // Centres the row. Example: n = 4 gives offsets -0.45, -0.15, 0.15 and
                        // 0.45 blocks.
                        GL11.glTranslated(x + (i - (n - 1) / 2D) * .3, y + .2, z);
                        GL11.glRotatef(-rm.field_78735_i + 180, 0, 1, 0);
                        GL11.glScalef(.1F, .1F, .1F);
                        AscyRender.render(mascot, false);
                        GL11.glPopMatrix();
                    }
                    // Re-applies this pass's depth, lighting and blend settings, so the next burst
                    // draws with the same state as the first.
                    GlStateManager.func_179126_j();
                    GlStateManager.func_179132_a(false);
                    GlStateManager.func_179140_f();
                    GlStateManager.func_179147_l();
                }
            }
        } finally {
            end(scope);
        }
    }

    /**
     * An entry is drawable only while its owner was visible at the last tick and its player still
     * maps to that same peer.
     */
    private static boolean valid(Peer p) {
        return p != null && p.drawEffects && p.entity != null && peer(p.entity) == p;
    }

    /**
     * Batches every particle and footprint into one quad draw (mode 7) against the bound effect
     * texture.
     */
    private static void particles(float pt, RenderManager rm) {
        Tessellator tes = Tessellator.func_178181_a();
        WorldRenderer w = tes.func_178180_c();
        EffectArt.bind();
        w.func_181668_a(7, DefaultVertexFormats.field_181709_i);
        double yaw = Math.toRadians(rm.field_78735_i);
        double pitch = Math.toRadians(rm.field_78732_j);
        // Camera right and up vectors from the viewer's yaw and pitch. The sprites are built along
        // them so that they face the viewer.
        double rx = Math.cos(yaw), rz = Math.sin(yaw);
        double ux = -Math.sin(yaw) * Math.sin(pitch);
        double uy = Math.cos(pitch);
        double uz = Math.cos(yaw) * Math.sin(pitch);
        // With reduced motion, no particle is drawn or aged out, but footprints still are.
        if (!Accessibility.REDUCE_MOTION.on()) for (Particle p : PARTICLES) {
            if (!valid(p.owner)) continue;
            if (p.kind == 11 && !p.owner.look.shop.contains("star-trail")) {
                p.owner = null;
                continue;
            }
            // Age in ticks, including the partial tick.
            float age = tick - p.at + pt;
            if (age >= p.life) {
                p.owner = null;
                continue;
            }
            // Fades in over 3 ticks and out over the last 7, peaking at 0.78. The sprite rises
            // 0.006 blocks per tick.
            float alpha = EmoteAnimation.smooth(age / 3) * EmoteAnimation.smooth((p.life - age) / 7) * .78F;
            double size = .16 * p.size;
            Trail.sprite(w, p.kind, p.x, p.y + age * .006, p.z, rx * size, rz * size,
                    ux * size, uy * size, uz * size, p.color, alpha);
        }
        for (Mark m : MARKS) {
            if (!valid(m.owner)) continue;
            if (m.moon && !m.owner.look.shop.contains("moon-steps")) {
                m.owner = null;
                continue;
            }
            // Normalised over 160 ticks (8 s at 20 ticks per second).
            float age = (tick - m.at + pt) / 160;
            if (age >= 1) {
                m.owner = null;
                continue;
            }
            // Full 0.65 opacity until the last 40% of life, then linear to zero. Example: age 0.8
            // gives 0.2 / 0.4 * 0.65 = 0.325.
            float alpha = Math.min(1, (1 - age) / .4F) * .65F;
            Footprints.step(w, m.x, m.y, m.z, m.yaw, m.color, alpha, m.moon, m.size);
        }
        tes.func_78381_a();
    }

    /**
     * Draws sprays for visible peers, at most 128 decals per frame in total.
     */
    private static void decals(Minecraft mc) {
        int count = 0;
        for (Peer peer : SharedCosmetics.PEERS.values()) {
            if (!valid(peer)) continue;
            for (SharedLook.Decal d : peer.look.decals) {
                if (count++ >= 128) return;
                Sprays.Spray spray = d.spray;
                BlockPos block = spray.block;
                double dx = mc.field_71439_g.func_70092_e(
                        block.func_177958_n() + .5, block.func_177956_o() + .5,
                        block.func_177952_p() + .5);
                double px = peer.entity.func_70092_e(
                        block.func_177958_n() + .5, block.func_177956_o() + .5,
                        block.func_177952_p() + .5);
                // Skips decals more than 48 blocks from the local player or more than 64 blocks
                // from their owner, and decals whose block is unloaded or air.
                if (dx > 48 * 48 || px > 64 * 64
                        || !mc.field_71441_e.func_175667_e(block)
                        || mc.field_71441_e.func_175623_d(block)) continue;
                // A non-negative image index selects a shared spray texture; otherwise the decal's
                // own asset is used, and the decal is skipped when no texture is available.
                ResourceLocation tex = spray.image >= 0
                        ? Sprays.sharedTexture(spray.image) : SharedImages.texture(d.asset);
                if (tex == null) continue;
                mc.func_110434_K().func_110577_a(tex);
                GlStateManager.func_179131_c(1, 1, 1, .92F);
                Sprays.draw(spray, .004);
            }
        }
    }

    /**
     * Built-in burst: a ring of 12 stars for victory or 6 magic glyphs for a kill.
     */
    private static void moment(float age, boolean victory) {
        // With motion on, fades in over 0.12 s and out over the last 0.4 s; with motion off it is
        // fully opaque.
        float strength = RewardEffects.motion() ? EmoteAnimation.smooth(age / .12F)
                * EmoteAnimation.smooth(((victory ? 4 : 1.8F) - age) / .4F) : 1;
        // The radius grows from 14 to 36 units over 1.5 s. Example: at 0.75 s it is 14 + 0.5 * 22
        // = 25. It stays at 24 when motion is off.
        float distance = RewardEffects.motion() ? 14 + Math.min(1, age / 1.5F) * 22 : 24;
        // Kills use the wearer's custom killfx colour when it is non-negative. Victory always uses
        // the default gold.
        int own = victory ? -1 : Wardrobe.customColor("killfx");
        for (int i = 0; i < (victory ? 12 : 6); i++) {
            double r = i * Math.PI * 2 / (victory ? 12 : 6);
            EffectArt.draw(victory ? STAR : MAGIC, (float) Math.cos(r) * distance,
                    (float) Math.sin(r) * distance, 10, 10, strength,
                    own < 0 ? 0xEDD7A4 : own);
        }
    }
}
