// Stand-in for Forge 1.8.9's net.minecraftforge.fml.common.ModContainer: one loaded mod and the jar or folder it came from.
package net.minecraftforge.fml.common;

import java.io.File;

/**
 * In Forge, ModContainer is an interface.
 */
public class ModContainer {
    private final File source;

    public ModContainer(File source) {
        this.source = source;
    }

    public File getSource() {
        return source;
    }
}
