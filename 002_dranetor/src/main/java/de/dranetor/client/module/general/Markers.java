/*
 * Keeps a list of waypoints per context key, loads it lazily whenever that key changes, and draws
 * the points in the world as colored vertical lines with distance labels. Every entry point and
 * event handler calls load(), which rebuilds the key from the account UUID, the server or world
 * name and field_71093_bK, and reads the matching file only when the key differs from the last
 * one. Waypoints arrive by three paths: a key press aimed at a block, an automatic death point,
 * and coordinates found in chat that the player accepts by clicking. All writes go through save(),
 * which refuses to write after a failed load.
 */
package de.dranetor.client.module.general;

import de.dranetor.client.core.Category;
import de.dranetor.client.core.ClientConfig;
import de.dranetor.client.core.Lang;
import de.dranetor.client.core.MenuOpener;
import de.dranetor.client.core.Module;
import de.dranetor.client.core.SafeEvents;
import de.dranetor.client.gui.SignalText;
import de.dranetor.client.gui.ToastHud;
import de.dranetor.client.gui.WaypointEditScreen;
import de.dranetor.client.gui.WaypointScreen;
import de.dranetor.client.setting.BoolSetting;
import de.dranetor.client.setting.ButtonSetting;
import de.dranetor.client.setting.InfoSetting;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.entity.RenderManager;
import net.minecraft.client.settings.KeyBinding;
import net.minecraft.event.ClickEvent;
import net.minecraft.util.BlockPos;
import net.minecraft.util.ChatComponentText;
import net.minecraft.util.MovingObjectPosition;
import net.minecraftforge.client.event.ClientChatReceivedEvent;
import net.minecraftforge.client.event.RenderWorldLastEvent;
import net.minecraftforge.fml.common.eventhandler.EventPriority;
import net.minecraftforge.fml.common.eventhandler.SubscribeEvent;
import net.minecraftforge.fml.common.gameevent.TickEvent;

import org.lwjgl.opengl.GL11;

/** Nach Konto, Server/Welt und Dimension getrennte Wegpunkte. */
public final class Markers extends Module {
    public static final KeyBinding KEY = new KeyBinding(
            "Markierung setzen", 36, "Ascend");
    static final BoolSetting ON = (BoolSetting) new BoolSetting("enabledState", "Aktiv", true).hidden();
    static final BoolSetting DEATH = new BoolSetting("death", "Todespunkt merken", false);
    static final BoolSetting CHAT = new BoolSetting(
            "chat", "Koordinaten im Chat anbieten", true);

    /**
     * Six colors indexed by a point's color field; new points from the key press cycle through
     * them with points.size() % 6.
     */
    static final int[] COLORS = {
            0xFFEF4444, 0xFF3B82F6, 0xFF22C55E, 0xFFEAB308, 0xFFA855F7, 0xFFF97316};
    /**
     * Hashed context key of the points currently held; while it is empty, nothing is loaded, saved
     * or drawn.
     */
    private static String scope = "";
    /**
     * Cache for context(): the raw token and its hash, so the hash is only recomputed when the
     * token changes.
     */
    private static String contextToken = "";
    private static String contextHash = "";
    /**
     * Set when the file for the current scope could not be read; save() then refuses writes, so an
     * unreadable file is not replaced by a list built from no points.
     */
    private static boolean loadFailed;
    private static List<WaypointStore.Point> points = new ArrayList<>();
    /**
     * Whether the player counted as dead on the previous tick; a death point is saved only when
     * this flips from false to true.
     */
    private static boolean dead;
    /**
     * Chat offers waiting for a click, keyed by point id in arrival order; at most eight are kept.
     */
    private static final Map<String, WaypointStore.Point> pending = new LinkedHashMap<>();

    public Markers() {
        super("markers", "Wegpunkte & Markierungen",
                "Benannte Ziele, Todespunkte und Koordinaten aus dem Chat speichern",
                Category.WELT);
    }

    @Override
    public String icon() { return "world"; }

    @Override
    public void init() {
        bindEnabled(ON::get, ON::set);
        add(DEATH);
        add(CHAT);
        add(new ButtonSetting("manager", "Wegpunkte verwalten", Markers::open));
        add(new InfoSetting("help", "Lokale Ziele",
                () -> Collections.singletonList(Lang.tr(
                        "J: angeschauten Block speichern. Getrennt nach Konto, Welt/Server und Dimension.",
                        "J: save the block you are looking at. Separate per account, world/server and dimension."))).boxed());
        SafeEvents.register(this);
    }

    /**
     * Returns empty when field_71441_e or field_71439_g is null; otherwise place is "server:" plus
     * field_78845_b, else "world:" plus the func_71270_I name, else empty, lowercased with
     * Locale.ROOT so differences in case map to one key.
     */
    private static String context() {
        Minecraft mc = Minecraft.func_71410_x();
        if (mc.field_71441_e == null || mc.field_71439_g == null) return "";
        String place = mc.func_147104_D() != null
                ? "server:" + mc.func_147104_D().field_78845_b
                : mc.func_71401_C() != null
                ? "world:" + mc.func_71401_C().func_71270_I() : "";
        String uuid = FriendsOnline.myUuid(mc);
        String next = uuid + "/" + place.toLowerCase(Locale.ROOT) + "/"
                + mc.field_71439_g.field_71093_bK;
        // Ticks and renders call this often, so the hash is only rebuilt when the token changes.
        if (!next.equals(contextToken)) {
            contextToken = next;
            contextHash = EnderChestMemory.scope(uuid,
                    place.toLowerCase(Locale.ROOT) + "/" + mc.field_71439_g.field_71093_bK);
        }
        return contextHash;
    }

    /**
     * Cheap when the context is unchanged; on a change it drops pending chat offers, the death
     * flag and the old points before reading the new file, so none of them carry over to another
     * world or dimension.
     */
    static void load() {
        String next = context();
        if (next.equals(scope)) return;
        scope = next;
        loadFailed = false;
        pending.clear();
        dead = false;
        points = new ArrayList<>();
        // Without a context the list stays empty and loadFailed false; save() then returns false
        // because the scope is empty.
        if (scope.isEmpty()) return;
        try {
            points = WaypointStore.load(file());
        } catch (IOException ignored) {
            loadFailed = true; // niemals leise leeren/überschreiben
            ToastHud.notice(Lang.tr("Wegpunkte konnten nicht geladen werden.", "Could not load waypoints."),
                    0xFFB3BFD1);
        }
    }

    /**
     * One JSON file per scope under waypoints/, so the hashed key is also the file name.
     */
    private static File file() {
        return ClientConfig.dataFile("waypoints/" + scope + ".json");
    }

    /** Schlüssel des aktuellen Wegpunktbereichs. */
    public static String scopeKey() {
        load();
        return scope;
    }

    /**
     * Returns a read-only view; save() and load() replace the list object instead of changing it,
     * so a view held earlier keeps showing the old list.
     */
    public static List<WaypointStore.Point> points() {
        load();
        return Collections.unmodifiableList(points);
    }

    /**
     * Builds a new list in which any point with the same id is removed and, unless delete is true,
     * the given point is added. The in-memory list is swapped only after the file write succeeds,
     * so memory and disk stay in step. Returns false on an empty scope, after a failed load, or on
     * a write error.
     */
    public static boolean save(WaypointStore.Point point, boolean delete) {
        load();
        if (scope.isEmpty()) return false;
        if (loadFailed) {
            ToastHud.notice(Lang.tr(
                    "Wegpunktdatei pr\u00fcfen; vorhandene Daten bleiben erhalten.",
                    "Check waypoint file; existing data is preserved."), 0xFFB3BFD1);
            return false;
        }
        WaypointStore.validate(point);
        List<WaypointStore.Point> next = new ArrayList<>(points);
        next.removeIf(p -> p.id.equals(point.id));
        if (!delete) next.add(point);
        try {
            WaypointStore.save(file(), next);
            points = next;
            return true;
        } catch (IOException e) {
            ToastHud.notice(Lang.tr("Wegpunkt konnte nicht gespeichert werden.", "Could not save waypoint."),
                    0xFFB3BFD1);
            return false;
        }
    }

    public static void open() {
        MenuOpener.openNextTick(new WaypointScreen(Minecraft.func_71410_x().field_71462_r));
    }

    /**
     * Removing the entry means each chat offer opens the edit screen once; unknown or already
     * evicted ids do nothing.
     */
    public static void accept(String id) {
        load();
        WaypointStore.Point point = pending.remove(id);
        if (point != null)
            MenuOpener.openNextTick(new WaypointEditScreen(
                    Minecraft.func_71410_x().field_71462_r, point));
    }

    @SubscribeEvent
    public void tick(TickEvent.ClientTickEvent event) {
        // Works only in the END phase, so each client tick is handled once.
        if (event.phase != TickEvent.Phase.END) return;
        load();
        Minecraft mc = Minecraft.func_71410_x();
        if (scope.isEmpty() || !ON.on()) return;
        // A func_110143_aJ value at or below zero counts as dead, and a point is saved only on the
        // change from alive to dead, not on every tick spent dead.
        boolean nextDead = mc.field_71439_g.func_110143_aJ() <= 0;
        if (nextDead && !dead && DEATH.on()) {
            WaypointStore.Point p = new WaypointStore.Point(Lang.tr("Letzter Tod", "Last death"),
                    mc.field_71439_g.field_70165_t, mc.field_71439_g.field_70163_u, mc.field_71439_g.field_70161_v, 0);
            // Reusing the id of a stored point with the same name makes save() overwrite the
            // previous death point instead of adding another.
            for (WaypointStore.Point old : points)
                if (old.name.equals(p.name)) {
                    p.id = old.id;
                    break;
                }
            save(p, false);
        }
        // Updated even when DEATH is off, so turning it on while already dead does not save at
        // once.
        dead = nextDead;
        // The key press only counts while no screen is open.
        if (mc.field_71462_r != null || !KEY.func_151468_f()) return;
        // Only a block hit continues; the draft is placed at the block center one above it, e.g.
        // block (10, 64, -3) gives (10.5, 65, -2.5), and with seven stored points the color index
        // is 7 % 6 = 1.
        MovingObjectPosition hit = mc.field_71439_g.func_174822_a(160, 1);
        if (hit == null || hit.field_72313_a != MovingObjectPosition.MovingObjectType.BLOCK) return;
        BlockPos pos = hit.func_178782_a();
        MenuOpener.openNextTick(new WaypointEditScreen(null,
                new WaypointStore.Point(Lang.tr("Mein Ziel", "My waypoint"),
                pos.func_177958_n() + 0.5, pos.func_177956_o() + 1, pos.func_177952_p() + 0.5, points.size() % 6)));
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public void chat(ClientChatReceivedEvent event) {
        // Messages of type 2 and null messages are skipped before load() is called.
        if (!ON.on() || !CHAT.on() || event.type == 2 || event.message == null) return;
        load();
        if (scope.isEmpty()) return;
        WaypointStore.Point point = WaypointStore.fromChat(event.message.func_150260_c());
        if (point == null) return;
        // When eight offers are pending, the oldest one is dropped first, because the map keeps
        // insertion order.
        if (pending.size() >= 8) pending.remove(pending.keySet().iterator().next());
        pending.put(point.id, point);
        ChatComponentText action = SignalText.component(" [" + Lang.tr("Ziel merken", "Save waypoint") + "]");
        action.func_150256_b().func_150241_a(new ClickEvent(
                ClickEvent.Action.RUN_COMMAND, "/client waypointchat " + point.id));
        // The clickable suffix is appended to the received message itself and carries the pending
        // point's id in its command.
        event.message.func_150257_a(action);
    }

    @SubscribeEvent
    public void render(RenderWorldLastEvent event) {
        // Nothing is drawn when the scope is empty or PovCapture.cleanVisuals() is true.
        if (!ON.on() || PovCapture.cleanVisuals()) return;
        if (scope.isEmpty()) return;
        Minecraft mc = Minecraft.func_71410_x();
        RenderManager rm = mc.func_175598_ae();
        for (WaypointStore.Point point : points) {
            if (!point.visible) continue;
            // Subtracting the render manager offsets gives camera-relative coordinates, which the
            // line vertices and the label position use.
            double x = point.x - rm.field_78730_l;
            double y = point.y - rm.field_78731_m;
            double z = point.z - rm.field_78728_n;
            int color = COLORS[point.color];
            // All GL attributes are pushed and popped around each line, so the texture, lighting,
            // blend and depth-mask changes do not affect later rendering.
            GL11.glPushAttrib(GL11.GL_ALL_ATTRIB_BITS);
            GL11.glDisable(GL11.GL_TEXTURE_2D); GL11.glDisable(GL11.GL_LIGHTING);
            GL11.glEnable(GL11.GL_BLEND); GL11.glBlendFunc(GL11.GL_SRC_ALPHA, GL11.GL_ONE_MINUS_SRC_ALPHA);
            GL11.glDepthMask(false);
            // Takes the red, green and blue bytes from the ARGB int and uses a fixed 0.75 alpha
            // instead of the stored one.
            GL11.glColor4f((color >> 16 & 255) / 255F, (color >> 8 & 255) / 255F,
                    (color & 255) / 255F, .75F); GL11.glLineWidth(2);
            GL11.glBegin(GL11.GL_LINES); GL11.glVertex3d(x, y, z);
            GL11.glVertex3d(x, y + 12, z); GL11.glEnd(); GL11.glPopAttrib();
            // Distance from the camera in blocks. The label scale is max(1, distance / 8) * 1.6,
            // so 40 blocks gives 8 and anything under 8 blocks gives 1.6, which keeps far labels
            // readable.
            double distance = Math.sqrt(x * x + y * y + z * z);
            OriginalExtras.label(mc, point.name + " · " + Math.round(distance) + "m",
                    x, y + 1.5, z, Math.max(1, (float) (distance / 8)) * 1.6F, true);
        }
    }
}
