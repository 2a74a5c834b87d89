/*
 * Lets the player mark two corner blocks on a training world, capture the solid blocks between
 * them into a JSON blueprint file, load such a file back and draw its cells as translucent boxes
 * around a movable, rotatable anchor. select stores the corners, capture scans the box layer by
 * layer and writes it through BlueprintData, and load checks every block id before it replaces the
 * current hologram. All selection and hologram state is static, so the button actions, the public
 * static accessors and both event handlers share one copy. refreshMaterials rebuilds the HUD list
 * of still-missing blocks after each change and every 20 client ticks, and a world change drops
 * the hologram and both corners.
 */
package de.dranetor.client.module.general;

import de.dranetor.client.core.Category;
import de.dranetor.client.core.ClientConfig;
import de.dranetor.client.core.HudImageCache;
import de.dranetor.client.core.Lang;
import de.dranetor.client.core.Module;
import de.dranetor.client.core.SafeEvents;
import de.dranetor.client.core.TextHud;
import de.dranetor.client.gui.BlueprintScreen;
import de.dranetor.client.gui.Theme;
import de.dranetor.client.gui.ToastHud;
import de.dranetor.client.setting.BoolSetting;
import de.dranetor.client.setting.ButtonSetting;
import de.dranetor.client.setting.InfoSetting;
import de.dranetor.client.setting.TextSetting;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

import net.minecraft.block.Block;
import net.minecraft.block.properties.IProperty;
import net.minecraft.block.state.IBlockState;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.GlStateManager;
import net.minecraft.client.renderer.RenderGlobal;
import net.minecraft.entity.Entity;
import net.minecraft.item.ItemStack;
import net.minecraft.util.AxisAlignedBB;
import net.minecraft.util.BlockPos;
import net.minecraft.util.EnumFacing;
import net.minecraft.util.MovingObjectPosition;
import net.minecraft.util.ResourceLocation;
import net.minecraftforge.client.event.RenderWorldLastEvent;
import net.minecraftforge.fml.common.eventhandler.SubscribeEvent;
import net.minecraftforge.fml.common.gameevent.TickEvent;

import org.lwjgl.opengl.GL11;

/** Saves own training builds locally as JSON blueprints and shows them as a hologram. */
public final class BuildBlueprints extends Module {
    /**
     * Hidden flag bound as the module's enabled state in init; rendering and the HUD both check
     * it.
     */
    static final BoolSetting ON = (BoolSetting) new BoolSetting("enabledState", "Aktiv", false).hidden();
    private final TextSetting name = new TextSetting("name", "Name der Vorlage", "Mein Aufbau").maxLength(40);
    private static final BoolSetting MISSING = new BoolSetting("missing", "Passende Blöcke ausblenden", true);
    /**
     * Corner positions set by select; capture needs both to be non-null.
     */
    private static BlockPos first;
    private static BlockPos second;
    private static BlockPos anchor;
    /**
     * World in which the corners or the anchor were set, compared by identity against the current
     * world to notice a world change.
     */
    private static Object world;
    private static BlueprintData blueprint;
    /**
     * Quarter turns applied to the hologram, kept in 0..3 by the mask in adjust.
     */
    private static int turns;
    /**
     * Layer filter: -1 draws every layer, any other value draws only cells whose y equals it.
     */
    private static int layer = -1;
    private static List<String> materials = Collections.emptyList();
    private static String status = "";
    /**
     * Client tick counter used to refresh the material list once every 20 ticks.
     */
    private int ticks;
    /**
     * Holds GL state saved before drawing and restored after it.
     */
    private final HudImageCache.State state = new HudImageCache.State();

    public BuildBlueprints() {
        super("buildblueprints", "Bauvorlagen", "Eigene Trainingsaufbauten speichern und als Hologramm nachbauen", Category.TRAINING);
    }

    @Override public void init() {
        bindEnabled(ON::get, ON::set);
        add(name); add(MISSING);
        add(new ButtonSetting("a", "Auswahl: ersten Eckblock setzen", () -> select(true)));
        add(new ButtonSetting("b", "Auswahl: zweiten Eckblock setzen", () -> select(false)));
        add(new ButtonSetting("save", "Auswahl als Vorlage speichern", () -> capture(name.get())));
        add(new ButtonSetting("library", "Vorlagen & Materialliste", () -> Minecraft.func_71410_x().func_147108_a(new BlueprintScreen(Minecraft.func_71410_x().field_71462_r))));
        add(new ButtonSetting("clear", "Hologramm schließen", BuildBlueprints::clear));
        add(new InfoSetting("status", "Auswahl", () -> Arrays.asList(status.isEmpty()
                ? Lang.tr("Eckblöcke anvisieren und hier markieren. Max. 32³ / 4096 Blöcke.", "Aim at corner blocks and mark them here. Max. 32³ / 4096 blocks.")
                : status,
                Lang.tr("Auf der eigenen Trainingsinsel. Vorlagen bleiben lokal.", "On your own training island. Blueprints stay local."))).boxed());
        // The HUD shows at most the first seven material lines, that is the blueprint name plus
        // six entries, and only while enabled, loaded and allowed.
        addHud(new TextHud("buildblueprints", "Bauvorlage", 0.72F, 0.3F, () ->
                materials.subList(0, Math.min(7, materials.size())), () -> Arrays.asList("Bauvorlage", "32× Wolle"),
                () -> ON.on() && blueprint != null && allowed(), () -> -723205, () -> true, () -> true));
        SafeEvents.register(this);
    }

    /** Only on the training island or in a shared training session. */
    public static boolean allowed() { return Minecraft.func_71410_x().field_71439_g != null && (TrainingWorld.active() || TrainingShare.active()); }

    /**
     * Uses the block under the crosshair when one is hit; otherwise the position one block below
     * the player's feet.
     */
    private static BlockPos target() {
        Minecraft mc = Minecraft.func_71410_x();
        return mc.field_71476_x != null && mc.field_71476_x.field_72313_a == MovingObjectPosition.MovingObjectType.BLOCK
                ? mc.field_71476_x.func_178782_a() : new BlockPos(mc.field_71439_g.field_70165_t, mc.field_71439_g.field_70163_u - 1, mc.field_71439_g.field_70161_v);
    }

    /**
     * Stores the message for the status info box and also shows it as a toast.
     */
    private static void notice(String value) { status = value; ToastHud.notice(value, -4997167); }

    private static void select(boolean start) {
        Minecraft mc = Minecraft.func_71410_x();
        if (!allowed()) { notice(Lang.tr("Zuerst die Trainingsinsel öffnen.", "Open the training island first.")); return; }
        // Entering a new world drops the hologram and both old corners before the new corner is
        // recorded.
        if (world != mc.field_71441_e) { clear(); first = second = null; world = mc.field_71441_e; }
        if (start) first = target(); else second = target();
        // Calls target again rather than reusing the stored corner, so the message reports the
        // current aim.
        notice((start ? "A: " : "B: ") + target().toString());
    }

    public static File directory() { return ClientConfig.dataFile("bauvorlagen"); }

    /**
     * Returns blueprint files newest first by modification time; a null result from listFiles
     * gives an empty list.
     */
    public static List<File> files() {
        File[] found = directory().listFiles((dir, file) -> file.endsWith(".json"));
        if (found == null) return Collections.emptyList();
        List<File> result = new ArrayList<>(Arrays.asList(found));
        result.sort((a, b) -> Long.compare(b.lastModified(), a.lastModified()));
        return result;
    }

    /**
     * Cells are stored relative to the minimum corner. Each size is the coordinate distance plus
     * one, so corners at x=10 and x=41 give w=32 and pass, while x=10 to x=42 gives 33 and is
     * rejected.
     */
    static void capture(String title) {
        Minecraft mc = Minecraft.func_71410_x();
        if (!allowed() || first == null || second == null || world != mc.field_71441_e) { notice(Lang.tr("Auf der Insel zuerst beide Eckblöcke markieren.", "Mark both corner blocks on the island first.")); return; }
        int x = Math.min(first.func_177958_n(), second.func_177958_n());
        int y = Math.min(first.func_177956_o(), second.func_177956_o());
        int z = Math.min(first.func_177952_p(), second.func_177952_p());
        int w = Math.abs(first.func_177958_n() - second.func_177958_n()) + 1;
        int h = Math.abs(first.func_177956_o() - second.func_177956_o()) + 1;
        int d = Math.abs(first.func_177952_p() - second.func_177952_p()) + 1;
        if (w > 32 || h > 32 || d > 32) { notice(Lang.tr("Auswahl höchstens 32 Blöcke je Richtung.", "Selection must be at most 32 blocks in each direction.")); return; }
        List<BlueprintData.Cell> cells = new ArrayList<>();
        // Loops y outermost, then z, then x, so cells are written layer by layer from the bottom.
        for (int yy = 0; yy < h; yy++) for (int zz = 0; zz < d; zz++) for (int xx = 0; xx < w; xx++) {
            BlockPos pos = new BlockPos(x + xx, y + yy, z + zz);
            // A single unloaded position aborts the whole capture and nothing is written.
            if (!mc.field_71441_e.func_175667_e(pos)) { notice(Lang.tr("Auswahl muss vollständig geladen sein.", "The whole selection must be loaded.")); return; }
            IBlockState state = mc.field_71441_e.func_180495_p(pos);
            Block block = state.func_177230_c();
            // Only blocks whose material reports solid become cells; other blocks are not stored
            // and are never checked when rebuilding.
            if (block.func_149688_o().func_76220_a()) {
                // The check runs before the add, so the 4096th solid block is still kept and the
                // 4097th aborts the capture.
                if (cells.size() >= 4096) { notice(Lang.tr("Höchstens 4096 feste Blöcke pro Vorlage.", "At most 4096 solid blocks per blueprint.")); return; }
                cells.add(new BlueprintData.Cell(xx, yy, zz, Block.field_149771_c.func_177774_c(block).toString(), block.func_176201_c(state)));
            }
        }
        if (cells.isEmpty()) { notice(Lang.tr("Auswahl enthält keine festen Blöcke.", "Selection contains no solid blocks.")); return; }
        // A random UUID file name means two blueprints with the same title never overwrite each
        // other.
        try { BlueprintData data = new BlueprintData(title, w, h, d, cells); File output = new File(directory(), UUID.randomUUID() + ".json"); data.save(output); notice(Lang.tr("Vorlage gespeichert: ", "Blueprint saved: ") + data.name); }
        catch (IOException error) { notice(Lang.tr("Vorlage konnte nicht gespeichert werden.", "Could not save blueprint.")); }
    }

    /**
     * Every block id is checked before any field changes, so a file with an unknown block throws
     * and leaves the previous hologram untouched.
     */
    public static void load(File file) throws IOException {
        BlueprintData data = BlueprintData.read(file);
        for (BlueprintData.Cell cell : data.blocks) if (!Block.field_149771_c.func_148741_d(new ResourceLocation(cell.block))) throw new IOException("Unknown block");
        blueprint = data; turns = 0; layer = -1;
        // The anchor is placed relative to the current target when allowed; otherwise it stays
        // null until adjust(1) sets it.
        if (allowed()) { anchor = target().func_177984_a(); world = Minecraft.func_71410_x().field_71441_e; } else { anchor = null; world = null; }
        refreshMaterials();
    }

    public static BlueprintData current() { return blueprint; }
    public static List<String> materials() { return materials; }
    public static int layer() { return layer; }
    public static String position() { return anchor == null ? Lang.tr("Auf der Insel platzieren", "Place on the island") : anchor.func_177958_n() + " / " + anchor.func_177956_o() + " / " + anchor.func_177952_p(); }

    /**
     * Id 1 re-anchors at the target, 2 adds a quarter turn wrapping 3 to 0, and 3 steps the layer
     * filter, with height 3 cycling -1, 0, 1, 2, -1. Ids 4 to 9 shift the anchor one block along
     * +x, -x, +y, -y, +z or -z and are ignored without an anchor; any id refreshes the list.
     */
    public static void adjust(int id) {
        if (blueprint == null) return;
        if (id == 1 && allowed()) { anchor = target().func_177984_a(); world = Minecraft.func_71410_x().field_71441_e; }
        else if (id == 2) turns = (turns + 1) & 3;
        else if (id == 3) layer = layer + 1 >= blueprint.height ? -1 : layer + 1;
        else if (anchor != null) { if (id == 4) anchor = anchor.func_177982_a(1, 0, 0); if (id == 5) anchor = anchor.func_177982_a(-1, 0, 0); if (id == 6) anchor = anchor.func_177982_a(0, 1, 0); if (id == 7) anchor = anchor.func_177982_a(0, -1, 0); if (id == 8) anchor = anchor.func_177982_a(0, 0, 1); if (id == 9) anchor = anchor.func_177982_a(0, 0, -1); }
        refreshMaterials();
    }

    /**
     * Leaves the corners, turns, layer and world untouched; the next load resets turns and layer.
     */
    public static void clear() { blueprint = null; anchor = null; materials = Collections.emptyList(); }

    /**
     * Needs a non-null anchor: adds the offset rotated by BlueprintData to the anchor.
     */
    private static BlockPos position(BlueprintData.Cell cell) { int[] pos = blueprint.rotated(cell, turns); return anchor.func_177982_a(pos[0], pos[1], pos[2]); }

    /**
     * Rebuilds the stored state from id and meta, then rotates any horizontal facing one step per
     * turn and swaps axis X and Z on odd turns. For example, axis X becomes Z at turns 1 and stays
     * X at turns 2, while Y is left alone.
     */
    private static IBlockState blockState(BlueprintData.Cell cell) {
        Block block = Block.field_149771_c.func_82594_a(new ResourceLocation(cell.block));
        IBlockState value = block.func_176203_a(cell.meta);
        for (Object key : value.func_177227_a()) {
            IProperty prop = (IProperty) key;
            Comparable old = value.func_177229_b(prop);
            if (old instanceof EnumFacing && ((EnumFacing) old).func_176740_k().func_176722_c()) {
                EnumFacing facing = (EnumFacing) old; for (int t = 0; t < turns; t++) facing = facing.func_176746_e(); value = value.func_177226_a(prop, facing);
            } else if ((turns & 1) != 0 && prop.func_177701_a().equals("axis") && old instanceof Enum) {
                Enum axis = (Enum) old; String direction = axis.name(); if (direction.equals("X") || direction.equals("Z")) value = value.func_177226_a(prop, Enum.valueOf(axis.getDeclaringClass(), direction.equals("X") ? "Z" : "X"));
            }
        }
        return value;
    }

    /**
     * Exact state equality, so a block of the right type with other metadata still counts as
     * missing; with no anchor or another world nothing matches.
     */
    private static boolean matches(BlueprintData.Cell cell) {
        Minecraft mc = Minecraft.func_71410_x();
        return anchor != null && world == mc.field_71441_e && mc.field_71441_e.func_180495_p(position(cell)).equals(blockState(cell));
    }

    /**
     * Counts unmatched cells per display name in a TreeMap, which sorts entries alphabetically.
     * The list is the blueprint name, then lines like "3× name", or a completion line when nothing
     * is missing; ids absent from the registry are skipped.
     */
    private static void refreshMaterials() {
        if (blueprint == null) { materials = Collections.emptyList(); return; }
        Map<String, Integer> counts = new TreeMap<>();
        for (BlueprintData.Cell cell : blueprint.blocks) if (!matches(cell)) {
            Block block = Block.field_149771_c.func_82594_a(new ResourceLocation(cell.block)); if (block == null) continue;
            // Blocks without an item form fall back to the block's own localized name.
            ItemStack item = new ItemStack(block, 1, cell.meta); String name = item.func_77973_b() == null ? block.func_149732_F() : item.func_82833_r(); counts.put(name, counts.getOrDefault(name, 0) + 1);
        }
        List<String> result = new ArrayList<>(); result.add(blueprint.name);
        for (Map.Entry<String, Integer> entry : counts.entrySet()) result.add(entry.getValue() + "× " + entry.getKey());
        if (counts.isEmpty()) result.add(Lang.tr("Aufbau vollständig", "Build complete"));
        materials = Collections.unmodifiableList(result);
    }

    /**
     * Works only in the END phase; a world change clears everything, and a loaded blueprint is
     * recounted every 20 ticks.
     */
    @SubscribeEvent public void tick(TickEvent.ClientTickEvent event) {
        if (event.phase != TickEvent.Phase.END) return;
        if (world != null && world != Minecraft.func_71410_x().field_71441_e) { clear(); first = second = null; world = null; }
        if (blueprint != null && ++ticks % 20 == 0) refreshMaterials();
    }

    /**
     * Drawing is skipped when disabled, nothing is loaded, there is no anchor, the world differs,
     * the island is not allowed, a game settings flag is set or PovCapture asks for clean visuals.
     */
    @SubscribeEvent public void render(RenderWorldLastEvent event) {
        Minecraft mc = Minecraft.func_71410_x();
        if (!ON.on() || blueprint == null || anchor == null || world != mc.field_71441_e || !allowed() || mc.field_71474_y.field_74319_N || PovCapture.cleanVisuals()) return;
        Entity camera = mc.func_175606_aa();
        // The camera position is interpolated with partialTicks and the matrix is translated by
        // its negative, so boxes can be given in world coordinates.
        double cx = camera.field_70142_S + (camera.field_70165_t - camera.field_70142_S) * event.partialTicks;
        double cy = camera.field_70137_T + (camera.field_70163_u - camera.field_70137_T) * event.partialTicks;
        double cz = camera.field_70136_U + (camera.field_70161_v - camera.field_70136_U) * event.partialTicks;
        // The finally block pops the matrix and restores GL state even if drawing throws.
        state.save(); GlStateManager.func_179094_E();
        try {
            GlStateManager.func_179137_b(-cx, -cy, -cz);
            GlStateManager.func_179090_x(); GlStateManager.func_179140_f(); GlStateManager.func_179147_l();
            GlStateManager.func_179120_a(770, 771, 1, 0); GlStateManager.func_179132_a(false); GL11.glLineWidth(1f);
            int rendered = 0;
            for (BlueprintData.Cell cell : blueprint.blocks) {
                if ((layer >= 0 && cell.y != layer) || (MISSING.on() && matches(cell))) continue;
                BlockPos pos = position(cell);
                // Cells more than 64 blocks away (squared distance 4096) are skipped before
                // counting; past 1600 drawn boxes every later cell is skipped.
                if (pos.func_177954_c(camera.field_70165_t, camera.field_70163_u, camera.field_70161_v) > 64 * 64 || ++rendered > 1600) continue;
                // Empty positions get the theme accent, positions holding a wrong block get the
                // fixed colour.
                int color = mc.field_71441_e.func_175623_d(pos) ? Theme.accent() : 0xffef6565;
                // The box is inset by 0.03 on every side so its outline sits just inside the
                // block, drawn with alpha 150.
                RenderGlobal.func_181563_a(new AxisAlignedBB(pos.func_177958_n() + .03, pos.func_177956_o() + .03, pos.func_177952_p() + .03, pos.func_177958_n() + .97, pos.func_177956_o() + .97, pos.func_177952_p() + .97), color >> 16 & 255, color >> 8 & 255, color & 255, 150);
            }
        } finally { GlStateManager.func_179121_F(); state.restore(); }
    }
}
