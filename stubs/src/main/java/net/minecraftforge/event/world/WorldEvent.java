// Stand-in for Forge 1.8.9's net.minecraftforge.event.world.WorldEvent: a world was loaded or is unloaded.
package net.minecraftforge.event.world;

import net.minecraft.world.World;
import net.minecraftforge.fml.common.eventhandler.Event;

public class WorldEvent extends Event {
    /**
     * Forge declares world final, but here it is a plain field that can be reassigned.
     */
    public World world;

    public WorldEvent() {
    }

    public WorldEvent(World world) {
        this.world = world;
    }

    public static class Load extends WorldEvent {
        public Load() {
        }

        public Load(World world) {
            super(world);
        }
    }

    public static class Unload extends WorldEvent {
        public Unload() {
        }

        public Unload(World world) {
            super(world);
        }
    }
}
