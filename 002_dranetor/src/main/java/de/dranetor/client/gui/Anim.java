/*
 * Eases float values per key toward targets for UI animation. Call frame once per render frame to
 * measure elapsed time, capped at 0.1 s, then call to for each animated value; get and set read or
 * force a value without easing.
 */
package de.dranetor.client.gui;

import de.dranetor.client.gui.menu.Design;
import de.dranetor.client.module.ClientModule;

import java.util.HashMap;
import java.util.Map;

public final class Anim {
    private final Map<Object, Float> values = new HashMap<Object, Float>();
    private long last = System.currentTimeMillis();
    private float dt = 0.0f;

    public void frame() {
        long now = System.currentTimeMillis();
        this.dt = Math.min(0.1f, (float)(now - this.last) / 1000.0f);
        this.last = now;
    }

    public float to(Object key, float target, float speed) {
        Float v = this.values.get(key);
        if (v == null || !Design.animations()) {
            this.values.put(key, Float.valueOf(target));
            return target;
        }
        speed *= (float)ClientModule.ANIM_SPEED.value() / 100.0f * Design.motion();
        // Frame-rate independent exponential smoothing: speed 10 at dt 0.05 closes 1-e^-0.5, about
        // 39%, of the gap, so easing from 0 toward 1 yields 0.39.
        float nv = v.floatValue() + (target - v.floatValue()) * (1.0f - (float)Math.exp(-speed * this.dt));
        if (Math.abs(nv - target) < 0.002f) {
            nv = target;
        }
        this.values.put(key, Float.valueOf(nv));
        return nv;
    }

    public float get(Object key, float def) {
        Float v = this.values.get(key);
        return v == null ? def : v.floatValue();
    }

    public void set(Object key, float v) {
        this.values.put(key, Float.valueOf(v));
    }
}
