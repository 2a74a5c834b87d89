// Stand-in for the current Minecraft's net.minecraft.class_1043 (intermediary name): a texture made from an image in memory.
package net.minecraft;

import java.util.function.Supplier;

public class class_1043 {
    private final Supplier<String> name;
    private final class_1011 image;

    /**
     * Never uploaded, unlike Minecraft's GPU texture.
     */
    public class_1043(Supplier<String> name, class_1011 image) {
        this.name = name;
        this.image = image;
    }
}
