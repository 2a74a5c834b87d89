// Stand-in for Minecraft 1.8.9's net.minecraft.server.integrated.IntegratedServer: the single-player server, a plain holder of its overworld and player list.
package net.minecraft.server.integrated;

import net.minecraft.client.Minecraft;
import net.minecraft.profiler.Profiler;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.management.ServerConfigurationManager;
import net.minecraft.world.WorldServer;
import net.minecraft.world.WorldSettings;
import net.minecraft.world.storage.SaveHandlerMP;
import net.minecraft.world.storage.WorldInfo;

public class IntegratedServer extends MinecraftServer {
    private boolean field_71345_q;

    public IntegratedServer(Minecraft mc, String folderName, String worldName, WorldSettings settings) {
        super(folderName);
        func_152361_a(new ServerConfigurationManager(this));
        field_71305_c = new WorldServer[] {new WorldServer(this, new SaveHandlerMP(), new WorldInfo(settings, worldName), 0, new Profiler())};
    }

    public boolean func_71344_c() { return field_71345_q; }
}
