// Stand-in for Forge 1.8.9's net.minecraftforge.fml.common.Loader: the loaded mods by id, as the start registers them.
package net.minecraftforge.fml.common;

import java.util.LinkedHashMap;
import java.util.Map;

public class Loader {
    private static final Loader INSTANCE = new Loader();
    private final Map<String, ModContainer> mods = new LinkedHashMap<>();

    public static Loader instance() {
        return INSTANCE;
    }

    /**
     * Returns the live map, unlike Forge, which returns an immutable copy.
     */
    public Map<String, ModContainer> getIndexedModList() {
        return mods;
    }
}
