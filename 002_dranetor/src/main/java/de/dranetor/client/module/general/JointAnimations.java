/*
 * Splits each standard humanoid limb into two stacked halves and bends the lower half while a
 * player is drawn. The pre-render event stores the player, pose() builds or reuses a cached
 * Segment per original limb and sets its bend, and render() draws that Segment in place of the
 * original. The post-render event and each client tick reset the player, so posing happens only
 * between the pre and post events. Segments are keyed by the original renderer's identity and are
 * released when the world changes, the module is turned off or the cache reaches 256 entries.
 */
package de.dranetor.client.module.general;

import de.dranetor.client.core.BwLog;
import de.dranetor.client.core.Category;
import de.dranetor.client.core.Module;
import de.dranetor.client.core.SafeEvents;
import de.dranetor.client.module.Accessibility;
import de.dranetor.client.setting.BoolSetting;
import de.dranetor.client.setting.SliderSetting;

import java.lang.reflect.Field;
import java.util.IdentityHashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.ModelBase;
import net.minecraft.client.model.ModelBiped;
import net.minecraft.client.model.ModelBox;
import net.minecraft.client.model.ModelPlayer;
import net.minecraft.client.model.ModelRenderer;
import net.minecraft.client.model.PositionTextureVertex;
import net.minecraft.client.model.TexturedQuad;
import net.minecraft.entity.Entity;
import net.minecraft.entity.player.EntityPlayer;
import net.minecraftforge.client.event.RenderPlayerEvent;
import net.minecraftforge.fml.common.eventhandler.EventPriority;
import net.minecraftforge.fml.common.eventhandler.SubscribeEvent;
import net.minecraftforge.fml.common.gameevent.TickEvent;
import net.minecraftforge.fml.relauncher.ReflectionHelper;

import org.lwjgl.opengl.GL11;

/**
 * Gelenk-Animationen: teilt Arme und Beine in ein oberes und ein unteres Segment
 * und beugt Knie und Ellenbogen passend zur Bewegung.
 */
public final class JointAnimations extends Module {

    static final BoolSetting ON = (BoolSetting) new BoolSetting("enabledState", "Aktiv", false).hidden();
    static final SliderSetting STRENGTH = new SliderSetting("strength", "Gelenkbewegung", 20, 100, 5, 70);

    /**
     * Identity-keyed so that each original limb renderer maps to exactly one Segment, whatever
     * equals() would say about it.
     */
    private static final Map<ModelRenderer, Segment> segments = new IdentityHashMap<>();
    private static EntityPlayer player;
    /**
     * Only compared by reference, to notice that the client has switched to another world object.
     */
    private static Object world;

    public JointAnimations() {
        super("jointanimations", "Gelenk-Animationen",
            "Natürlich gebeugte Knie und Ellenbogen beim Laufen und Springen",
            Category.OPTIK);
    }

    @Override
    public void init() {
        bindEnabled(ON::get, ON::set);
        add(STRENGTH.suffix("%"));
        SafeEvents.register(this);
    }

    public static boolean active() {
        // Every pose and render call goes through this check, so a null player, reduced motion or
        // either of the two player flags makes both methods leave the model untouched.
        return ON.on() && player != null
            && !Accessibility.REDUCE_MOTION.on() && !player.func_70115_ae() && !player.func_70608_bn();
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public void pre(RenderPlayerEvent.Pre e) {
        // Leaving player null here makes active() false for the whole render pass, so this entity
        // is drawn normally.
        player = ON.on() && e.entityPlayer != null && !e.entityPlayer.func_82150_aj() ? e.entityPlayer : null;
    }

    @SubscribeEvent
    public void post(RenderPlayerEvent.Post e) {
        player = null;
    }

    @SubscribeEvent
    public void tick(TickEvent.ClientTickEvent e) {
        if (e.phase != TickEvent.Phase.END) return;
        Object next = Minecraft.func_71410_x().field_71441_e;
        // Runs at the end of every tick; leaving the world or turning the module off frees all
        // segments, because their display lists belong to renderers that may no longer be drawn.
        if (next != world || !ON.on()) {
            clear();
            world = next;
        }
        // Clears any player left over from a render pass that received no post event, so it cannot
        // carry into the next frame.
        player = null;
    }

    private static void clear() {
        for (Segment s : segments.values()) s.close();
        segments.clear();
    }

    @Override
    protected void onDisable() {
        clear();
        player = null;
    }

    // ---------------------------------------------------------------- Modell

    /**
     * Beugt die Gliedmassen des gerade gerenderten Spielers.
     */
    public static void pose(ModelBiped model, Entity entity, float swing, float amount) {
        // The identity check keeps other entities drawn with the same model from taking this
        // player's pose.
        if (!active() || entity != player) return;
        // Subclasses of ModelBiped other than ModelPlayer are skipped, because their limbs may use
        // other texture layouts.
        if (!(model instanceof ModelPlayer) && model.getClass() != ModelBiped.class) return;

        boolean modern = model instanceof ModelPlayer;
        // skin.png-UV: Arme 40/16 bzw. 32/48, Beine 0/16 bzw. 16/48.
        part(model, model.field_178723_h, 40, 16, false, swing, amount, 0F);
        // Phase PI puts this limb half a swing cycle behind its partner, so only one knee bends at
        // a time.
        part(model, model.field_178724_i, modern ? 32 : 40, modern ? 48 : 16, false, swing, amount, (float) Math.PI);
        part(model, model.field_178721_j, 0, 16, true, swing, amount, (float) Math.PI);
        part(model, model.field_178722_k, modern ? 16 : 0, modern ? 48 : 16, true, swing, amount, 0F);
        if (modern) {
            ModelPlayer m = (ModelPlayer) model;
            part(model, m.field_178732_b, 40, 32, false, swing, amount, 0F);
            part(model, m.field_178734_a, 48, 48, false, swing, amount, (float) Math.PI);
            part(model, m.field_178731_d, 0, 32, true, swing, amount, (float) Math.PI);
            part(model, m.field_178733_c, 0, 48, true, swing, amount, 0F);
        }
    }

    /**
     * Ersatz fuer ein Glied: oberes Segment mit daran haengendem unteren Segment.
     */
    static final class Segment {
        final ModelRenderer upper;
        final ModelRenderer lower;

        Segment(ModelBiped model, ModelRenderer original, ModelBox box, int u, int v) {
            // A separate ModelBase lets the new renderers attach to it instead of the model being
            // drawn; the two copied fields keep the UV scaling of the original texture.
            ModelBase detached = new ModelBase() { };
            detached.field_78090_t = model.field_78090_t;
            detached.field_78089_u = model.field_78089_u;
            upper = new ModelRenderer(detached, u, v);
            // Moving v down by 6 texture rows maps the lower box onto the lower half of the limb
            // texture.
            lower = new ModelRenderer(detached, u, v + 6);

            // Spiegelung vom Original uebernehmen.
            upper.field_78809_i = original.field_78809_i;
            lower.field_78809_i = original.field_78809_i;
            // Overlay-Schichten des modernen Modells sind um 0.25 aufgeblaeht; beim alten
            // Modell wird die Aufblaehung aus den Vertices gelesen.
            float inflate = model instanceof ModelPlayer && (v == 32 || v == 48 && u != 16 && u != 32) ? 0.25F
                : model instanceof ModelPlayer ? 0F : armourInflation(original);
            upper.func_78790_a(box.field_78252_a, box.field_78250_b, box.field_78251_c,
                (int) (box.field_78248_d - box.field_78252_a), 6, 4, inflate);
            lower.func_78790_a(box.field_78252_a, 0F, box.field_78251_c,
                (int) (box.field_78248_d - box.field_78252_a), 6, 4, inflate);
            // Das untere Segment haengt 6 Einheiten unter der Oberkante der Box.
            lower.func_78793_a(0F, box.field_78250_b + 6F, 0F);
            // Attaching lower as a child of upper makes it follow the upper half's rotation and
            // draw whenever upper is drawn.
            upper.func_78792_a(lower);
        }

        /**
         * Ermittelt die Aufblaehung der Box aus den tatsaechlichen Vertex-Koordinaten.
         */
        private static float armourInflation(ModelRenderer original) {
            try {
                Field f = ReflectionHelper.findField(ModelBox.class, "quadList", "field_78254_i");
                // Only the first box is read, which part() guarantees is the only one.
                TexturedQuad[] quads = (TexturedQuad[]) f.get(original.field_78804_l.get(0));
                float minimum = Float.MAX_VALUE;
                for (TexturedQuad q : quads) {
                    for (PositionTextureVertex p : q.field_78239_a) {
                        minimum = Math.min(minimum, (float) p.field_78243_a.field_72450_a);
                    }
                }
                // Example: box minimum x -1 with the lowest vertex at -1.5 gives an inflation of
                // 0.5; vertices inside the box give 0.
                return Math.max(0F, original.field_78804_l.get(0).field_78252_a - minimum);
            } catch (RuntimeException | IllegalAccessException e) {
                // On a reflection failure the segments are built without inflation rather than
                // throwing during rendering.
                return 0F;
            }
        }

        /** Gibt die Display-Listen der beiden Segmente frei. */
        void close() {
            for (ModelRenderer part : new ModelRenderer[]{upper, lower}) {
                try {
                    Field f = ReflectionHelper.findField(ModelRenderer.class, "displayList", "field_78811_r");
                    int list = f.getInt(part);
                    // A value of 0 means no list has been compiled yet, so nothing is deleted.
                    if (list > 0) GL11.glDeleteLists(list, 1);
                } catch (RuntimeException | IllegalAccessException e) {
                    BwLog.LOG.warn("Joint display list could not be released", e);
                }
            }
        }
    }

    private static void part(ModelBiped model, ModelRenderer original, int u, int v, boolean leg, float swing,
            float amount, float phase) {
        // Limbs with several boxes or child renderers are left alone, because one Segment can only
        // replace a single box.
        if (original == null || original.field_78804_l.size() != 1
            || original.field_78805_m != null && !original.field_78805_m.isEmpty()) return;
        ModelBox box = original.field_78804_l.get(0);
        float w = box.field_78248_d - box.field_78252_a;
        float h = box.field_78249_e - box.field_78250_b;
        float d = box.field_78246_f - box.field_78251_c;
        // Nur echte Standard-Humanoid-Gliedmassen. Dadurch bleiben fremde Modelle unberuehrt.
        if (h != 12F || d != 4F || (w != 3F && w != 4F)) return;
        Segment s = segments.get(original);
        if (s == null) {
            // Clearing the whole cache at 256 entries bounds memory and the number of display
            // lists; segments are rebuilt when they are next needed.
            if (segments.size() >= 256) clear();
            s = new Segment(model, original, box, u, v);
            segments.put(original, s);
        }

        float motion = Math.min(1F, Math.abs(amount));
        // Example: a leg with amount 1 at the peak of the sine gives bend 0.95, and at 70 percent
        // strength about 0.665 rad; an arm at rest keeps 0.15.
        float bend = leg
            ? Math.max(0F, (float) Math.sin(swing * 0.6662F + phase)) * motion * 0.95F
            : 0.15F + motion * 0.55F;
        // While this flag is false, fixed bends replace the swing-based values.
        if (!player.field_70122_E) bend = leg ? 0.75F : 0.5F;
        // Einseitig: Knie klappt nach hinten, Ellenbogen nach vorn.
        s.lower.field_78795_f = (leg ? 1 : -1) * bend * (float) STRENGTH.value() / 100F;
    }

    /**
     * Zeichnet statt des Originals die Segmente; true, wenn das Original nicht gezeichnet werden soll.
     */
    public static boolean render(ModelRenderer original, float scale) {
        if (!active()) return false;
        Segment s = segments.get(original);
        if (s == null) return false;
        // Returning true without drawing keeps the original from being drawn even when it should
        // stay hidden.
        if (original.field_78807_k || !original.field_78806_j) return true;

        // Das obere Segment uebernimmt Position, Drehung und Versatz des Originals.
        ModelRenderer u = s.upper;
        u.field_78800_c = original.field_78800_c;
        u.field_78797_d = original.field_78797_d;
        u.field_78798_e = original.field_78798_e;
        u.field_78795_f = original.field_78795_f;
        u.field_78796_g = original.field_78796_g;
        u.field_78808_h = original.field_78808_h;
        u.field_82906_o = original.field_82906_o;
        u.field_82908_p = original.field_82908_p;
        u.field_82907_q = original.field_82907_q;
        // Rendering upper also draws lower as its child, and the true result tells the caller to
        // skip the original.
        u.func_78785_a(scale);
        return true;
    }

}
