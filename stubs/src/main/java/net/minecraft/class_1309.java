// Stand-in for the current Minecraft's net.minecraft.class_1309 (intermediary name): a living entity (health, equipment, effects, head and body turn,
// the item it is using and for how many ticks), plain.
package net.minecraft;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumMap;
import java.util.Map;

public class class_1309 extends class_1297 {
    private final Map<class_1304, class_1799> equipment = new EnumMap<>(class_1304.class);
    private final Collection<StatusEffectInstance> effects = new ArrayList<>();
    private float health = 20;
    private class_1799 using = class_1799.field_8037;
    private int useTicks;
    public final LimbAnimator field_42108 = new LimbAnimator();
    public boolean field_6252;
    /** Ticks left of being hurt (the hurt tilt), set when a damage packet names it. */
    public int field_6235;
    public float field_6283, field_6220, field_6241, field_6259;

    protected class_1309(class_1299<?> type, class_1937 world) { super(type, world); }

    public float method_6032() { return health; }
    public void method_6033(float health) { this.health = Math.max(0, Math.min(method_6063(), health)); }
    /**
     * Maximum health is fixed at 20, where the game reads it from the entity's attributes.
     */
    public float method_6063() { return 20; }
    public boolean method_29504() { return health <= 0; }
    @Override public boolean method_5805() { return super.method_5805() && health > 0; }

    public class_1799 method_6118(class_1304 slot) { return equipment.getOrDefault(slot, class_1799.field_8037); }
    public void method_5673(class_1304 slot, class_1799 stack) { equipment.put(slot, stack); }
    public class_1799 method_6047() { return method_6118(class_1304.field_6173); }
    public class_1799 method_6079() { return method_6118(class_1304.field_6171); }
    public class_1799 method_6030() { return using; }
    public boolean method_6115() { return !using.method_7960(); }
    public int method_6048() { return useTicks; }
    /** Starts using the stack in the hand (a bow draws); each tick counts until it stops. */
    public void method_6019(class_1268 hand) { using = method_6047(); useTicks = 0; }
    public void method_6021() { using = class_1799.field_8037; useTicks = 0; }
    /**
     * Never blocking and never armoured here, whereas the game checks shield use and reads armour
     * from attributes.
     */
    public boolean method_6039() { return false; }
    public int method_6096() { return 0; }
    public Collection<StatusEffectInstance> method_6026() { return effects; }
    public boolean method_6059(class_6880<String> effect) {
        for (StatusEffectInstance instance : effects) if (instance.method_5586().equals(effect.comp_349())) return true;
        return false;
    }

    /** The entity's tick: its effects count down and the ended ones go, the use of an item goes on. */
    @Override public void method_5773() {
        super.method_5773();
        effects.removeIf(effect -> !effect.tick());
        if (method_6115()) useTicks++;
    }

    /**
     * Always true here, whereas the game casts a ray to see whether blocks are in the way.
     */
    public boolean method_6057(class_1297 entity) { return true; }
    public void method_6104(class_1268 hand) { field_6252 = true; }
    /**
     * Does nothing, where the game gives the entity its jump velocity.
     */
    public void method_6043() { }

    @Override public float method_5791() { return field_6241; }
    @Override public void method_5847(float headYaw) { field_6241 = headYaw; }
    @Override public void method_5636(float bodyYaw) { field_6283 = bodyYaw; }
}
