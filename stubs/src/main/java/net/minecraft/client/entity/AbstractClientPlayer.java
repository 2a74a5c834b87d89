// Stand-in for Minecraft 1.8.9's net.minecraft.client.entity.AbstractClientPlayer: a player on the client; skin and game mode come from its tab-list entry.
package net.minecraft.client.entity;

import com.mojang.authlib.GameProfile;

import net.minecraft.client.Minecraft;
import net.minecraft.client.network.NetHandlerPlayClient;
import net.minecraft.client.network.NetworkPlayerInfo;
import net.minecraft.client.resources.DefaultPlayerSkin;
import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.util.ResourceLocation;
import net.minecraft.world.World;
import net.minecraft.world.WorldSettings;

public abstract class AbstractClientPlayer extends EntityPlayer {
    public AbstractClientPlayer(World world, GameProfile profile) {
        super(world, profile);
    }

    protected NetworkPlayerInfo func_175155_b() {
        Minecraft mc = Minecraft.func_71410_x();
        NetHandlerPlayClient net = mc == null ? null : mc.func_147114_u();
        return net == null ? null : net.func_175102_a(func_110124_au());
    }

    public boolean func_152122_n() { return func_175155_b() != null; }

    @Override
    public boolean func_175149_v() {
        NetworkPlayerInfo info = func_175155_b();
        return info != null && info.func_178848_b() == WorldSettings.GameType.SPECTATOR;
    }

    public ResourceLocation func_110306_p() {
        NetworkPlayerInfo info = func_175155_b();
        return info == null ? DefaultPlayerSkin.func_177334_a(func_110124_au()) : info.func_178837_g();
    }

    /** No cape is known without a skin service. */
    public ResourceLocation func_110303_q() { return null; }

    public String func_175154_l() { return DefaultPlayerSkin.func_177332_b(func_110124_au()); }
}
