/*
 * Starts an in-process friends server with a temporary player file, then walks the whole invite
 * path: the host registers, opens the island, hosts a share and invites the guest. Acting as the
 * guest's client, the test polls the beat endpoint for the room code, joins the room, opens a
 * tunnel and connects a bare network connection to its local port. It then waits for the island to
 * log the guest in, send join and chunk packets, show the guest in the host's world, accept a
 * move, and log the guest out once the tunnel closes.
 */
package de.dranetor.client.module.general;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.mojang.authlib.GameProfile;
import com.sun.net.httpserver.HttpServer;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import de.dranetor.client.Console;
import de.dranetor.client.TestGame;
import de.dranetor.client.core.Lang;

import friendsserver.FriendsServer;
import net.minecraft.block.state.IBlockState;
import net.minecraft.client.Minecraft;
import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.init.Blocks;
import net.minecraft.network.INetHandler;
import net.minecraft.network.NetworkManager;
import net.minecraft.network.login.client.C00PacketLoginStart;
import net.minecraft.network.play.INetHandlerPlayClient;
import net.minecraft.network.play.client.C03PacketPlayer;
import net.minecraft.network.play.server.S01PacketJoinGame;
import net.minecraft.network.play.server.S21PacketChunkData;
import net.minecraft.server.management.ServerConfigurationManager;
import org.junit.jupiter.api.Test;

/**
 * A friend's game on the host's shared training island: Ben's client joins the room of the host's invitation, his game connects
 * to the tunnel's port on his machine, and over the friends server (FriendsServer, in-process) it reaches the island's private
 * listener; his player logs in on the island, gets its blocks, shows in the host's world, moves there and leaves again.
 * Ben's game end is a bare connection that keeps the packets it gets, since the test's game is the host.
 */
class TrainingGuestTest {
    /**
     * The guest id is a name-based UUID of the offline player name with its dashes removed, the
     * form stored as the key in the player file.
     */
    private static final String BEN = UUID.nameUUIDFromBytes("OfflinePlayer:Ben".getBytes(StandardCharsets.UTF_8)).toString().replace("-", ""),
            BEN_TOKEN = "tokenB-1234567890";

    @Test
    void anInvitedFriendsGameJoinsTheIslandThroughTheRoomAndLeavesAgain() throws Exception {
        Minecraft mc = TestGame.get();
        // The temporary directory holds the friends server's data; the player file written next
        // gives the guest a token and a friend list holding a value read from the game.
        Path data = Files.createTempDirectory("friends-server");
        Files.writeString(data.resolve("players.json"), "{\"" + BEN + "\":{\"name\":\"Ben\",\"token\":\"" + BEN_TOKEN
                + "\",\"friends\":[\"" + mc.func_110432_I().func_111285_a() + "\"]}}");
        // Port 0 lets the server pick a free port, which is read back for the base address; the
        // current friends-server setting is saved so finally can restore it.
        HttpServer server = FriendsServer.start(0, data);
        String base = "http://127.0.0.1:" + server.getAddress().getPort(), address = FriendsOnline.SERVER.get();
        // Calls made from the guest's side: each request body gets the guest's id and token added
        // before it is posted to the training-room endpoint.
        TrainingTunnel.Api ben = body -> {
            body.addProperty("uuid", BEN);
            body.addProperty("token", BEN_TOKEN);
            return FriendsOnline.post(base, "/api/training-room", body);
        };
        TrainingTunnel tunnel = null;
        Lang.force(true);
        try {
            // Joining with the local server's base address registers the host; the wait that
            // follows ends once the player file contains the host's id.
            ConsoleRun.run("/client join " + base + " Ben");
            until(() -> Files.readString(data.resolve("players.json")).contains(FriendsOnline.myUuid(mc)));
            ConsoleRun.island();
            ConsoleRun.press("trainingshare", "host");
            until(TrainingShare::hosting);
            Console.click("ben");
            // The status is compared ignoring case.
            until(() -> TrainingShare.status().equalsIgnoreCase("Invitation sent to Ben"));
            // Ben's client: the invitation's room code from his beat, the room joined, the tunnel's port for his game.
            JsonObject beat = new JsonObject();
            beat.addProperty("name", "Ben");
            // A one-element array lets the polling lambda store the code it extracts.
            String[] code = {""};
            until(() -> {
                // Each poll builds its request from a fresh copy of the beat body.
                JsonObject request = beat.deepCopy();
                request.addProperty("uuid", BEN);
                request.addProperty("token", BEN_TOKEN);
                String invites = FriendsOnline.post(base, "/api/beat", request).get("invites").toString();
                // The regex keeps the 12-character code after the training tag; when no invitation
                // matches, replaceAll returns the text unchanged, and the next line treats that as
                // not yet found.
                code[0] = invites.replaceAll(".*\\[TRAINING\\] ([A-Za-z0-9_-]{12}).*", "$1");
                return !code[0].equals(invites);
            });
            JsonObject join = new JsonObject();
            join.addProperty("op", "join");
            join.addProperty("room", code[0]);
            tunnel = new TrainingTunnel(ben, code[0]);
            // The join reply names the peer, and the tunnel's guest side returns the local port
            // that the guest's game connects to.
            int port = tunnel.guest(ben.call(join).get("peer").getAsString());
            NetworkManager game = NetworkManager.func_181124_a(InetAddress.getLoopbackAddress(), port, false);
            // Synchronized because the handler may add packets on another thread while the polls
            // read the list.
            List<Object> received = Collections.synchronizedList(new ArrayList<>());
            // The proxy records the single argument of every one-argument call, which is each
            // incoming packet, and returns null for every call.
            game.func_150719_a((INetHandler) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {INetHandlerPlayClient.class},
                    (proxy, method, args) -> args != null && args.length == 1 && received.add(args[0]) ? null : null));
            // The login start carries only a name and no id.
            game.func_179290_a(new C00PacketLoginStart(new GameProfile(null, "Ben")));

            // The island logs him in, puts him on its hub and sends him the join and the island's blocks.
            ServerConfigurationManager players = mc.func_71401_C().func_71203_ab();
            // Polls the integrated server's player list by name until the island has logged the
            // guest in.
            until(() -> players.func_152612_a("Ben") != null);
            EntityPlayerMP guest = players.func_152612_a("Ben");
            assertTrue(TrainingWorld.isTrainingWorld(guest.field_70170_p));
            // Both a join packet and a chunk packet with non-air blocks must have arrived, so
            // empty chunks alone do not pass.
            until(() -> received.stream().anyMatch(S01PacketJoinGame.class::isInstance)
                    && received.stream().anyMatch(p -> p instanceof S21PacketChunkData && holdsBlocks((S21PacketChunkData) p)));
            // The host sees him, and his moves count on the island.
            until(() -> mc.field_71441_e.field_73010_i.stream().anyMatch(p -> p != mc.field_71439_g && "Ben".equals(((EntityPlayer) p).func_70005_c_())));
            // The target is one block along x from where the server has the guest; the wait passes
            // only when the server applies that exact value.
            double x = guest.field_70165_t + 1;
            game.func_179290_a(new C03PacketPlayer(x, guest.field_70163_u, guest.field_70161_v, 0, 0, true));
            until(() -> guest.field_70165_t == x);
            // He leaves: his tunnel ends, his connection closes and the island logs him out.
            tunnel.close();
            until(() -> players.func_152612_a("Ben") == null);
            // Only the host is left on the island's player list.
            assertEquals(1, players.field_72404_b.size());
        } finally {
            // Closes the tunnel if one was opened, which covers a run that fails before the leave
            // step.
            if (tunnel != null) tunnel.close();
            if (TrainingShare.hosting()) TrainingShare.stop();
            mc.func_147108_a(null);
            FriendsOnline.SERVER.set(address);
            Lang.force(null);
            ConsoleRun.run("tick", "join localhost");
            // Stopped last, after the game has left the island, with no delay for exchanges still
            // running.
            server.stop(0);
        }
    }

    /** Whether a chunk packet carries a section with a block other than air (the island's blocks came over the wire). */
    private static boolean holdsBlocks(S21PacketChunkData packet) {
        // Reads the packet's private blocks field by reflection; a missing field surfaces as an
        // IllegalStateException rather than as false.
        try {
            Field blocks = S21PacketChunkData.class.getDeclaredField("blocks");
            blocks.setAccessible(true);
            for (IBlockState[] section : (IBlockState[][]) blocks.get(packet))
                if (section != null) for (IBlockState state : section) if (state.func_177230_c() != Blocks.field_150350_a) return true;
            return false;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Ticks the game until the check holds (the relay and the network hand their results to the game thread). */
    private static void until(TrainingShareTest.Check check) throws Exception {
        // Delegates to the shared polling helper with 300 as its limit.
        TrainingShareTest.until(300, check);
    }
}
