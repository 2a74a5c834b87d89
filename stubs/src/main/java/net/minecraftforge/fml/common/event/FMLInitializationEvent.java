// Stand-in for Forge 1.8.9: net.minecraftforge.fml.common.event.FMLInitializationEvent. Shell; its callers in this tree say what it holds.
package net.minecraftforge.fml.common.event;

public class FMLInitializationEvent {
}
