// Stand-in for Forge 1.8.9's net.minecraftforge.fml.common.event.FMLPreInitializationEvent: the pre-init lifecycle event with the game's config folder.
package net.minecraftforge.fml.common.event;

import java.io.File;
import net.minecraftforge.fml.common.eventhandler.Event;

public class FMLPreInitializationEvent extends Event {
    private final File configDir;

    public FMLPreInitializationEvent(File configDir) {
        this.configDir = configDir;
    }

    public File getModConfigurationDirectory() {
        return configDir;
    }
}
