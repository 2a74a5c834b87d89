// Stand-in for the current Minecraft's net.minecraft.class_2509 (intermediary name): the data operations on NBT values.
package net.minecraft;

import com.mojang.serialization.DynamicOps;

public final class class_2509 implements DynamicOps<class_2520> {
    public static final class_2509 field_11560 = new class_2509();

    private class_2509() { }

    /** NBT stays as it is; any other tree kind becomes an empty compound (no converters here). */
    @Override
    public <U> class_2520 convertFrom(DynamicOps<U> source, U value) { return source == this ? (class_2520) value : new class_2487(); }
}
