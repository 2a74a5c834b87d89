// Stand-in for Minecraft 1.8.9's net.minecraft.world.storage.SaveHandlerMP: the client's save handler, which saves nothing.
package net.minecraft.world.storage;

public class SaveHandlerMP implements ISaveHandler {
    @Override public String func_75760_g() { return "none"; }
}
