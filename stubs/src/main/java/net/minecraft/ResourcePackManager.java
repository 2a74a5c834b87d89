// Stand-in for the current Minecraft's resource pack manager (callers never name the class): the enabled packs, plain.
package net.minecraft;

import java.util.Collection;
import java.util.List;

public class ResourcePackManager {
    /**
     * A fixed list; the game's lists the packs actually enabled.
     */
    public Collection<String> method_29210() { return List.of("vanilla"); }
}
