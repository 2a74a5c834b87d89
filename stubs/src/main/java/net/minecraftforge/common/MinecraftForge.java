// Stand-in for Forge 1.8.9's net.minecraftforge.common.MinecraftForge: holds the one event bus.
package net.minecraftforge.common;

import net.minecraftforge.fml.common.eventhandler.EventBus;

public class MinecraftForge {
    public static final EventBus EVENT_BUS = new EventBus();
}
