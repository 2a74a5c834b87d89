// Stand-in for Forge 1.8.9's net.minecraftforge.fml.common.eventhandler.EventPriority: listener order, highest first.
package net.minecraftforge.fml.common.eventhandler;

public enum EventPriority {
    HIGHEST, HIGH, NORMAL, LOW, LOWEST
}
