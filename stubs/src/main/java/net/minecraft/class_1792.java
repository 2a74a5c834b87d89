// Stand-in for the current Minecraft's net.minecraft.class_1792 (intermediary name): an item kind; its number is its creation order.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

public class class_1792 {
    static final List<class_1792> ALL = new ArrayList<>();
    private final String name;

    class_1792(String name) {
        this.name = name;
        ALL.add(this);
    }

    @Override public String toString() { return name; }
}
