/*
 * Interactive 3D view of Ascy. press, drag and release turn mouse input into yaw and pitch with
 * momentum, clicks and full spins. draw, called each frame, lets that momentum fade, eases back to
 * the rest pose after idle time, copies AscyState and brain output into the pose and renders it
 * with AscyRender. Input must come as press, then any number of drag calls, then release, and drag
 * and release do nothing unless press hit the round zone. The zone uses the centre and size from
 * the last draw, so nothing can be pressed before the first draw.
 */
package de.dranetor.client.ascy;

import de.dranetor.client.gui.menu.GagEffects;
import de.dranetor.client.module.Accessibility;
import de.dranetor.client.module.general.Career;
import de.dranetor.client.module.general.Erfolge;
import de.dranetor.client.module.general.Geheim;

import net.minecraft.client.renderer.GlStateManager;

/**
 * Das Ascy-Widget: ziehen dreht sie, klicken loest reaktionen aus; ohne eingabe
 * kehrt sie langsam in die ruhelage zurueck.
 */
public final class AscyWidget {

    /** Ruhelage. */
    public static final float BASE_YAW = -18f, BASE_PITCH = 8f;

    /** Widget-Instanz des Menues. */
    public static final AscyWidget MENU = new AscyWidget();

    public final AscyPose pose = new AscyPose();

    public final AscyBrain brain = new AscyBrain();

    /**
     * vyaw and vpitch are degrees added on each draw call after release, taken from the last drag
     * step.
     */
    private float yaw = BASE_YAW, pitch = BASE_PITCH, vyaw, vpitch;
    private long lastInput;
    private boolean down, dragged;
    private float downX, downY, lastX, lastY;
    private long downAt;
    private float cx, cy, size;
    /**
     * Either growAt or AscyEvents.growAt can start the grow animation; draw uses the later of the
     * two.
     */
    public long growAt;
    /** false: reine anzeige ohne zustand, erfolge und reaktionen. */
    public boolean live = true;
    /**
     * A value of 0 or more fixes pose.expression and pose.previous to that value with full blend.
     * -1 leaves the brain's choice.
     */
    public int forceExpr = -1;
    public float zoom = 1f;

    /** setzt die ansicht direkt und stoppt den schwung. */
    public void setView(float y, float p) {
        yaw = y;
        pitch = p;
        vpitch = 0;
        vyaw = 0;
        lastInput = System.currentTimeMillis();
    }

    /** mittelpunkt x beim letzten zeichnen. */
    public float lastX() { return cx; }
    /** mittelpunkt y beim letzten zeichnen. */
    public float lastY() { return cy; }

    /** liegt der punkt in der runden klickzone? */
    public boolean over(float x, float y) {
        float dx = x - cx, dy = y - cy;
        // The radius is 0.42 of size, times zoom, so size 100 at zoom 1 gives a 42 px circle
        // around the last drawn centre. size is 0 until draw runs, so no point is over the widget
        // before that.
        return size > 0 && dx * dx + dy * dy < (size * 0.42f * zoom) * (size * 0.42f * zoom);
    }

    public boolean press(float x, float y) {
        if (!over(x, y)) return false;
        down = true;
        dragged = false;
        downX = lastX = x;
        downY = lastY = y;
        downAt = System.currentTimeMillis();
        lastInput = downAt;
        // Momentum is stopped so the drag starts from rest. dragYaw starts again at 0, so a full
        // spin counts only within one press.
        vpitch = vyaw = 0;
        dragYaw = 0;
        return true;
    }

    public boolean dragging() { return down; }

    private float dragYaw;

    public void drag(float x, float y) {
        if (!down) return;
        float dx = x - lastX, dy = y - lastY;
        // Once the total travel from the press point, |dx| + |dy|, exceeds 4 px, the gesture is a
        // drag. It stays a drag even if the pointer returns.
        if (Math.abs(x - downX) + Math.abs(y - downY) > 4) dragged = true;
        // drehung pro pixel: kleinere widgets drehen schneller.
        float k = 220f / Math.max(40f, size);
        // Example: size 100 gives 2.2 degrees per pixel, while size 20 is treated as 40 and gives
        // 5.5.
        yaw += dx * k;
        dragYaw += dx * k;
        // volle umdrehung innerhalb eines zuges
        if (Math.abs(dragYaw) >= 360f) {
            // Only negative (leftward) turns are counted and reported, and the counter lasts for
            // the widget's lifetime. Resetting dragYaw lets every further 360 degrees count again.
            if (dragYaw < 0 && live) { ccwTurns++; Erfolge.report("ascy_spin_ccw", ccwTurns); }
            dragYaw = 0;
            if (live) brain.spun();
        }
        // Pitch is clamped to -40..40 degrees. The last step becomes the momentum used after
        // release.
        pitch = Math.max(-40f, Math.min(40f, pitch + dy * k));
        vyaw = dx * k;
        vpitch = dy * k;
        lastX = x;
        lastY = y;
        lastInput = System.currentTimeMillis();
    }

    /** return: true bei klick, false nach ziehen. */
    public boolean release() {
        if (!down) return false;
        down = false;
        lastInput = System.currentTimeMillis();
        // hold(0) runs even when the widget is not live, so any hold reaction ends on release.
        brain.hold(0);
        if (!dragged && live) {
            brain.click();
            clicks++;
            Erfolge.report("ascy_spam", clicks);
            // The click counter and the moon check run only for a press that never became a drag.
            if (moonInFront()) Erfolge.report("ascy_eclipse_click", 1);
        }
        return !dragged;
    }

    private int ccwTurns, clicks;
    private float lastMx, lastMy;
    private long stillSince = System.currentTimeMillis();

    /** steht der mond (ab stufe 3) gerade vor ascy? */
    public boolean moonInFront() {
        if (pose.stage < 3) return false;
        // The moon circles at radius 1.35 once per 12 units of pose.time; draw sets pose.time in
        // seconds, so one orbit takes 12 s. The point is then tilted by two fixed angles and
        // turned by the view's yaw and pitch.
        double a = pose.time * Math.PI * 2.0 / 12f;
        double[] v = new double[]{Math.cos(a) * 1.35, 0, Math.sin(a) * 1.35};
        v = rotZ(v, Math.toRadians(11.5));   // bahnneigung
        v = rotX(v, Math.toRadians(21.8f));
        v = rotY(v, Math.toRadians(pose.yaw));
        v = rotX(v, Math.toRadians(pose.pitch));
        // The moon counts as in front when z is above 0.3 and the point lies within 0.5 of the
        // view axis in x and y.
        return v[2] > 0.3 && Math.hypot(v[0], v[1]) < 0.5;
    }
    private static double[] rotX(double[] v, double a) {
        return new double[]{v[0], v[1]*Math.cos(a) - v[2]*Math.sin(a), v[1]*Math.sin(a) + v[2]*Math.cos(a)};
    }
    private static double[] rotY(double[] v, double a) {
        return new double[]{v[0]*Math.cos(a) + v[2]*Math.sin(a), v[1], -v[0]*Math.sin(a) + v[2]*Math.cos(a)};
    }
    private static double[] rotZ(double[] v, double a) {
        return new double[]{v[0]*Math.cos(a) - v[1]*Math.sin(a), v[0]*Math.sin(a) + v[1]*Math.cos(a), v[2]};
    }

    /** dauer des gedrueckthaltens ohne ziehen in ms, sonst 0. */
    public long holding() { return down && !dragged ? System.currentTimeMillis() - downAt : 0; }

    /**
     * Zeichnet Ascy mit mittelpunkt (x, y) und groesse sz.
     *
     * @param motion animationen erlaubt (zusaetzlich abhaengig von REDUCE_MOTION)
     */
    public void draw(float x, float y, float sz, float mx, float my, boolean motion) {
        // REDUCE_MOTION overrides the caller's flag, which turns off the sway and the grow
        // animation.
        motion = motion && !Accessibility.REDUCE_MOTION.on();
        cx = x;
        cy = y;
        size = sz;
        long now = System.currentTimeMillis();
        if (!down) {
            yaw += vyaw;
            pitch = Math.max(-40f, Math.min(40f, pitch + vpitch));
            // Momentum shrinks by 10 % for yaw and 15 % for pitch per draw call, so how fast it
            // fades depends on the frame rate.
            vyaw *= 0.9f;
            vpitch *= 0.85f;
            if (now - lastInput > 3000) {
                // nach 3 s ohne eingabe langsam zur ruhelage, mit leichtem pendeln
                float sway = motion ? (float) Math.sin(now / 1000.0 * 0.35) * 14f : 0f;
                // d is the shortest signed angle difference in [-180, 180). For yaw 350 and target
                // -18, ((-368 % 360) + 540) % 360 - 180 = -8, so yaw moves by 0.4 to 349.6.
                float target = BASE_YAW + sway, d = ((target - yaw) % 360 + 540) % 360 - 180;
                yaw += d * 0.05f;
                pitch += (BASE_PITCH - pitch) * 0.05f;
            }
        }
        if (down && live) brain.hold(holding());
        if (live) {
            AscyState.tick();
            pose.hunger = AscyState.hunger();
            pose.mood = AscyState.mood();
            pose.stage = AscyState.stage();
            AscyState.applyTo(pose);
            if (brain.petting()) AscyState.petted();
        }
        long ga = Math.max(growAt, AscyEvents.growAt);
        // The scale rises from 0 to 1 over 1200 ms after the later start time. Without motion, or
        // with no start time set, Ascy is shown at full size at once.
        pose.grow = motion && ga > 0 ? Math.min(1f, (now - ga) / 1200f) : 1f;
        pose.prestigeAura = Career.prestigeAura();
        pose.motion = motion;
        float spin = brain.update(pose, live);
        if (forceExpr >= 0) {
            pose.expression = pose.previous = forceExpr;
            pose.blend = 1f;
        }
        pose.yaw = yaw + spin;
        pose.pitch = pitch;
        // pose.time is in seconds and wraps every hour. moonInFront depends on this unit.
        pose.time = (now % 3600000L) / 1000f;
        pose.moonGlow = Geheim.moonGlowing() ? 1f : 0f;
        float r = sz * 0.5f * zoom;
        // When the mouse is unchanged and not pressed for over ten minutes, this reports the
        // achievement and calls brain.show(3, 8000). Resetting stillSince repeats this every ten
        // minutes.
        if (mx == lastMx && my == lastMy && !down) {
            // maus zehn minuten unbewegt
            if (live && now - stillSince > 600000L) {
                stillSince = now;
                Erfolge.report("ascy_alone_s", 600.0);
                brain.show(3, 8000);
            }
        } else {
            lastMx = mx;
            lastMy = my;
            stillSince = now;
        }
        // blickrichtung zur maus
        pose.lookX = Math.max(-1f, Math.min(1f, (mx - x) / (r * 2.5f)));
        pose.lookY = Math.max(-1f, Math.min(1f, -(my - y) / (r * 2.5f)));
        if (live) GagEffects.pose(pose, this == MENU);

        // The scale follows sz and zoom: sz 290 at zoom 1 gives 100.
        float s = (sz / 2.9f) * zoom;
        GlStateManager.func_179086_m(256);     // tiefenpuffer leeren
        GlStateManager.func_179094_E();
        GlStateManager.func_179109_b(x, y, 200f);
        GlStateManager.func_179152_a(s, -s, s);     // y nach oben
        try {
            AscyRender.render(pose, true);
        } finally {
            GlStateManager.func_179121_F();
            GlStateManager.func_179086_m(256);
            GlStateManager.func_179097_i();
            GlStateManager.func_179147_l();
        }
    }
}
