/*
 * Loads Blockbench models from the jar into a tree of nodes holding triangle batches, and caches
 * each model by name, including names that failed. Loading reads the textures first, then the
 * elements into nodes keyed by uuid, then the outliner, which regroups them. Drawing uploads the
 * textures on first use and walks the tree, applying each node's pivot, name-driven animation and
 * rotation. Models are drawn either on the player after the player render or, through the public
 * helpers, in place of another cosmetic's own shape. The choice of worn models is kept in ACTIVE
 * as a "|"-joined list, and ON follows whether that list is empty.
 */
package de.dranetor.client.module.general;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import de.dranetor.client.core.BwLog;
import de.dranetor.client.core.Category;
import de.dranetor.client.core.Module;
import de.dranetor.client.core.SafeEvents;
import de.dranetor.client.module.Accessibility;
import de.dranetor.client.setting.BoolSetting;
import de.dranetor.client.setting.TextSetting;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.imageio.ImageIO;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.GlStateManager;
import net.minecraft.client.renderer.Tessellator;
import net.minecraft.client.renderer.WorldRenderer;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.client.renderer.vertex.DefaultVertexFormats;
import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.util.ResourceLocation;
import net.minecraftforge.client.event.RenderPlayerEvent;
import net.minecraftforge.fml.common.eventhandler.SubscribeEvent;

import org.lwjgl.opengl.GL11;

/**
 * 3D-Modelle aus dem Ascend-Atelier: Blockbench-Modelle (Würfel und Meshes, Gruppen mit Drehpunkt),
 * die am Spieler getragen werden – mehrere gleichzeitig. Dieselben Modelle ersetzen, wenn es sie
 * gibt, die gezeichneten Formen anderer Kosmetik (Hüte, Flügel, Begleiter, Ascys Zubehör …).
 *
 * <p>Die Modelle liegen als {@code /assets/bwclient/studio/<Name>.bbmodel} im Jar; welche es gibt,
 * sagt die Liste {@code models} im Kosmetik-Katalog ({@code shared-catalog.json}). Fehlt ein
 * Modell, zeichnet jede Stelle ihre eigene Form.
 */
public final class CustomCosmetics extends Module {

    /**
     * Hidden from the settings screen; init() binds it as the module's enabled state, and toggle()
     * keeps it in step with ACTIVE.
     */
    public static final BoolSetting ON = (BoolSetting) new BoolSetting("enabledState", "Aktiv", false).hidden();
    /** Active models, joined by "|". */
    public static final TextSetting ACTIVE = (TextSetting) new TextSetting("active", "Aktive Modelle", "").maxLength(4000).hidden();

    /**
     * Models are looked up as this path plus name plus ".bbmodel".
     */
    private static final String STUDIO = "/assets/bwclient/studio/";
    /** Block units per model unit: sixteenths, scaled like the player model (15/16). */
    private static final float UNIT = 0.9375f / 16f;

    /**
     * Null until names() first runs; if the catalogue cannot be read it stays an empty list and is
     * not read again.
     */
    private static List<String> catalog;
    /**
     * Parsed models by name, guarded by the lock of model().
     */
    private static final Map<String, Model> CACHE = new HashMap<>();
    /**
     * Names that were missing or failed to parse; model() never retries them while the client
     * runs.
     */
    private static final Set<String> FAILED = new HashSet<>();

    public CustomCosmetics() {
        super("customcosmetics", "3D-Modelle", "Originalmodelle aus dem Ascend-Atelier", Category.KOSMETIK);
    }

    @Override public String icon() {
        return "palette";
    }

    @Override public void init() {
        // The module's on/off state reads and writes ON directly.
        bindEnabled(ON::get, ON::set);
        add(ACTIVE);
        SafeEvents.register(this);
    }

    // ---------------------------------------------------------------- Auswahl

    /** All models of the catalogue, in its order. */
    public static synchronized List<String> names() {
        if (catalog == null) {
            List<String> out = new ArrayList<>();
            try (InputStream in = CustomCosmetics.class.getResourceAsStream("/assets/bwclient/cosmetics/shared-catalog.json")) {
                if (in != null) {
                    JsonElement models = new JsonParser().parse(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject().get("models");
                    if (models != null && models.isJsonArray())
                        for (JsonElement e : models.getAsJsonArray()) if (!out.contains(e.getAsString())) out.add(e.getAsString());
                }
            } catch (Exception e) {
                BwLog.LOG.warn("3D-Modell-Katalog nicht lesbar: " + e);
            }
            catalog = Collections.unmodifiableList(out);
        }
        return catalog;
    }

    /** Active models that the catalogue knows, each once. */
    public static List<String> activeNames() {
        List<String> out = new ArrayList<>();
        // Splitting an empty setting gives one empty piece, which is filtered out together with
        // repeats and names the catalogue lacks. For example "A||B|A|X" with catalogue A, B gives
        // [A, B].
        for (String n : ACTIVE.get().split("\\|"))
            if (!n.isEmpty() && !out.contains(n) && names().contains(n)) out.add(n);
        return out;
    }

    public static boolean active(String name) {
        return activeNames().contains(name);
    }

    /** Puts a model on or takes it off; the module is on while at least one model is active. */
    public static void toggle(String name) {
        List<String> names = activeNames();
        // A name that is already active is removed; otherwise it is added only if the catalogue
        // knows it. Writing back the filtered list also drops stale entries from ACTIVE.
        if (!names.remove(name) && names().contains(name)) names.add(name);
        ACTIVE.set(String.join("|", names));
        ON.set(!names.isEmpty());
    }

    /** Model name part of a display text: umlauts spelled out, spaces as dashes. */
    public static String slug(String text) {
        String s = text.replace("ä", "ae").replace("ö", "oe").replace("ü", "ue").replace("Ä", "Ae")
                .replace("Ö", "Oe").replace("Ü", "Ue").replace("ß", "ss").trim().replaceAll("\\s+", "-");
        // After spelling out umlauts, every other character except ASCII letters, digits and
        // dashes is removed, e.g. "Kleiner Bär!" becomes "Kleiner-Baer".
        return s.replaceAll("[^A-Za-z0-9-]", "");
    }

    // ---------------------------------------------------------------- Modelle

    /** A loaded model: texture images, their sizes, the node tree and its bounds. */
    static final class Model {
        /**
         * images and sizes run in parallel; a batch's texture number indexes both lists and the
         * uploaded textures.
         */
        final List<BufferedImage> images = new ArrayList<>();
        final List<double[]> sizes = new ArrayList<>();
        final Node root = new Node("root", new double[3], new double[3], false);
        /**
         * min and max start inverted, so the first vertex sets both.
         */
        final float[] min = {Float.MAX_VALUE, Float.MAX_VALUE, Float.MAX_VALUE};
        final float[] max = {-Float.MAX_VALUE, -Float.MAX_VALUE, -Float.MAX_VALUE};
        /**
         * Null until the first draw uploads the images.
         */
        List<ResourceLocation> textures;

        float[] center() {
            // With no vertex at all, min still exceeds max and the centre is the origin. Otherwise
            // it is the middle of the box, e.g. min (-4, 0, -4) and max (4, 8, 4) give (0, 4, 0).
            return min[0] > max[0] ? new float[3]
                    : new float[] {(min[0] + max[0]) / 2f, (min[1] + max[1]) / 2f, (min[2] + max[2]) / 2f};
        }
    }

    /** A group or element: pivot, rotation in degrees (x, y, z), triangles and children. */
    static final class Node {
        final String name;
        /**
         * The pivot in model units and the rotation about it in degrees; both come from vec(), so
         * neither is null.
         */
        final double[] origin, rotation;
        final boolean glow;
        final List<CosmeticMesh.Batch> batches = new ArrayList<>();
        final List<Node> children = new ArrayList<>();

        Node(String name, double[] origin, double[] rotation, boolean glow) {
            this.name = name;
            this.origin = origin;
            this.rotation = rotation;
            this.glow = glow;
        }
    }

    /** The model from the jar, loaded once; null if there is none or it is broken. */
    static synchronized Model model(String name) {
        // The failed set is checked before the cache. A null or empty name returns null without
        // being recorded.
        if (name == null || name.isEmpty() || FAILED.contains(name)) return null;
        Model m = CACHE.get(name);
        if (m != null) return m;
        try (InputStream in = CustomCosmetics.class.getResourceAsStream(STUDIO + name + ".bbmodel")) {
            if (in == null) {
                // A missing resource is recorded, so the jar is not searched again for that name.
                FAILED.add(name);
                return null;
            }
            // Any parse error, such as an unreadable texture or a bad texture index, lands in the
            // catch and marks the whole model as failed.
            m = parse(new JsonParser().parse(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject());
            CACHE.put(name, m);
            return m;
        } catch (Exception e) {
            FAILED.add(name);
            BwLog.LOG.warn("3D-Modell " + name + " nicht lesbar: " + e);
            return null;
        }
    }

    private static double[] vec(JsonObject o, String key) {
        double[] v = new double[3];
        JsonElement e = o.get(key);
        // Missing keys or short arrays leave zeros, so callers always get three numbers.
        if (e != null && e.isJsonArray()) for (int i = 0; i < 3 && i < e.getAsJsonArray().size(); i++) v[i] = e.getAsJsonArray().get(i).getAsDouble();
        return v;
    }

    private static String str(JsonObject o, String key) {
        JsonElement e = o.get(key);
        // Absent keys and non-primitive values both read as "".
        return e != null && e.isJsonPrimitive() ? e.getAsString() : "";
    }

    /** Reads a Blockbench model: textures, elements (cubes and meshes) and the outliner groups. */
    static Model parse(JsonObject json) throws Exception {
        Model m = new Model();
        JsonObject res = json.has("resolution") ? json.getAsJsonObject("resolution") : new JsonObject();
        // The texture resolution defaults to 16 × 16, and each texture's uv_width and uv_height
        // override it for its own faces.
        double rw = res.has("width") ? res.get("width").getAsDouble() : 16, rh = res.has("height") ? res.get("height").getAsDouble() : 16;
        if (json.has("textures")) for (JsonElement t : json.getAsJsonArray("textures")) {
            JsonObject o = t.getAsJsonObject();
            String src = str(o, "source");
            // Only the part after the first comma is Base64-decoded; a source without a comma or
            // with an undecodable image throws at the next line.
            int comma = src.indexOf(',');
            // Textures are embedded as PNG data URLs.
            BufferedImage img = comma < 0 ? null : ImageIO.read(new ByteArrayInputStream(Base64.getDecoder().decode(src.substring(comma + 1))));
            if (img == null) throw new IllegalArgumentException("Texture without image");
            m.images.add(img);
            m.sizes.add(new double[] {o.has("uv_width") ? o.get("uv_width").getAsDouble() : rw, o.has("uv_height") ? o.get("uv_height").getAsDouble() : rh});
        }
        Map<String, Node> elements = new LinkedHashMap<>();
        if (json.has("elements")) for (JsonElement el : json.getAsJsonArray("elements")) {
            JsonObject o = el.getAsJsonObject();
            // Hidden elements never enter the map, so outliner entries that point to them are
            // ignored.
            if (o.has("visibility") && !o.get("visibility").getAsBoolean()) continue;
            // An element glows when its light_emission is above 0; groups never do.
            Node n = new Node(str(o, "name"), vec(o, "origin"), vec(o, "rotation"), o.has("light_emission") && o.get("light_emission").getAsInt() > 0);
            if ("mesh".equals(str(o, "type"))) {
                // Mesh vertices are relative to the element origin.
                for (CosmeticMesh.Batch b : CosmeticMesh.load(o, m.sizes).batches) {
                    // Vertices have a stride of six floats (x, y, z, u, v, shade). The array is
                    // cloned so the batch returned by CosmeticMesh keeps its own coordinates.
                    float[] v = b.vertices.clone();
                    for (int i = 0; i < v.length; i += 6) for (int k = 0; k < 3; k++) v[i + k] += (float) n.origin[k];
                    n.batches.add(batch(b.texture, v));
                }
            } else cube(o, m.sizes, n);
            // Bounds use the element's unrotated coordinates, before any group or node rotation is
            // applied.
            for (CosmeticMesh.Batch b : n.batches) bounds(m, b.vertices);
            elements.put(str(o, "uuid"), n);
        }
        // outline() removes every element it places from the map.
        if (json.has("outliner")) outline(json.getAsJsonArray("outliner"), m.root, elements);
        // Elements outside the outliner still belong to the model.
        for (Node n : elements.values()) m.root.children.add(n);
        return m;
    }

    private static CosmeticMesh.Batch batch(int texture, float[] v) {
        // Boxes the floats because the CosmeticMesh.Batch constructor takes a list.
        List<Float> values = new ArrayList<>(v.length);
        for (float f : v) values.add(f);
        return new CosmeticMesh.Batch(texture, values);
    }

    private static void bounds(Model m, float[] v) {
        // Only the first three floats of each six-float vertex are positions.
        for (int i = 0; i < v.length; i += 6)
            for (int k = 0; k < 3; k++) {
                m.min[k] = Math.min(m.min[k], v[i + k]);
                m.max[k] = Math.max(m.max[k], v[i + k]);
            }
    }

    /** Moves the elements listed in the outliner under their groups. */
    private static void outline(JsonArray items, Node parent, Map<String, Node> elements) {
        for (JsonElement item : items) {
            // A string entry is an element uuid. Removing it from the map means an element listed
            // twice is placed only once.
            if (item.isJsonPrimitive()) {
                Node n = elements.remove(item.getAsString());
                if (n != null) parent.children.add(n);
            } else if (item.isJsonObject()) {
                JsonObject g = item.getAsJsonObject();
                // A hidden group skips its whole subtree.
                if (g.has("visibility") && !g.get("visibility").getAsBoolean()) continue;
                Node n = new Node(str(g, "name"), vec(g, "origin"), vec(g, "rotation"), false);
                parent.children.add(n);
                if (g.has("children")) outline(g.getAsJsonArray("children"), n, elements);
            }
        }
    }

    /** Corner order per face, as (x, y, z) picks of from (0) and to (1): top-left, top-right, bottom-right, bottom-left. */
    private static final String[] FACES = {"north", "south", "east", "west", "up", "down"};
    /**
     * The first index follows FACES. The north entry, for example, puts all four corners at
     * from.z, starting at (to.x, to.y).
     */
    private static final int[][][] CORNERS = {
            {{1, 1, 0}, {0, 1, 0}, {0, 0, 0}, {1, 0, 0}},
            {{0, 1, 1}, {1, 1, 1}, {1, 0, 1}, {0, 0, 1}},
            {{1, 1, 1}, {1, 1, 0}, {1, 0, 0}, {1, 0, 1}},
            {{0, 1, 0}, {0, 1, 1}, {0, 0, 1}, {0, 0, 0}},
            {{0, 1, 0}, {1, 1, 0}, {1, 1, 1}, {0, 1, 1}},
            {{0, 0, 1}, {1, 0, 1}, {1, 0, 0}, {0, 0, 0}}};
    /**
     * Normals per face in FACES order; they are used only for the fixed shading below.
     */
    private static final double[][] NORMALS = {{0, 0, -1}, {0, 0, 1}, {1, 0, 0}, {-1, 0, 0}, {0, 1, 0}, {0, -1, 0}};

    /** Two triangles per textured cube face, in the batch layout of CosmeticMesh. */
    private static void cube(JsonObject o, List<double[]> sizes, Node n) {
        // inflate grows the box on every side, e.g. from 0..4 with 0.5 becomes -0.5..4.5.
        double inflate = o.has("inflate") ? o.get("inflate").getAsDouble() : 0;
        double[] from = vec(o, "from"), to = vec(o, "to");
        for (int k = 0; k < 3; k++) {
            from[k] -= inflate;
            to[k] += inflate;
        }
        JsonObject faces = o.has("faces") ? o.getAsJsonObject("faces") : new JsonObject();
        Map<Integer, List<Float>> out = new LinkedHashMap<>();
        for (int f = 0; f < FACES.length; f++) {
            if (!faces.has(FACES[f])) continue;
            JsonObject face = faces.getAsJsonObject(FACES[f]);
            // Faces with no texture or a null texture are not drawn at all.
            if (!face.has("texture") || face.get("texture").isJsonNull()) continue;
            int tex = face.get("texture").getAsInt();
            if (tex < 0 || tex >= sizes.size()) throw new IllegalArgumentException("Invalid cube texture");
            JsonArray uv = face.getAsJsonArray("uv");
            double[] s = sizes.get(tex);
            // UVs are divided by the texture's own size, e.g. [0, 0, 8, 8] on a 16-wide texture
            // gives 0..0.5.
            float u1 = (float) (uv.get(0).getAsDouble() / s[0]), v1 = (float) (uv.get(1).getAsDouble() / s[1]);
            float u2 = (float) (uv.get(2).getAsDouble() / s[0]), v2 = (float) (uv.get(3).getAsDouble() / s[1]);
            float[][] uvs = {{u1, v1}, {u2, v1}, {u2, v2}, {u1, v2}};
            // A face rotation turns the texture in 90 degree steps.
            int turn = face.has("rotation") ? Math.floorMod(face.get("rotation").getAsInt() / 90, 4) : 0;
            double[] nn = NORMALS[f];
            // A fixed light (-0.45, 0.80, -0.65) is normalised by its length ≈ 1.1247. The up face
            // gets 0.78 + 0.22 × 0.711 ≈ 0.936, and faces turned away from the light, like down,
            // stay at 0.78.
            float shade = (float) (0.78 + 0.22 * Math.max(0, (nn[0] * -0.45 + nn[1] * 0.80 + nn[2] * -0.65) / 1.124722));
            List<Float> buf = out.computeIfAbsent(tex, k -> new ArrayList<>());
            // Corners 0-1-2 and 0-2-3 split the quad into two triangles that share its diagonal.
            for (int c : new int[] {0, 1, 2, 0, 2, 3}) {
                int[] pick = CORNERS[f][c];
                for (int k = 0; k < 3; k++) buf.add((float) (pick[k] == 0 ? from[k] : to[k]));
                float[] t = uvs[(c + turn) % 4];
                buf.add(t[0]);
                buf.add(t[1]);
                buf.add(shade);
            }
        }
        // One batch per texture used by this cube.
        for (Map.Entry<Integer, List<Float>> e : out.entrySet()) n.batches.add(new CosmeticMesh.Batch(e.getKey(), e.getValue()));
    }

    // ---------------------------------------------------------------- Zeichnen

    /** Textures go to the GPU on first draw. */
    private static List<ResourceLocation> textures(Model m) {
        // Uploaded once per model on first draw, which therefore has to happen on the render
        // thread; later draws reuse the list.
        if (m.textures == null) {
            List<ResourceLocation> out = new ArrayList<>();
            for (BufferedImage img : m.images)
                out.add(Minecraft.func_71410_x().func_110434_K().func_110578_a("ascend_model", new DynamicTexture(img)));
            m.textures = out;
        }
        return m.textures;
    }

    /** What a draw needs besides the model. */
    private static final class Look {
        /**
         * tint below 0 keeps the texture colours. lum scales brightness and alpha is applied to
         * every vertex.
         */
        final int tint;
        final float alpha, lum, time, headYaw, headPitch;

        Look(int tint, float alpha, float lum, float time, float headYaw, float headPitch) {
            this.tint = tint;
            this.alpha = alpha;
            this.lum = lum;
            this.time = time;
            this.headYaw = headYaw;
            this.headPitch = headPitch;
        }
    }

    /** Draws a model in the current GL space, model units as they are. */
    private static void draw(Model m, Look look) {
        // Textures are obtained before any state is pushed. The attribute and matrix pushes are
        // undone in finally even if a node throws.
        List<ResourceLocation> tex = textures(m);
        GL11.glPushAttrib(GL11.GL_ENABLE_BIT | GL11.GL_CURRENT_BIT | GL11.GL_COLOR_BUFFER_BIT);
        GlStateManager.func_179094_E();
        try {
            GlStateManager.func_179098_w();
            GlStateManager.func_179129_p();
            GlStateManager.func_179140_f();
            GlStateManager.func_179147_l();
            GlStateManager.func_179120_a(770, 771, 1, 0);
            GlStateManager.func_179131_c(1f, 1f, 1f, 1f);
            node(m.root, tex, look, false, false);
        } finally {
            GlStateManager.func_179121_F();
            GL11.glPopAttrib();
        }
    }

    private static void node(Node n, List<ResourceLocation> tex, Look look, boolean inHead, boolean inGlow) {
        // Each node pushes its own matrix, so transforms pile up down the tree and are undone
        // after its subtree.
        GlStateManager.func_179094_E();
        boolean head = inHead || n.name.equals("head") || n.name.startsWith("head_") || n.name.endsWith("_head");
        boolean glow = inGlow || n.glow;
        // Only the topmost head node turns; its descendants follow through the inherited matrix,
        // and a zero yaw and pitch skips the turn.
        if (head && !inHead && (look.headYaw != 0 || look.headPitch != 0)) {
            // The head turns about the neck, 24 units up.
            GlStateManager.func_179109_b(0f, 24f, 0f);
            GlStateManager.func_179114_b(look.headYaw, 0f, 1f, 0f);
            GlStateManager.func_179114_b(look.headPitch, 1f, 0f, 0f);
            GlStateManager.func_179109_b(0f, -24f, 0f);
        }
        float ox = (float) n.origin[0], oy = (float) n.origin[1], oz = (float) n.origin[2];
        // Animations and rotation are applied between moving to the pivot and moving back, so they
        // turn the node about its pivot.
        GlStateManager.func_179109_b(ox, oy, oz);
        float t = look.time;
        // Animations are chosen by name substrings with time in seconds. "spin" turns 90° per
        // second, "bob" moves ±1.2 units, "sway" ±10°, and "flap" ±20°, mirrored for pivots on the
        // negative x side.
        if (n.name.contains("spin")) GlStateManager.func_179114_b(t * 90f, 0f, 1f, 0f);
        if (n.name.contains("bob")) GlStateManager.func_179109_b(0f, (float) Math.sin(t * 2.5) * 1.2f, 0f);
        if (n.name.contains("sway")) GlStateManager.func_179114_b((float) Math.sin(t * 1.8) * 10f, 0f, 1f, 0f);
        if (n.name.contains("flap")) GlStateManager.func_179114_b((float) Math.sin(t * 6) * 20f * (ox < 0 ? -1 : 1), 0f, 0f, 1f);
        // Applied in z, y, x order, so the vertices are turned about x first, then y, then z.
        GlStateManager.func_179114_b((float) n.rotation[2], 0f, 0f, 1f);
        GlStateManager.func_179114_b((float) n.rotation[1], 0f, 1f, 0f);
        GlStateManager.func_179114_b((float) n.rotation[0], 1f, 0f, 0f);
        GlStateManager.func_179109_b(-ox, -oy, -oz);
        for (CosmeticMesh.Batch b : n.batches) {
            // Batches pointing at a texture the model lacks are skipped.
            if (b.texture < 0 || b.texture >= tex.size()) continue;
            Minecraft.func_71410_x().func_110434_K().func_110577_a(tex.get(b.texture));
            // When CosmeticBuffers.draw returns false, the triangles are drawn directly instead.
            if (!CosmeticBuffers.draw(b, glow, look.alpha, look.tint, look.lum)) immediate(b.vertices, glow, look);
        }
        // Head and glow pass down, so a glowing group lights all of its children.
        for (Node c : n.children) node(c, tex, look, head, glow);
        GlStateManager.func_179121_F();
    }

    /** Draws triangles with tint, shade, brightness and alpha, without a cached buffer. */
    private static void immediate(float[] v, boolean bright, Look look) {
        Tessellator t = Tessellator.func_178181_a();
        WorldRenderer w = t.func_178180_c();
        // Mode 4 draws triangles, matching the six-vertex-per-face layout.
        w.func_181668_a(4, DefaultVertexFormats.field_181709_i);
        float r = look.tint < 0 ? 1 : (look.tint >> 16 & 255) / 255f, g = look.tint < 0 ? 1 : (look.tint >> 8 & 255) / 255f,
                b = look.tint < 0 ? 1 : (look.tint & 255) / 255f;
        for (int i = 0; i < v.length; i += 6) {
            // Glowing vertices ignore their shade. For example shade 0.78, lum 1 and tint 0xFF8000
            // give the colour (0.78, 0.39, 0).
            float s = Math.max(0, Math.min(1, bright ? 1 : v[i + 5])) * look.lum;
            w.func_181662_b(v[i], v[i + 1], v[i + 2]).func_181673_a(v[i + 3], v[i + 4])
                    .func_181666_a(s * r, s * g, s * b, look.alpha).func_181675_d();
        }
        t.func_78381_a();
    }

    /** Draws a model centred on the current origin, one model unit = one sixteenth of a block. */
    private static boolean centred(String name, float scale, int tint, float alpha, float lum, float time) {
        Model m = model(name);
        if (m == null) return false;
        float[] c = m.center();
        GlStateManager.func_179094_E();
        // Scaling by scale/16 and then moving by the negative centre puts the middle of the
        // model's bounds at the current origin; no head turn is applied.
        GlStateManager.func_179152_a(scale / 16f, scale / 16f, scale / 16f);
        GlStateManager.func_179109_b(-c[0], -c[1], -c[2]);
        draw(m, new Look(tint, alpha, lum, time, 0f, 0f));
        GlStateManager.func_179121_F();
        return true;
    }

    private static float time(EntityPlayer p, float partial) {
        // Ticks are turned into seconds at 20 per tick-second; with reduced motion the time is
        // fixed at 0, which stops all name-driven animations.
        return Accessibility.REDUCE_MOTION.on() ? 0f : (p.field_70173_aa + partial) / 20f;
    }

    /** Model tint: a shared look's colour, else the own wardrobe colour; -1 = texture colours. */
    private static int tint() {
        // A shared look being viewed takes its colour from CosmeticView, otherwise from the
        // wardrobe.
        return CosmeticView.current() != null ? CosmeticView.customColor("customcosmetics") : Wardrobe.customColor("customcosmetics");
    }

    /** Draws a model worn on the player, in player space from the feet, scaled by {@code size} about the body. */
    private static boolean worn(RenderPlayerEvent e, String name, float size, int tint) {
        Model m = model(name);
        if (m == null) return false;
        EntityPlayer p = e.entityPlayer;
        // Body yaw, head yaw and pitch are interpolated between ticks; the head turn passed on
        // below is relative to the body and negated to match the flipped axes.
        float body = CosmeticModules.lerp(p.field_70760_ar, p.field_70761_aq, e.partialRenderTick);
        float head = CosmeticModules.lerp(p.field_70758_at, p.field_70759_as, e.partialRenderTick);
        float pitch = CosmeticModules.lerp(p.field_70127_C, p.field_70125_A, e.partialRenderTick);
        GlStateManager.func_179094_E();
        try {
            CosmeticModules.toBody(e);
            if (size != 1f) {
                // The size scaling is centred 1.2 above the feet, so that height stays fixed, e.g.
                // size 0.5 shrinks the model towards it.
                GlStateManager.func_179109_b(0f, 1.2f, 0f);
                GlStateManager.func_179152_a(size, size, size);
                GlStateManager.func_179109_b(0f, -1.2f, 0f);
            }
            // Models face north (-z); the body faces +z, so x and z turn round.
            GlStateManager.func_179152_a(-UNIT, UNIT, -UNIT);
            draw(m, new Look(tint, 1f, 1f, time(p, e.partialRenderTick), -(head - body), -pitch));
        } finally {
            GlStateManager.func_179121_F();
        }
        return true;
    }

    /** Draws the models the wearer has on (own, previewed or shared). */
    @SubscribeEvent public void onRender(RenderPlayerEvent.Post e) {
        if (!CosmeticView.flag(ON, ON.on()) || !CosmeticModules.self(e)) return;
        for (String name : CosmeticView.models()) {
            // Every model gets its own push and pop, so one model's placement never carries over
            // to the next.
            GlStateManager.func_179094_E();
            try {
                CosmeticPlacement.apply(e, CosmeticPlacement.modelPlacementKey(name), CosmeticPlacement.modelPlacementSlot(name));
                worn(e, name, 1f, tint());
            } finally {
                GlStateManager.func_179121_F();
            }
        }
    }

    /** A module's chosen style as a model; false when there is none, so the module draws its own. */
    public static boolean drawSelection(RenderPlayerEvent e, String name, float size) {
        // Selections and shop items always keep the texture colours (tint -1).
        return worn(e, name, size, -1);
    }

    /** A shop item's model. */
    public static void drawShop(RenderPlayerEvent e, String name) {
        worn(e, name, 1f, -1);
    }

    /** Orbit core of the chosen orbit style, tinted; false without a model. */
    public static boolean drawOrbit(int rgb) {
        return drawOrbit(rgb, false);
    }

    /** Orbit core, or with {@code glow} its larger, faint shell for the additive pass. */
    public static boolean drawOrbit(int rgb, boolean glow) {
        // Builds the model name from the shown style text, e.g. "Kristall Ring" gives
        // "OrbitPart-Kristall-Ring".
        String name = "OrbitPart-" + slug(CosmeticView.text(Orbit.STYLE, Orbit.STYLE.get()));
        // The glow shell is 1.8 times the size at alpha 0.22. Time is always 0 here, so orbit
        // parts never animate.
        return centred(name, glow ? 1.8f : 1f, rgb, glow ? 0.22f : 1f, 1f, 0f);
    }

    /** The halo model; false without one. */
    public static boolean drawHalo(float t) {
        return centred("Atelier-Halo-Gold", 1f, -1, 1f, 1f, t);
    }

    /** A companion by the pet's display name; false without a model. */
    public static boolean drawCompanion(String pet, float t) {
        // The pet name goes through slug(), so spaces and umlauts match the model file names.
        return centred("Atelier-Pet-" + slug(pet), 1f, -1, 1f, 1f, t);
    }

    /** Ascy accessory: turned to face forward, scaled and moved so its anchor meets Ascy's. */
    private static boolean ascy(String kind, String id, float scale, float cx, float cy, float alpha, float lum) {
        if (id == null || id.isEmpty()) return false;
        // Underscores in the id become dashes, e.g. "AscyHat-" with "top_hat" looks up
        // "AscyHat-top-hat".
        Model m = model(kind + id.replace('_', '-'));
        if (m == null) return false;
        GlStateManager.func_179094_E();
        GlStateManager.func_179114_b(180f, 0f, 1f, 0f);
        GlStateManager.func_179152_a(scale, scale, scale);
        // The move comes after the scale in the matrix, so cx and cy are model units and that
        // anchor point lands at the current origin.
        GlStateManager.func_179109_b(-cx, -cy, 0f);
        draw(m, new Look(-1, alpha, lum, 0f, 0f, 0f));
        GlStateManager.func_179121_F();
        return true;
    }

    public static boolean drawAscyHat(String id, float alpha) {
        // Hats and skin details share the same scale and anchor.
        return ascy("AscyHat-", id, 0.2f, 9.5f, 27f, alpha, 1f);
    }

    public static void drawAscySkinDetail(String id, float alpha) {
        ascy("AscySkin-", id, 0.2f, 9.5f, 27f, alpha, 1f);
    }

    /** The ring model replaces the coloured ring; its own textures carry the colours. */
    public static boolean drawAscyRing(String id, float[] color, float[] color2, float alpha) {
        return ascy("AscyRing-", id, 0.2f, 9.5f, 26.4f, alpha, 1f);
    }

    public static boolean drawAscyMoon(String id, float alpha) {
        // Moons use a larger scale and their own anchor.
        return ascy("AscyMoon-", id, 0.86f, 14.8f, 30.3f, alpha, 1f);
    }

    public static boolean drawAscyAntenna(String id, float alpha, float lum) {
        // Antennas are the only accessory whose brightness is passed through instead of fixed at
        // 1.
        return ascy("AscyAntenna-", id, 1.1f, 9.5f, 32.12f, alpha, lum);
    }
}
