/*
 * Scales four camera-bob fields on the player at the start of each render tick and writes the
 * saved values back at its end. The START branch of onRender smooths the sprint state into
 * sprintAmt, blends the walk and sprint percentages into one factor, saves and multiplies the
 * fields and sets touched; the END branch restores them only while touched is set.
 */
package de.dranetor.client.module.general;

import de.dranetor.client.core.Category;
import de.dranetor.client.core.Module;
import de.dranetor.client.core.SafeEvents;
import de.dranetor.client.setting.BoolSetting;
import de.dranetor.client.setting.SliderSetting;

import net.minecraft.client.Minecraft;
import net.minecraft.client.entity.EntityPlayerSP;
import net.minecraftforge.fml.common.eventhandler.SubscribeEvent;
import net.minecraftforge.fml.common.gameevent.TickEvent;

/**
 * Ruhiger Sprint: dämpft das Wippen der Kamera beim Sprinten und Gehen für die
 * Darstellung eines Frames und stellt danach die Originalwerte wieder her.
 */
public final class CalmSprint extends Module {

    static final BoolSetting ON = (BoolSetting) new BoolSetting(
            "enabledState", "Aktiv", false).hidden();
    static final SliderSetting SPRINT_BOB = new SliderSetting(
            "sprintBob", "Wackeln beim Sprinten", 0, 100, 5, 20);
    static final SliderSetting WALK_BOB = new SliderSetting(
            "walkBob", "Wackeln beim Gehen", 0, 100, 5, 100);

    /** Wie schnell wir dem Sprintzustand folgen (kleiner = geschmeidiger, dauert länger). */
    private static final float FOLLOW_SPEED = 6F;

    /** 0 = gehen, 1 = sprinten; folgt dem Sprintzustand geglättet statt hart zu springen. */
    private float sprintAmt;

    /**
     * System.nanoTime of the previous START frame; 0 means none, and the next frame then assumes
     * 1/60 s.
     */
    private long lastFrame;

    private float yaw, prevYaw, pitch, prevPitch;
    private boolean touched;

    public CalmSprint() {
        super("calmsprint", "Ruhiger Sprint", "Die Kamera wackelt beim Sprinten weniger",
                Category.OPTIK);
    }

    @Override
    public String icon() {
        return "eye";
    }

    @Override
    public void init() {
        bindEnabled(ON::get, ON::set);
        add(SPRINT_BOB.suffix("%").desc("Wie stark die Kamera beim Sprinten wippt: 100 = wie normal, 0 = gar nicht",
                "Wirkt nur, wenn in Minecraft „Bewegung der Ansicht“ an ist"));
        add(WALK_BOB.suffix("%").desc("Dasselbe fürs normale Gehen – 100 lässt es unverändert"));
        about("Beim Sprinten wippt die Kamera deutlich weniger – das Bild bleibt ruhig. Mit „Statisches FOV“ zoomt sie auch nicht mehr.");
        SafeEvents.register(this);
    }

    @SubscribeEvent
    public void onRender(TickEvent.RenderTickEvent event) {
        Minecraft mc = Minecraft.func_71410_x();
        EntityPlayerSP player = mc.field_71439_g;
        if (event.phase == TickEvent.Phase.START) {
            if (!ON.on() || player == null) {
                touched = false;
                lastFrame = 0;
                return;
            }
            long now = System.nanoTime();
            // Frame time is clamped to 1–100 ms so a long pause can't make the smoothing jump.
            float dt = lastFrame == 0 ? 1F / 60F
                    : Math.max(0.001F, Math.min(0.1F, (now - lastFrame) / 1_000_000_000F));
            lastFrame = now;

            float target = player.func_70051_ag() ? 1F : 0F;
            // Exponential approach: at 60 fps the step is a tenth of the gap, so sprintAmt goes
            // from 0 to 0.1 in one frame and nears 1 over many.
            sprintAmt += (target - sprintAmt) * Math.min(1F, dt * FOLLOW_SPEED);

            float walk = (float) WALK_BOB.value() / 100F;
            float sprint = (float) SPRINT_BOB.value() / 100F;
            // Blends the two percentages: walk 100 %, sprint 20 % and sprintAmt 0.5 give 0.6.
            float amt = walk + (sprint - walk) * sprintAmt;
            // Near full strength nothing is scaled, and clearing touched keeps END from writing
            // back values saved in an earlier frame.
            if (amt >= 0.999F) {
                touched = false;
                return;
            }
            // Kamerawippen für diesen Frame dämpfen, am Frame-Ende zurücksetzen
            yaw = player.field_71109_bG;
            prevYaw = player.field_71107_bF;
            pitch = player.field_70726_aT;
            prevPitch = player.field_70727_aS;
            player.field_71109_bG *= amt;
            player.field_71107_bF *= amt;
            player.field_70726_aT *= amt;
            player.field_70727_aS *= amt;
            touched = true;
        } else if (touched && player != null) {
            player.field_71109_bG = yaw;
            player.field_71107_bF = prevYaw;
            player.field_70726_aT = pitch;
            player.field_70727_aS = prevPitch;
            touched = false;
        }
    }

}
