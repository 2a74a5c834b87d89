package de.dranetor.client.module.general;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import de.dranetor.client.core.BwLog;
import de.dranetor.client.core.ClientConfig;
import de.dranetor.client.core.JsonFiles;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.block.Block;
import net.minecraft.block.BlockBed;
import net.minecraft.block.state.IBlockState;
import net.minecraft.entity.Entity;
import net.minecraft.entity.item.EntityArmorStand;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.init.Blocks;
import net.minecraft.util.AxisAlignedBB;
import net.minecraft.util.BlockPos;
import net.minecraft.util.EnumFacing;
import net.minecraft.world.WorldServer;

/**
 * Insel-Editor: baut eine gespeicherte Insel zum Bearbeiten auf und speichert
 * sie als JSON-Datei ({@code inseln/inselN.json}).
 * <p>
 * Koordinaten sind {@code at(f, y, s)}: f = Richtung Mitte (+), s = quer,
 * y = 0 ist der Insel-Boden.
 * <p>
 * Die automatisch gesetzten Grundinhalte (Schmiede, Shop-Ständer, Truhen,
 * Bett) landen nicht in der Datei; ausgenommene Felder, Betten und Truhen
 * werden beim Speichern übersprungen.
 * Roter Lehm, rote Wolle, rotes Glas und roter Teppich sind nur die
 * Farbvorlage — beim Einsetzen bekommen sie die Farbe des Teams.
 */
final class IslandEditor {

    /** Gespeicherter Bereich. */
    static final int F_MIN = -10, F_MAX = 8;
    /**
     * Save scans f -10..8, s -8..8 and y -4..12, which is 19 × 17 × 17 = 5491 cells per save.
     */
    static final int S_MIN = -8, S_MAX = 8;
    static final int Y_MIN = -4, Y_MAX = 12;
    /** Standardboden: f -8..6, s -6..6. */
    static final int PLATE_F_MIN = -8, PLATE_F_MAX = 6;
    /**
     * The plate is 15 × 13 = 195 red clay blocks at y = 0. build() lays it before the saved blocks
     * so that stored air can cut holes into it.
     */
    static final int PLATE_S_MIN = -6, PLATE_S_MAX = 6;
    /** Metawert für Rot bei Wolle, Lehm, Glas und Teppich. */
    static final int RED_META = 14;

    private IslandEditor() { }

    /**
     * Receives island-relative coordinates and a state that has already been recoloured for the
     * team.
     */
    interface Put { void put(int f, int y, int s, IBlockState state); }

    /**
     * One saved entry, stored in JSON as the array [f, y, s, id, meta] in exactly this order.
     */
    static final class Cell {
        final int f, y, s, id, meta;
        Cell(int f, int y, int s, int id, int meta) {
            this.f = f; this.y = y; this.s = s; this.id = id; this.meta = meta;
        }
    }

    /**
     * island is zero-based, so island 0 maps to insel1.json. The directory is created as a side
     * effect, even when only exists() or load() asks.
     */
    static File file(int island) {
        java.io.File dir = ClientConfig.dataFile("inseln");
        dir.mkdirs();
        return new java.io.File(dir, "insel" + (island + 1) + ".json");
    }

    static boolean exists(int island) { return file(island).isFile(); }

    /** Set by load() when the file exists but could not be read. */
    private static boolean loadFailed;

    /** Gespeicherte Blöcke; leer, wenn keine Datei existiert oder sie nicht lesbar ist. */
    static synchronized List<Cell> load(int island) {
        List<Cell> out = new ArrayList<>();
        loadFailed = false;
        // Any malformed entry ends parsing, but cells read before it stay in the returned list.
        try {
            // A missing file is not an error and yields an empty list without a log entry.
            if (!file(island).isFile()) return out;
            JsonObject o = new JsonParser().parse(JsonFiles.read(file(island))).getAsJsonObject();
            for (JsonElement e : o.getAsJsonArray("blocks")) {
                JsonArray c = e.getAsJsonArray();
                out.add(new Cell(c.get(0).getAsInt(), c.get(1).getAsInt(), c.get(2).getAsInt(),
                        c.get(3).getAsInt(), c.get(4).getAsInt()));
            }
        } catch (Exception e) {
            loadFailed = true;
            BwLog.LOG.warn("Insel-Editor: Insel " + (island + 1) + " nicht lesbar: " + e);
        }
        return out;
    }

    /**
     * Includes stored air cells of the plate, so this can be larger than the count save()
     * returned.
     */
    static int count(int island) { return load(island).size(); }

    /** Ist dieses Feld für die automatischen Grundinhalte ausgenommen? */
    static boolean reserved(int f, int y, int s) {
        // 3×3-Fläche der Schmiede auf dem Boden
        if (y == 0 && f >= -7 && f <= -5 && s >= -1 && s <= 1) return true;
        // Holzfläche vor der Schmiede (s bis ±2)
        if (y == 0 && f >= -4 && f <= -1 && s >= -2 && s <= 2) return true;
        // Luft über der Schmiedenmitte
        if (y >= 1 && y <= 2 && f == -6 && s == 0) return true;
        // Bett
        if (y == 1 && (f == 2 || f == 3) && s == 0) return true;
        // Truhe und Endertruhe (f=-4, s=±3)
        if (y == 1 && f == -4 && Math.abs(s) == 3) return true;
        // Shop-Ständer (f=-2, s=±4)
        if (y >= 1 && y <= 2 && f == -2 && Math.abs(s) == 4) return true;
        return false;
    }

    /**
     * f maps to +x and s to +z with no rotation, so the centre always lies toward +x.
     */
    static BlockPos at(int ax, int ay, int az, int f, int y, int s) {
        return new BlockPos(ax + f, ay + y, az + s);
    }

    /**
     * Legt den roten Standardboden, baut die gespeicherte Insel darauf und
     * setzt danach Schmiede, Truhen, Bett und Shop-Ständer.
     */
    static void build(WorldServer w, int ax, int ay, int az, int island) {
        // Order matters: clear, then the plate, then saved blocks (whose air entries remove clay),
        // then markers last so the base content wins. Flag 2 sends the changes to clients without
        // neighbour updates.
        clear(w, ax, ay, az);
        IBlockState clay = Blocks.field_150406_ce.func_176203_a(RED_META);
        for (int f = PLATE_F_MIN; f <= PLATE_F_MAX; f++)
            for (int s = PLATE_S_MIN; s <= PLATE_S_MAX; s++)
                w.func_180501_a(at(ax, ay, az, f, 0, s), clay, 2);
        for (Cell c : load(island)) {
            Block b = Block.func_149729_e(c.id);
            // Unknown ids are skipped silently.
            if (b == null || reserved(c.f, c.y, c.s)) continue; // Grundinhalte setzt markers()
            w.func_180501_a(at(ax, ay, az, c.f, c.y, c.s), b.func_176203_a(c.meta), 2);
        }
        markers(w, ax, ay, az);
    }

    /** Schmiede, Truhen, Bett, Shop-Ständer und Wegweiser zur Mitte. */
    private static void markers(WorldServer w, int ax, int ay, int az) {
        // Holzfläche 4×5
        for (int f = -4; f <= -1; f++)
            for (int s = -2; s <= 2; s++)
                w.func_180501_a(at(ax, ay, az, f, 0, s), Blocks.field_150344_f.func_176223_P(), 2);
        // Schmiede: Steinziegel mit Eisenblock in der Mitte
        for (int f = -7; f <= -5; f++)
            for (int s = -1; s <= 1; s++)
                w.func_180501_a(at(ax, ay, az, f, 0,s),
                        f == -6 && s == 0 ? Blocks.field_150339_S.func_176223_P()
                                          : Blocks.field_150417_aV.func_176223_P(), 2);
        // Keeps these cells air so that the name stands are not inside blocks.
        for (int y = 1; y <= 2; y++) {
            w.func_175698_g(at(ax, ay, az, -6, y, 0)); // über der Schmiede
            w.func_175698_g(at(ax, ay, az, -2, y, 4)); // am Upgrades-Ständer
            w.func_175698_g(at(ax, ay, az, -2, y, -4)); // am Item-Shop-Ständer
        }
        w.func_180501_a(at(ax, ay, az, -4, 1, -3), Blocks.field_150486_ae.func_176223_P(), 2);
        w.func_180501_a(at(ax, ay, az, -4, 1, 3), Blocks.field_150477_bB.func_176223_P(), 2);

        // With the foot at f = 2, the head at f = 3 and facing EAST, the bed points toward +f, the
        // centre.
        EnumFacing bf = EnumFacing.EAST;
        w.func_180501_a(at(ax, ay, az, 2, 1, 0),
                Blocks.field_150324_C.func_176223_P()
                        .func_177226_a(BlockBed.field_176387_N, bf)
                        .func_177226_a(BlockBed.field_176472_a, BlockBed.EnumPartType.FOOT), 2);
        w.func_180501_a(at(ax, ay, az, 3, 1, 0),
                Blocks.field_150324_C.func_176223_P()
                        .func_177226_a(BlockBed.field_176387_N, bf)
                        .func_177226_a(BlockBed.field_176472_a, BlockBed.EnumPartType.HEAD), 2);

        stand(w, at(ax, ay, az, -2, 1, -4), "§bITEM SHOP");
        stand(w, at(ax, ay, az, -2, 1, 4), "§bTEAM UPGRADES");

        stand(w, at(ax, ay, az, -6, 1, 0), "§fSchmiede");

        // Wegweiser Richtung Mitte
        w.func_180501_a(at(ax, ay, az, 14, 0, 0), Blocks.field_150475_bE.func_176223_P(), 2);
        stand(w, at(ax, ay, az, 14, 1, 0), "§g→ Mitte");
    }

    /**
     * The stand is centred on the block, and the NBT flag marks it as an editor stand. clear()
     * removes it anyway, together with every other non-player entity.
     */
    private static void stand(WorldServer w, BlockPos p, String name) {
        EntityArmorStand s = new EntityArmorStand(w,
                p.func_177958_n() + 0.5, p.func_177956_o(), p.func_177952_p() + 0.5);
        s.func_96094_a(name); s.func_174805_g(true); s.func_82142_c(true);
        s.getEntityData().func_74757_a("ascendEditor", true);
        w.func_72838_d(s);
    }

    static void clear(WorldServer w, int ax, int ay, int az) {
        // Reaches 2 cells beyond the saved range on every side except +f, which extends to 16 to
        // cover the signpost at 14. That is 29 × 21 × 21 = 12789 cells.
        for (int f = -12; f <= 16; f++)
            for (int s = -10; s <= 10; s++)
                for (int y = -6; y <= Y_MAX + 2; y++) {
                    BlockPos p = at(ax, ay, az, f, y, s);
                    // Cells that are already air are skipped, so they get no block update.
                    if (!w.func_175623_d(p)) w.func_180501_a(p, Blocks.field_150350_a.func_176223_P(), 2);
                }
        // Alle Entities außer Spielern im Bereich entfernen (auch alte Editor-Ständer)
        AxisAlignedBB box = new AxisAlignedBB(
                ax + F_MIN - 3, ay + Y_MIN - 3, az + S_MIN - 3,
                ax + F_MAX + 9, ay + 12 + 3, az + S_MAX + 3);
        // Players are kept so that the editing player is not removed.
        for (Entity e : w.func_72872_a(Entity.class, box))
            if (!(e instanceof EntityPlayerMP)) e.func_70106_y();
    }

    /**
     * Speichert den Bereich ohne ausgenommene Felder, Betten und Truhen;
     * Luft wird nur im Standardboden mitgespeichert. Gibt die Anzahl der
     * gespeicherten festen Blöcke zurück, bei einem Schreibfehler -1. Eine
     * vorhandene, aber unlesbare Datei wird nicht überschrieben (ebenfalls -1).
     */
    static synchronized int save(WorldServer w, int ax, int ay, int az, int island) {
        load(island);
        if (loadFailed) return -1;
        JsonArray arr = new JsonArray();
        int n = 0;
        for (int f = F_MIN; f <= F_MAX; f++)
            for (int s = S_MIN; s <= S_MAX; s++)
                for (int y = Y_MIN; y <= Y_MAX; y++) {
                    if (reserved(f, y, s)) continue; // automatische Grundinhalte
                    IBlockState st = w.func_180495_p(at(ax, ay, az, f, y, s));
                    Block b = st.func_177230_c();
                    // Luft im Standardboden wird mitgespeichert, damit sie beim
                    // Aufbau die Lehmplatte an dieser Stelle wieder entfernt.
                    boolean plate = y == 0 && f >= PLATE_F_MIN && f <= PLATE_F_MAX
                            && s >= PLATE_S_MIN && s <= PLATE_S_MAX;
                    // Air outside the plate needs no entry because clear() has already emptied
                    // that space before building.
                    if (b == Blocks.field_150350_a && !plate) continue;
                    // Bett und Truhen setzt markers() selbst.
                    if (b == Blocks.field_150324_C
                            || b == Blocks.field_150486_ae || b == Blocks.field_150477_bB) continue;
                    JsonArray c = new JsonArray();
                    c.add(new JsonPrimitive(f));
                    c.add(new JsonPrimitive(y));
                    c.add(new JsonPrimitive(s));
                    c.add(new JsonPrimitive(Block.func_149682_b(b)));
                    c.add(new JsonPrimitive(b.func_176201_c(st)));
                    arr.add(c);
                    // Stored plate air is written but not counted, so an island made only of holes
                    // returns 0 even though the file was written.
                    if (b != Blocks.field_150350_a) n++;
                }
        JsonObject o = new JsonObject();
        // load() reads only "blocks"; "version" and "saved" are not read back.
        o.addProperty("version", 1);
        o.addProperty("saved", System.currentTimeMillis());
        o.add("blocks", arr);
        try {
            JsonFiles.writeAtomic(file(island), o.toString());
        } catch (Exception e) {
            // Ohne geschriebene Datei darf die Rückmeldung kein Erfolg sein.
            BwLog.LOG.warn("Insel-Editor: nicht gespeichert: " + e);
            return -1;
        }
        return n;
    }

    /**
     * Übergibt jeden gespeicherten Block (ohne ausgenommene Felder) an
     * {@code put}; rote Vorlagenblöcke bekommen den Metawert des Teams.
     * Gibt {@code false} zurück, wenn die Insel leer ist.
     */
    static boolean place(int island, int red, Put put) {
        List<Cell> blocks = load(island);
        // Also false when the file is missing or unreadable, since load() then returns an empty
        // list. Returns true even if every entry is reserved or unknown.
        if (blocks.isEmpty()) return false;
        for (Cell c : blocks) {
            if (reserved(c.f, c.y, c.s)) continue; // Grundinhalte: eigene Routinen
            Block b = Block.func_149729_e(c.id);
            if (b == null) continue;
            // Only meta 14 on the five template blocks is replaced. For example, red wool with red
            // = 11 is placed with meta 11.
            int meta = c.meta; // rote Wolle/Lehm/Glas/Teppich gehören dem besitzenden Team
            if (meta == RED_META && (b == Blocks.field_150325_L || b == Blocks.field_150406_ce
                    || b == Blocks.field_150399_cn || b == Blocks.field_150397_co
                    || b == Blocks.field_150404_cg)) meta = red;
            // Alle anderen farbigen Blöcke bleiben wie gespeichert.
            put.put(c.f, c.y, c.s, b.func_176203_a(meta));
        }
        return true;
    }
}
