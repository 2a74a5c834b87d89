// Stand-in for Forge 1.8.9's net.minecraftforge.fml.common.event.FMLInitializationEvent: the init lifecycle event, after pre-init, handed to the mod's @Mod.EventHandler method.
package net.minecraftforge.fml.common.event;

import net.minecraftforge.fml.common.eventhandler.Event;

public class FMLInitializationEvent extends Event {
}
