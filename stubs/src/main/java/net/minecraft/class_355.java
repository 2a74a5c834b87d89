// Stand-in for the current Minecraft's net.minecraft.class_355 (intermediary name): the player list (tab) HUD; each entry is drawn under
// the name built for it (a mixin target).
package net.minecraft;

import java.util.Collection;

public class class_355 {
    /** The name shown for an entry. */
    public class_2561 method_1918(class_640 entry) { return class_2561.method_43470(entry.name()); }

    /** Draws the list: one name a line, at the top middle of the screen. */
    public void method_1919(class_332 context, Collection<class_640> entries) {
        class_310 mc = class_310.method_1551();
        int y = 10;
        // One centred name a line; the game's list also draws heads, latency, columns, header and
        // footer.
        for (class_640 entry : entries) {
            context.method_27534(mc.field_1772, method_1918(entry), mc.method_22683().method_4486() / 2, y, -1);
            y += 9;
        }
    }
}
