// Stand-in for Forge 1.8.9's net.minecraftforge.fml.common.network.FMLNetworkEvent: events of a client connection.
package net.minecraftforge.fml.common.network;

import net.minecraft.network.INetHandler;
import net.minecraft.network.NetworkManager;
import net.minecraftforge.fml.common.eventhandler.Event;
import net.minecraftforge.fml.common.network.internal.FMLProxyPacket;

/**
 * Not generic, unlike Forge's FMLNetworkEvent<T extends INetHandler>; handler here is a plain
 * INetHandler.
 */
public class FMLNetworkEvent extends Event {
    public final INetHandler handler;
    public final NetworkManager manager;

    /** The no-argument form that every event has, for reaching its listener list. */
    FMLNetworkEvent() {
        this.manager = null;
        this.handler = null;
    }

    FMLNetworkEvent(NetworkManager manager) {
        this.manager = manager;
        this.handler = manager.getNetHandler();
    }

    public static class ClientConnectedToServerEvent extends FMLNetworkEvent {
        public final boolean isLocal;

        public ClientConnectedToServerEvent() {
            this.isLocal = false;
        }

        public ClientConnectedToServerEvent(NetworkManager manager, boolean isLocal) {
            super(manager);
            this.isLocal = isLocal;
        }
    }

    public static class ClientDisconnectionFromServerEvent extends FMLNetworkEvent {
        public ClientDisconnectionFromServerEvent() {
        }

        public ClientDisconnectionFromServerEvent(NetworkManager manager) {
            super(manager);
        }
    }

    public static class ClientCustomPacketEvent extends FMLNetworkEvent {
        /**
         * Forge's custom packet events also have a reply field for an answer; this stub has none.
         */
        public final FMLProxyPacket packet;

        public ClientCustomPacketEvent() {
            this.packet = null;
        }

        public ClientCustomPacketEvent(NetworkManager manager, FMLProxyPacket packet) {
            super(manager);
            this.packet = packet;
        }
    }
}
