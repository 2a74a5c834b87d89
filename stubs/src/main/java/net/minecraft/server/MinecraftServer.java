// Stand-in for net.minecraft.server.MinecraftServer, a name both games use: the integrated server, plain, no game behind it.
package net.minecraft.server;

import net.minecraft.PlayerManager;
import net.minecraft.SaveProperties;
import net.minecraft.class_3218;

public class MinecraftServer implements java.util.concurrent.Executor {
    private final class_3218 overworld = new class_3218(this);
    private final PlayerManager players = new PlayerManager();
    public void execute(Runnable r) { r.run(); }
    public class_3218 method_30002() { return overworld; }
    public PlayerManager method_3760() { return players; }
    public SaveProperties method_27728() { return new SaveProperties("world"); }
    public boolean method_3860() { return false; }
}
