/*
 * Records the local player's block placements and first-person hand state into the current replay
 * clip, and plays the hand state back. useBlock wraps the placement call and snapshots two
 * positions before it. Only on success does it append a kind-3 event per changed position through
 * record and append. captureHand serializes swing, equip progress, slot and rendered item as a
 * kind-4 event, and Hand reads the same layout back. Capture and apply share the reflected
 * ItemRenderer fields that fields() resolves lazily. rebuildPlacedBlocks forces the render chunks
 * near placed blocks to rebuild for export.
 */
package de.dranetor.client.module.general;

import de.dranetor.client.core.BwLog;

import io.netty.buffer.Unpooled;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.block.Block;
import net.minecraft.block.state.IBlockState;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.ItemRenderer;
import net.minecraft.client.renderer.RenderGlobal;
import net.minecraft.client.renderer.ViewFrustum;
import net.minecraft.client.renderer.chunk.ChunkRenderDispatcher;
import net.minecraft.client.renderer.chunk.RenderChunk;
import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.item.ItemBlock;
import net.minecraft.item.ItemStack;
import net.minecraft.network.PacketBuffer;
import net.minecraft.util.BlockPos;
import net.minecraft.util.EnumFacing;
import net.minecraft.world.World;
import net.minecraftforge.fml.relauncher.ReflectionHelper;

/** Zeichnet lokale Aktionen des eigenen Spielers (Blockplatzierung, Handzustand) für Replays auf.
 *  Der Hook ist strikt auf den lokalen Spieler begrenzt. */
public final class ReplayLocalActions {
    /**
     * Resolved once by fields() and shared by captureHand and Hand.apply; item doubles as the
     * "already resolved" marker.
     */
    private static Field item, equipped, previousEquipped, equippedSlot;
    /**
     * Static, so after one failure hand sampling stays off for the rest of the session.
     */
    private static boolean handCaptureFailed;

    private ReplayLocalActions() {}

    /** Führt die normale Vanilla-Platzierung aus und zeichnet danach nur das echte Ergebnis auf. */
    public static boolean useBlock(ItemStack stack, EntityPlayer player, World world, BlockPos clicked,
                                   EnumFacing side, float hitX, float hitY, float hitZ) {
        EchtReplay.Segment recording = EchtReplay.clipRecording();
        // Captures only while a clip is recording, no playback is running, the world flag holds,
        // the player is the client's own player and the item is an ItemBlock.
        boolean capture = recording != null && !EchtReplayPlayer.playing() && world.field_72995_K
                && player == Minecraft.func_71410_x().field_71439_g && stack.func_77973_b() instanceof ItemBlock;
        // Both the clicked position and its neighbour on the clicked side are snapshotted, since a
        // placement may change either one. record later keeps only the positions that actually
        // changed.
        BlockPos second = capture ? clicked.func_177972_a(side) : null;
        IBlockState firstBefore = capture ? world.func_180495_p(clicked) : null;
        IBlockState secondBefore = capture ? world.func_180495_p(second) : null;
        // The placement runs whether or not capture is on, and its result is returned unchanged.
        boolean result = stack.func_179546_a(player, world, clicked, side, hitX, hitY, hitZ);
        if (capture && result) {
            record(recording, world, clicked, firstBefore);
            record(recording, world, second, secondBefore);
        }
        return result;
    }

    private static void record(EchtReplay.Segment recording, World world, BlockPos pos, IBlockState before) {
        IBlockState after = world.func_180495_p(pos);
        // Compares by reference, so a position whose state object is unchanged writes no event.
        if (after == before) return;
        PacketBuffer out = new PacketBuffer(Unpooled.buffer(12));
        try {
            out.func_179255_a(pos);
            // Layout is the position first, then one int for the new state, and a reader must
            // consume it in this order.
            out.writeInt(Block.func_176210_f(after));
            // 3: Blockänderung
            append(recording, (byte) 3, out);
        } catch (RuntimeException wrongOrMissingMcp) {
            // A failed write must not break the block interaction. The replay only loses a block.
            BwLog.LOG.warn("Could not record local block placement", wrongOrMissingMcp);
        } finally {
            // Released in finally so the buffer is freed on both success and failure; append has
            // already copied its bytes out.
            out.release();
        }
    }

    /** Baut die Renderchunks rund um die platzierten Blöcke sofort neu, damit ihre Geometrie für den Export fertig ist. */
    static void rebuildPlacedBlocks(Minecraft mc, List<BlockPos> positions) {
        try {
            // Both fields are looked up under either name, and any reflection failure lands in the
            // catch below and is only logged.
            ViewFrustum frustum = (ViewFrustum) ReflectionHelper.findField(RenderGlobal.class, "viewFrustum",
                    "field_175008_n").get(mc.field_71438_f);
            // Without a view frustum there are no render chunks to rebuild.
            if (frustum == null) return;
            ChunkRenderDispatcher dispatcher = (ChunkRenderDispatcher) ReflectionHelper.findField(
                    RenderGlobal.class, "renderDispatcher", "field_174995_M").get(mc.field_71438_f);
            Method getChunk = ReflectionHelper.findMethod(ViewFrustum.class, frustum, new String[]{"getRenderChunk", "func_178161_a"}, BlockPos.class);
            Set<RenderChunk> dirty = new HashSet<>();
            for (BlockPos pos : positions)
                for (BlockPos near : BlockPos.func_177980_a(pos.func_177982_a(-1, -1, -1), pos.func_177982_a(1, 1, 1))) {
                    // Each position checks its neighbours from offset (-1,-1,-1) to (1,1,1), so a
                    // block on a chunk border also marks the adjacent chunk.
                    RenderChunk chunk = (RenderChunk) getChunk.invoke(frustum, near);
                    // Keeps a chunk only if its origin lies in the same 16-block section as the
                    // position on all three axes: x 16 and 31 share section 1, but 32 is section
                    // 2. The set removes chunks found through several positions.
                    if (chunk != null && chunk.func_178568_j().func_177958_n() >> 4 == near.func_177958_n() >> 4
                            && chunk.func_178568_j().func_177956_o() >> 4 == near.func_177956_o() >> 4
                            && chunk.func_178568_j().func_177952_p() >> 4 == near.func_177952_p() >> 4) dirty.add(chunk);
                }
            for (RenderChunk chunk : dirty) {
                // The chunk call runs only for chunks where the dispatcher call returns true.
                if (dispatcher.func_178505_b(chunk)) chunk.func_178575_a(false);
            }
        } catch (ReflectiveOperationException | RuntimeException geometryUnavailable) {
            BwLog.LOG.warn("Could not finish placed block geometry for export", geometryUnavailable);
        }
    }

    private static void fields() {
        // item is assigned last, so if any lookup throws, item stays null and the next call
        // retries all four lookups.
        if (item != null) return;
        Field i = ReflectionHelper.findField(ItemRenderer.class, "itemToRender", "field_78453_b");
        Field eq = ReflectionHelper.findField(ItemRenderer.class, "equippedProgress", "field_78454_c");
        Field prev = ReflectionHelper.findField(ItemRenderer.class, "prevEquippedProgress", "field_78451_d");
        Field slot = ReflectionHelper.findField(ItemRenderer.class, "equippedItemSlot", "field_78450_g");
        equipped = eq; previousEquipped = prev; equippedSlot = slot; item = i;
    }

    static void captureHand(EchtReplay.Segment recording, Minecraft mc) {
        // Boolean.getBoolean is true only when that system property is set to "true", so hand
        // sampling is off unless it is enabled.
        if (handCaptureFailed || !Boolean.getBoolean("ascend.replay.localPlacementHook")) return;
        PacketBuffer out = new PacketBuffer(Unpooled.buffer(48));
        try {
            fields();
            ItemRenderer renderer = mc.func_175597_ag();
            out.writeFloat(mc.field_71439_g.field_70732_aI);
            out.writeFloat(mc.field_71439_g.field_70733_aJ);
            out.writeFloat(previousEquipped.getFloat(renderer));
            out.writeFloat(equipped.getFloat(renderer));
            out.writeInt(equippedSlot.getInt(renderer));
            // Write order here must match the read order in the Hand constructor.
            out.func_150788_a((ItemStack) item.get(renderer));
            // 4: Handzustand
            append(recording, (byte) 4, out);
        } catch (ReflectiveOperationException | RuntimeException mcpChanged) {
            // The replay keeps its world data but stops sampling an incompatible first-person item renderer.
            handCaptureFailed = true;
            BwLog.LOG.warn("Could not record rendered hand state", mcpChanged);
        } finally {
            out.release();
        }
    }

    private static void append(EchtReplay.Segment recording, byte kind, PacketBuffer out) {
        // Copies the readable bytes into a new array, so the recording keeps data that does not
        // depend on the buffer the caller releases.
        byte[] bytes = new byte[out.readableBytes()];
        out.readBytes(bytes);
        recording.add(kind, bytes);
    }

    /** Ein aufgezeichneter Handzustand der Ego-Sicht; apply setzt ihn in Spieler und ItemRenderer. */
    static final class Hand {
        final float previousSwing, swing, previousEquip, equip;
        final int slot;
        final ItemStack renderedItem;

        /**
         * Reads the kind-4 layout written by captureHand: four floats, an int, then the item
         * stack.
         */
        Hand(PacketBuffer in) throws IOException {
            previousSwing = in.readFloat();
            swing = in.readFloat();
            previousEquip = in.readFloat();
            equip = in.readFloat();
            slot = in.readInt();
            renderedItem = in.func_150791_c();
        }

        void apply(Minecraft mc) throws IllegalAccessException {
            // Resolves the fields here too, since playback may run without any earlier capture in
            // the same session.
            fields();
            mc.field_71439_g.field_70732_aI = previousSwing;
            mc.field_71439_g.field_70733_aJ = swing;
            ItemRenderer renderer = mc.func_175597_ag();
            previousEquipped.setFloat(renderer, previousEquip);
            equipped.setFloat(renderer, equip);
            equippedSlot.setInt(renderer, slot);
            item.set(renderer, renderedItem);
        }
    }
}
