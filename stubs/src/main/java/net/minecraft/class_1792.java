// Stand-in for the current Minecraft's net.minecraft.class_1792 (intermediary name): an item kind; its number is its creation order; a tool or weapon has its durability.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

public class class_1792 {
    static final List<class_1792> ALL = new ArrayList<>();
    private final String name;

    /** How much damage the item takes before it breaks; 0: it takes none. */
    final int maxDamage;

    class_1792(String name) { this(name, 0); }

    class_1792(String name, int maxDamage) {
        this.name = name;
        this.maxDamage = maxDamage;
        ALL.add(this);
    }

    @Override public String toString() { return name; }
}
