// Stand-in for Fabric API's HudElementRegistry: keeps the HUD elements in drawing order.
package net.fabricmc.fabric.api.client.rendering.v1.hud;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.class_2960;
import net.minecraft.class_332;
import net.minecraft.class_9779;

public final class HudElementRegistry {
    private static final Map<class_2960, HudElement> ELEMENTS = new LinkedHashMap<>();

    private HudElementRegistry() { }

    public static void addLast(class_2960 id, HudElement element) {
        if (ELEMENTS.putIfAbsent(id, element) != null) throw new IllegalArgumentException("HUD element already registered: " + id);
    }

    /** Draws every element in order; the game calls this when it draws its HUD. */
    public static void render(class_332 context, class_9779 tickCounter) {
        for (HudElement element : List.copyOf(ELEMENTS.values())) element.render(context, tickCounter);
    }
}
