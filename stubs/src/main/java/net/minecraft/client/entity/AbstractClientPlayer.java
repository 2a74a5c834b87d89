// Stand-in for Minecraft 1.8.9's net.minecraft.client.entity.AbstractClientPlayer: a player on the client; skin, cape and game mode come from its tab-list entry.
package net.minecraft.client.entity;

import com.mojang.authlib.GameProfile;

import net.minecraft.client.Minecraft;
import net.minecraft.client.network.NetHandlerPlayClient;
import net.minecraft.client.network.NetworkPlayerInfo;
import net.minecraft.client.resources.DefaultPlayerSkin;
import net.minecraft.entity.SharedMonsterAttributes;
import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.init.Items;
import net.minecraft.util.ResourceLocation;
import net.minecraft.world.World;
import net.minecraft.world.WorldSettings;
import net.minecraftforge.client.ForgeHooksClient;

public abstract class AbstractClientPlayer extends EntityPlayer {
    public AbstractClientPlayer(World world, GameProfile profile) {
        super(world, profile);
    }

    protected NetworkPlayerInfo func_175155_b() {
        Minecraft mc = Minecraft.func_71410_x();
        // The entry is looked up on every call; Minecraft's player caches it once found.
        NetHandlerPlayClient net = mc == null ? null : mc.func_147114_u();
        return net == null ? null : net.func_175102_a(func_110124_au());
    }

    /** The field of view factor: faster with flying or speed, narrower while drawing a bow; Forge's FOVUpdateEvent has the last word. */
    public float func_175156_o() {
        float fov = field_71075_bZ.field_75100_b ? 1.1F : 1.0F;
        fov = (float) (fov * ((func_110148_a(SharedMonsterAttributes.field_111263_d).func_111126_e() / field_71075_bZ.func_75094_b() + 1.0D) / 2.0D));
        if (field_71075_bZ.func_75094_b() == 0.0F || Float.isNaN(fov) || Float.isInfinite(fov)) fov = 1.0F;
        if (func_71039_bw() && func_71011_bu().func_77973_b() == Items.field_151031_f) {
            float drawn = Math.min(1.0F, func_71057_bx() / 20.0F);
            fov *= 1.0F - (drawn < 1.0F ? drawn * drawn : drawn) * 0.15F;
        }
        return ForgeHooksClient.getOffsetFOV(this, fov);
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

    public ResourceLocation func_110303_q() {
        NetworkPlayerInfo info = func_175155_b();
        return info == null ? null : info.func_178861_h();
    }

    /**
     * Always the default model for the UUID; Minecraft takes the tab-list entry's skin type when
     * there is one.
     */
    public String func_175154_l() { return DefaultPlayerSkin.func_177332_b(func_110124_au()); }
}
