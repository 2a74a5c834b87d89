// Stand-in for Minecraft 1.8.9's net.minecraft.world.storage.ISaveHandler: where a world is saved.
package net.minecraft.world.storage;

public interface ISaveHandler {
    String func_75760_g();
}
