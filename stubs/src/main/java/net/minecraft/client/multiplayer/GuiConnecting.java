// Stand-in for Minecraft 1.8.9's net.minecraft.client.multiplayer.GuiConnecting: the screen shown while joining a server. It leaves
// the world and connects to the server's address over TCP (NetworkManager, a plain stand-in, not the game's protocol) on a
// thread of its own, then logs in with the player's name; the server's join packet makes the world. Escape returns to the
// screen it came from.
package net.minecraft.client.multiplayer;

import java.io.IOException;
import java.net.InetAddress;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiDisconnected;
import net.minecraft.client.gui.GuiScreen;
import net.minecraft.client.network.NetHandlerPlayClient;
import net.minecraft.network.EnumConnectionState;
import net.minecraft.network.NetworkManager;
import net.minecraft.network.login.client.C00PacketLoginStart;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.fml.common.network.FMLNetworkEvent;

public class GuiConnecting extends GuiScreen {
    private final GuiScreen previousGuiScreen;
    private volatile NetworkManager networkManager;
    private volatile boolean cancel;

    public GuiConnecting(GuiScreen parent, Minecraft mc, ServerData serverData) {
        this.previousGuiScreen = parent;
        mc.func_71403_a(null);
        mc.func_71351_a(serverData);
        String address = serverData.field_78845_b;
        int colon = address.lastIndexOf(':');
        func_146367_a(mc, colon < 0 ? address : address.substring(0, colon), colon < 0 ? 25565 : Integer.parseInt(address.substring(colon + 1)));
    }

    private void func_146367_a(Minecraft mc, String ip, int port) {
        Thread connector = new Thread(() -> {
            try {
                NetworkManager manager = NetworkManager.func_181124_a(InetAddress.getByName(ip), port, false);
                networkManager = manager;
                if (cancel) {
                    manager.func_150718_a(null);
                    return;
                }
                // The real screen installs a login handler and sends a handshake packet before the
                // login start; this stub goes straight to the play handler and the LOGIN state.
                manager.func_150719_a(new NetHandlerPlayClient(mc, previousGuiScreen, manager, mc.func_110432_I().func_148256_e()));
                MinecraftForge.EVENT_BUS.post(new FMLNetworkEvent.ClientConnectedToServerEvent(manager, false));
                manager.func_150723_a(EnumConnectionState.LOGIN);
                manager.func_179290_a(new C00PacketLoginStart(mc.func_110432_I().func_148256_e()));
            } catch (Exception e) {
                if (!cancel) mc.func_152344_a(() -> mc.func_147108_a(new GuiDisconnected()));
            }
        }, "Server Connector");
        connector.setDaemon(true);
        connector.start();
    }

    @Override
    protected void func_73869_a(char typedChar, int keyCode) throws IOException {
        // The real screen ignores key presses and cancels through a Cancel button; this stub
        // cancels on key code 1, Escape, instead.
        if (keyCode != 1) return;
        cancel = true;
        if (networkManager != null) networkManager.func_150718_a(null);
        field_146297_k.func_147108_a(previousGuiScreen);
    }
}
