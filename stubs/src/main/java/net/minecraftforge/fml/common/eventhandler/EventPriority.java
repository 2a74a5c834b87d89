// Stand-in for Forge 1.8.9: net.minecraftforge.fml.common.eventhandler.EventPriority. Shell; its callers in this tree say what it holds.
package net.minecraftforge.fml.common.eventhandler;

public class EventPriority {
}
