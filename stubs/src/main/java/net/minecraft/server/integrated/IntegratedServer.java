// Stand-in for Minecraft 1.8.9's net.minecraft.server.integrated.IntegratedServer: the single-player server with its overworld and player list, ticked by
// the game.
// Its overworld's save folder is the folder's name (nothing is written); it starts empty (no world generation).
package net.minecraft.server.integrated;

import net.minecraft.client.Minecraft;
import net.minecraft.profiler.Profiler;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.management.ServerConfigurationManager;
import net.minecraft.world.WorldServer;
import net.minecraft.world.WorldSettings;
import net.minecraft.world.storage.ISaveHandler;
import net.minecraft.world.storage.WorldInfo;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.world.WorldEvent;

public class IntegratedServer extends MinecraftServer {
    private final Minecraft mc;
    private boolean field_71345_q;

    public IntegratedServer(Minecraft mc, String folderName, String worldName, WorldSettings settings) {
        super(folderName);
        this.mc = mc;
        func_152361_a(new ServerConfigurationManager(this));
        ISaveHandler save = () -> folderName;
        field_71305_c = new WorldServer[] {new WorldServer(this, save, new WorldInfo(settings, worldName), 0, new Profiler())};
    }

    /** Starts the server: its worlds load (Forge's world load event). */
    public boolean func_71197_b() {
        for (WorldServer w : field_71305_c) MinecraftForge.EVENT_BUS.post(new WorldEvent.Load(w));
        return true;
    }

    /**
     * Always false here, since nothing sets it; 1.8.9 sets it once the game is opened to LAN.
     */
    public boolean func_71344_c() { return field_71345_q; }

    /** The server's tick; the client's render distance becomes the view distance it grants. */
    @Override
    public void func_71217_p() {
        // It ticks even while the game is paused; 1.8.9 skips the tick then.
        super.func_71217_p();
        if (mc.field_71474_y.field_151451_c != func_71203_ab().func_72395_o()) func_71203_ab().func_152611_a(mc.field_71474_y.field_151451_c);
    }
}
