// Stand-in for Fabric API's KeyBindingHelper: keeps the key bindings a mod registers.
package net.fabricmc.fabric.api.client.keybinding.v1;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.minecraft.class_304;
import net.minecraft.class_310;

public final class KeyBindingHelper {
    private static final List<class_304> BINDINGS = new ArrayList<>();

    private KeyBindingHelper() { }

    /**
     * Unlike Fabric API, this never refuses a binding that is registered twice or whose ID is
     * taken.
     */
    public static class_304 registerKeyBinding(class_304 binding) {
        BINDINGS.add(binding);
        class_310 client = class_310.method_1551();
        if (client != null) {
            class_304[] keys = Arrays.copyOf(client.field_1690.field_1839, client.field_1690.field_1839.length + 1);
            keys[keys.length - 1] = binding;
            client.field_1690.field_1839 = keys;
        }
        return binding;
    }

    /** The registered bindings, in order; the game's options list them after its own (and take later ones as they come). */
    public static List<class_304> registered() { return List.copyOf(BINDINGS); }
}
