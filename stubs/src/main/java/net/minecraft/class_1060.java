// Stand-in for the current Minecraft's net.minecraft.class_1060 (intermediary name): the texture manager; keeps registered textures by id.
package net.minecraft;

import java.util.HashMap;
import java.util.Map;

public class class_1060 {
    private final Map<class_2960, class_1043> textures = new HashMap<>();

    /**
     * Replaced textures are not closed, unlike Minecraft.
     */
    public void method_4616(class_2960 id, class_1043 texture) { textures.put(id, texture); }
    public void method_4615(class_2960 id) { textures.remove(id); }
}
