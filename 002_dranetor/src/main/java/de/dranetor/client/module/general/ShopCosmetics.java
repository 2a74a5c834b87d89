/*
 * Keeps track of which shop cosmetics the server says the player owns and which of them the player
 * has equipped locally, and draws the equipped ones on the player. On each client tick an identity
 * string is built from the server, the UUID and the token. When that identity changes, the
 * inventory is reset. A request is then posted on a single background thread at most every 30
 * seconds, or sooner after refresh(), and its result is applied on the client thread only if the
 * identity has not changed meanwhile. The equipped IDs live in one pipe-separated setting that is
 * parsed lazily, and active() filters them by ownership and caches the filtered list. Rendering
 * walks active() and hands each item to the drawer for its kind of look.
 */
package de.dranetor.client.module.general;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import de.dranetor.client.ascy.AscyIngame;
import de.dranetor.client.core.ClientConfig;
import de.dranetor.client.core.Lang;
import de.dranetor.client.core.SafeEvents;
import de.dranetor.client.gui.Render;
import de.dranetor.client.setting.BoolSetting;
import de.dranetor.client.setting.TextSetting;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Gui;
import net.minecraft.client.renderer.GlStateManager;
import net.minecraftforge.client.event.RenderPlayerEvent;
import net.minecraftforge.fml.common.eventhandler.SubscribeEvent;
import net.minecraftforge.fml.common.gameevent.TickEvent;

import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL14;

/** Owned Ascy cosmetics: server entitlements + local equipment. */
public final class ShopCosmetics {

    /**
     * Equipped IDs joined by "|", capped at 240 characters; selected() parses it and
     * choose()/clearSlot() rewrite it.
     */
    static final TextSetting SELECTION =
            (TextSetting) new TextSetting("shopSelection", "Shop-Auswahl", "").maxLength(240).hidden();

    private static ShopInventory inventory = ShopInventory.empty();
    /**
     * Last "server:uuid:token" key seen by tick(); a different key discards the inventory and
     * stale responses.
     */
    private static String identity = "";
    private static String status = "";
    /**
     * Starts null, so the first selected() call always parses because raw.equals(null) is false.
     */
    private static String parsedSelection;
    private static List<String> selection = Collections.emptyList();
    /**
     * The active* fields are the inputs of the last active() computation, compared by reference or
     * value to decide whether localActive is still valid.
     */
    private static List<String> activeSelection;
    private static List<String> localActive = Collections.emptyList();
    private static ShopInventory activeInventory;
    private static boolean activeClub;
    private static boolean activeCurrent;
    private static boolean activeRank;
    /**
     * System.nanoTime() deadline for the next request; 0 means the next eligible tick sends one.
     */
    private static long next;
    /**
     * True while a request is in flight; only cleared on the client thread, so requests never
     * overlap.
     */
    private static boolean busy;
    private static boolean started;
    /**
     * One daemon thread runs the requests in order off the client thread and does not keep the JVM
     * alive on exit.
     */
    private static final ExecutorService IO = Executors.newSingleThreadExecutor(r -> {
        Thread thread = new Thread(r, "ascend-shop-collection");
        thread.setDaemon(true);
        return thread;
    });

    private ShopCosmetics() {}

    static void init() {
        if (!started) { started = true; SafeEvents.register(new ShopCosmetics()); }
    }

    private static String tr(String german, String english) {
        return Lang.tr(german, english);
    }

    /**
     * Only clears the deadline; a request still waits for a server, a player and no request in
     * flight.
     */
    public static void refresh() {
        next = 0L;
    }

    public static boolean confirmed() {
        return inventory.current(System.nanoTime());
    }

    public static boolean owns(String id) {
        return inventory.owns(id, System.nanoTime());
    }
    public static boolean permanent(String id) {
        return owns(id) && inventory.permanent.contains(id);
    }
    public static CosmeticRanks.Rank rank() {
        return inventory.rank(System.nanoTime());
    }
    public static int paidRankMonths() {
        return inventory.paidMonths;
    }

    static long rankRemainingMillis() {
        // Converts the nanosecond deadline to milliseconds and clamps at zero; for example, a
        // deadline 5e9 ns ahead gives 5000.
        return rank() == null ? 0L : Math.max(0L, (inventory.rankDeadline - System.nanoTime()) / 1_000_000L);
    }

    public static String status() {
        // Verified text wins while the inventory is current; otherwise the loading text is shown
        // until tick() stores an error in status.
        return inventory.current(System.nanoTime())
                ? inventory.club(System.nanoTime())
                ? tr("Sammlung bestätigt · Club aktiv", "Collection verified · Club active")
                : tr("Sammlung bestätigt", "Collection verified")
                : status.isEmpty() ? tr("Sammlung wird geladen …", "Loading collection …") : status;
    }

    private static List<String> selected() {
        String raw = SELECTION.get();
        // Re-parses only when the raw string changed, so the returned list keeps its identity and
        // active() can compare it by reference.
        if (!raw.equals(parsedSelection)) {
            parsedSelection = raw;
            selection = raw.isEmpty() ? Collections.emptyList()
                    : ShopItems.equipment(Arrays.asList(raw.split("\\|")));
        }
        return selection;
    }

    public static boolean equipped(String id) {
        // A cape counts as unequipped while the cape model part is hidden, even if it is selected.
        ShopItems item = ShopItems.get(id);
        if (item != null && item.slot.equals("capes") && !Capes.modelPartVisible())
            return false;
        // Legacy IDs use CosmeticPurchases' own equipped state; other IDs need ownership plus
        // either the local selection or an alias equip.
        return CosmeticPurchases.legacy(id) ? CosmeticPurchases.equipped(id)
                : owns(id) && (selected().contains(id) || CosmeticPurchases.aliasEquipped(id));
    }

    public static List<String> active() {
        // Precedence: wardrobe preview, then a peer's shared look, then the player's own filtered
        // selection.
        List<String> preview = WardrobePreview.equipment();
        if (preview != null) return preview;
        SharedLook peer = CosmeticView.current();
        if (peer != null) return peer.shop;
        List<String> chosen = selected();
        long now = System.nanoTime();
        boolean current = inventory.current(now);
        boolean club = inventory.club(now);
        boolean rank = inventory.rank(now) != null;
        // Recomputes only when the inventory object, the parsed list or one of the three
        // time-based flags changed since the last call.
        if (activeInventory != inventory || activeSelection != chosen
                || activeCurrent != current || activeClub != club || activeRank != rank) {
            activeInventory = inventory; activeSelection = chosen; activeCurrent = current;
            activeClub = club; activeRank = rank;
            List<String> out = new ArrayList<>();
            for (String id : chosen) {
                // Drops IDs that are no longer owned at this moment and retired Ascy items.
                if (inventory.owns(id, now) && !ShopItems.get(id).retiredAscy()) out.add(id);
            }
            // Wrapped so callers cannot alter the cached list shared across calls.
            localActive = Collections.unmodifiableList(out);
        }
        return localActive;
    }

    public static boolean hasCompanion() {
        return ShopItems.hasAttachment(active(), "pets");
    }

    static JsonArray shared() {
        JsonArray out = new JsonArray();
        for (String id : active()) out.add(new JsonPrimitive(id));
        return out;
    }

    static boolean suppresses(BoolSetting setting) {
        // Maps a module's ON setting to its slot name; any other setting gives "", which never
        // suppresses. For example, Wings.ON is suppressed while any active item sits in "wings".
        String slot = setting == Wings.ON ? "wings"
                : setting == Hats.ON ? "hats"
                : setting == Halo.ON ? "halo"
                : setting == Pets.ON ? "pets"
                : setting == Aura.ON ? "aura"
                : setting == Orbit.ON ? "orbit"
                : setting == Tail.ON ? "tail"
                : setting == BackItem.ON ? "backsword" : "";
        if (slot.isEmpty()) return false;
        for (String id : active()) {
            if (ShopItems.get(id).slot.equals(slot)) return true;
        }
        return false;
    }

    /**
     * Acts as a toggle. It returns false for unknown or unowned IDs, and for an emote when there
     * is no player. An emote closes the current screen and plays instead of being equipped.
     */
    public static boolean choose(String id) {
        ShopItems item = ShopItems.get(id);
        if (item == null || !owns(id)) return false;
        if (item.emote >= 0) {
            Minecraft mc = Minecraft.func_71410_x();
            if (mc.field_71439_g == null) return false;
            mc.func_147108_a(null);
            Emotes.ON.set(true);
            Emotes.start(item.emote);
            return true;
        }
        if (CosmeticPurchases.legacy(id)) {
            boolean changed = CosmeticPurchases.choose(id);
            if (changed) {
                ClientConfig.save();
                SharedCosmetics.changed();
            }
            return changed;
        }
        // An equipped item is removed and an unequipped one is added.
        boolean remove = equipped(id);
        if (!remove && item.slot.equals("pets")) AscyIngame.equip(false);
        // Removing a cape is handled by Capes alone and skips the selection update; equipping one
        // forces the cape model part on.
        if (item.slot.equals("capes")) {
            if (remove) {
                Capes.unequip();
                return true;
            }
            Capes.clearRewardChoice();
            Capes.modelPart(true);
        }
        // Removal relies on this slot clear alone; only an add appends the ID afterwards.
        CosmeticPurchases.clearSlot(item.slot);
        if (!remove) {
            // selected() is read after the slot clear so the appended list reflects any change it
            // made.
            List<String> ids = new ArrayList<>(selected());
            ids.add(id);
            SELECTION.set(String.join("|", ids));
        }
        ClientConfig.save();
        SharedCosmetics.changed();
        return true;
    }

    static void clear() {
        SELECTION.set("");
        SharedCosmetics.changed();
    }

    static void clearSlot(String slot) {
        List<String> ids = new ArrayList<>(selected());
        // Writes and notifies only when at least one ID in the slot was actually removed.
        if (ids.removeIf(id -> ShopItems.get(id).slot.equals(slot))) {
            SELECTION.set(String.join("|", ids));
            SharedCosmetics.changed();
        }
    }

    @SubscribeEvent public void tick(TickEvent.ClientTickEvent event) {
        // Runs once per tick, at the END phase.
        if (event.phase != TickEvent.Phase.END) return;
        Minecraft mc = Minecraft.func_71410_x();
        String server = SharedCosmetics.server(FriendsOnline.SERVER.get());
        String uuid = FriendsOnline.myUuid(mc);
        // A missing server contributes "" so the key still changes when the UUID or token does.
        String current = (server == null ? "" : server) + ":" + uuid + ":" + FriendsOnline.TOKEN.get();
        if (!current.equals(identity)) {
            identity = current; inventory = ShopInventory.empty(); next = 0L;
            status = ""; SharedCosmetics.changed();
        }
        if (server == null || mc.field_71439_g == null || busy || System.nanoTime() < next) return;
        // A token shorter than 16 characters is replaced by 40 hex characters (32 plus 8) and
        // saved. The new token changes the identity, so the next tick resets the state and sends
        // the request.
        if (FriendsOnline.TOKEN.get().length() < 16) {
            FriendsOnline.TOKEN.set(UUID.randomUUID().toString().replace("-", "")
                    + UUID.randomUUID().toString().substring(0, 8));
            ClientConfig.save();
            return;
        }
        // Captured so a response that arrives after an account, server or token switch is ignored.
        String requested = identity;
        long sent = System.nanoTime();
        busy = true;
        // The deadline is set before sending, so both successes and failures wait 30 seconds
        // unless refresh() is called.
        next = sent + 30_000_000_000L;
        JsonObject body = new JsonObject();
        body.addProperty("uuid", uuid);
        body.addProperty("token", FriendsOnline.TOKEN.get());
        body.addProperty("expandedCollection", true);
        body.addProperty("wardrobePurchases", true);
        body.addProperty("rankCosmetics", true);
        // Network and parsing run on the IO thread; every write to shared state is scheduled back
        // onto the client thread.
        IO.execute(() -> {
            try {
                JsonObject response = FriendsOnline.post(server, "/api/shop/client", body);
                ShopInventory result = ShopInventory.parse(response, uuid, sent);
                mc.func_152344_a(() -> {
                    busy = false;
                    // busy is cleared even for a stale response, so the new identity can request
                    // at once.
                    if (!identity.equals(requested)) return;
                    inventory = result;
                    RankAppearance.confirmedActivation(uuid, SharedLook.object(response, "cosmeticRank"));
                    status = ""; SharedCosmetics.changed();
                });
            } catch (Exception e) {
                mc.func_152344_a(() -> {
                    busy = false;
                    if (identity.equals(requested)) status = tr(
                            "Sammlung nicht erreichbar · Erneut laden",
                            "Collection unavailable · Refresh to retry");
                });
            }
        });
    }

    @SubscribeEvent public void render(RenderPlayerEvent.Post event) {
        renderEquipped(event);
    }

    static void renderEquipped(RenderPlayerEvent.Post event) {
        if (PovCapture.cleanVisuals()) return;
        if (!CosmeticModules.self(event)) return;
        // Each item is drawn inside its own matrix push, popped in finally, so a throwing drawer
        // cannot leave the stack unbalanced.
        for (String id : active()) {
            ShopItems item = ShopItems.get(id);
            if (item == null) continue;
            // Auras on other players are skipped when shared effects are off, unless the entity is
            // the preview avatar.
            if (item.slot.equals("aura")
                    && event.entityPlayer != Minecraft.func_71410_x().field_71439_g
                    && !EquippedCosmeticPreview.isAvatar(event.entityPlayer)
                    && !SharedCosmetics.EFFECTS.on()) continue;
            GlStateManager.func_179094_E();
            try {
                CosmeticPlacement.apply(event, CosmeticPlacement.shopKey(id), item.slot);
                CosmeticRanks.Item rank = CosmeticRanks.item(id);
                // Order: rank looks first, then native looks. Items with no model draw only the
                // "aurora-frame" label. A custom model is skipped only when custom cosmetics are
                // flagged on in the view and the view already lists that model.
                if (rank != null) RankLooks.draw(event, rank);
                else if (item.nativeLook != ShopItems.NativeLook.NONE)
                    ShopPremiumLooks.draw(event, item.nativeLook);
                else if (item.model.isEmpty()) { if (id.equals("aurora-frame")) frame(event); }
                else if (!CosmeticView.flag(CustomCosmetics.ON, CustomCosmetics.ON.on())
                        || !CosmeticView.models().contains(item.model))
                    CustomCosmetics.drawShop(event, item.model);
            } finally {
                GlStateManager.func_179121_F();
            }
        }
    }

    private static void frame(RenderPlayerEvent.Post event) {
        Minecraft mc = Minecraft.func_71410_x();
        // Skipped without a player, with a screen open, with the HUD hidden, while the target
        // sneaks, or beyond 64 blocks (squared distance 4096).
        if (mc.field_71439_g == null || mc.field_71462_r != null || mc.field_71474_y.field_74319_N
                || event.entityPlayer.func_70093_af()
                || event.entityPlayer.func_70068_e(mc.field_71439_g) > 4096d) return;
        String text = event.entityPlayer.func_70005_c_() + " · Supporter";
        int half = Render.widthGame(text) / 2;
        // The GL state is read first so the finally block can restore each flag and blend factor
        // exactly.
        boolean light = GL11.glIsEnabled(GL11.GL_LIGHTING);
        boolean blend = GL11.glIsEnabled(GL11.GL_BLEND);
        boolean depthWrite = GL11.glGetBoolean(GL11.GL_DEPTH_WRITEMASK);
        int src = GL11.glGetInteger(GL14.GL_BLEND_SRC_RGB);
        int dst = GL11.glGetInteger(GL14.GL_BLEND_DST_RGB);
        int srcA = GL11.glGetInteger(GL14.GL_BLEND_SRC_ALPHA);
        int dstA = GL11.glGetInteger(GL14.GL_BLEND_DST_ALPHA);
        boolean texture = GL11.glIsEnabled(GL11.GL_TEXTURE_2D);
        GlStateManager.func_179094_E();
        try {
            GlStateManager.func_179137_b(event.x, event.y + LevelHead.labelY(event.entityPlayer, 2), event.z);
            // Billboards the label toward the camera; the pitch is negated in the front-facing
            // third-person view.
            GlStateManager.func_179114_b(-mc.func_175598_ae().field_78735_i, 0, 1, 0);
            GlStateManager.func_179114_b(mc.func_175598_ae().field_78732_j * (mc.field_71474_y.field_74320_O == 2 ? -1 : 1), 1, 0, 0);
            // The negative X and Y scale flip world axes into screen orientation so the text reads
            // upright.
            GlStateManager.func_179152_a(-0.026666667f, -0.026666667f, 0.026666667f);
            GlStateManager.func_179140_f(); GlStateManager.func_179147_l();
            // Standard alpha blending for color with alpha ONE/ZERO; depth writes are off so the
            // translucent panel does not hide what lies behind it.
            GlStateManager.func_179120_a(770, 771, 1, 0); GlStateManager.func_179132_a(false);
            // The panel reaches 5 px past the text on each side with 1 px borders; text 60 px wide
            // gives half 30 and a box from -35 to 35.
            Gui.func_73734_a(-half - 5, -4, half + 5, 12, 0xCF101925);
            Gui.func_73734_a(-half - 5, -4, half + 5, -3, 0xFF7FD8FF);
            Gui.func_73734_a(-half - 5, 11, half + 5, 12, 0xFFBFA0F2);
            Gui.func_73734_a(-half - 5, -3, -half - 4, 11, 0xFF7FD8FF);
            Gui.func_73734_a(half + 4, -3, half + 5, 11, 0xFFBFA0F2);
            Render.textWorld(text, -half, 0, 0xFFEAF7FF, false);
        } finally {
            // Restores the saved blend factors, texture, depth mask, lighting and blend, and
            // resets the color.
            GlStateManager.func_179120_a(src, dst, srcA, dstA);
            if (texture) GlStateManager.func_179098_w(); else GlStateManager.func_179090_x();
            GlStateManager.func_179132_a(depthWrite);
            if (light) GlStateManager.func_179145_e(); else GlStateManager.func_179140_f();
            if (blend) GlStateManager.func_179147_l(); else GlStateManager.func_179084_k();
            GlStateManager.func_179131_c(1, 1, 1, 1);
            GlStateManager.func_179121_F();
        }
    }
}
