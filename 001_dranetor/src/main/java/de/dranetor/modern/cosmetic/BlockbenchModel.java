/*
 * Loads a Blockbench .bbmodel file from the classpath into a tree of nodes ready to draw. load
 * checks the name and size and hands the parsed JSON to parse. parse decodes the embedded
 * textures, builds one node per visible element, then lets outline hang those nodes under their
 * group nodes. Cube elements are triangulated by cube and mesh elements by
 * ModernCosmeticMeshBridge.load; both end up as batches of six floats per vertex, one batch per
 * texture index. Textures must be read before elements, because the per-texture UV sizes collected
 * there feed both triangulations.
 */
package de.dranetor.modern.cosmetic;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import de.dranetor.client.module.general.ModernCosmeticMeshBridge;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A Blockbench model of the Ascend atelier from the jar (/assets/bwclient/studio/<name>.bbmodel): its
 * embedded PNG textures and its node tree of groups and elements, each element triangulated into
 * per-texture batches of x, y, z, u, v, shade. Read the way the 1.8.9 part reads the same files;
 * mesh elements go through the shared mesh triangulation.
 */
public final class BlockbenchModel {
    /**
     * Upper size of a model file, 8 MiB; load reads one byte more to tell a file of exactly this
     * size from a larger one.
     */
    private static final int MAX_BYTES = 8 * 1024 * 1024;

    /** An embedded texture as PNG bytes. */
    public record Texture(byte[] png) {}

    /** A group or element: pivot and rotation in degrees (x, y, z), triangles and children. */
    public static final class Node {
        private final String name;
        private final boolean glow;
        /**
         * Arrays of three values, zero where the JSON has none; the getters hand out these same
         * arrays, not copies.
         */
        private final double[] origin, rotation;
        /**
         * Filled only during parsing; each batch holds a texture index and its vertices as x, y,
         * z, u, v, shade.
         */
        private final List<ModernCosmeticMeshBridge.Batch> batches = new ArrayList<>();
        private final List<Node> children = new ArrayList<>();

        Node(String name, double[] origin, double[] rotation, boolean glow) {
            this.name = name; this.origin = origin; this.rotation = rotation; this.glow = glow;
        }

        public String name() { return name; }
        public boolean glow() { return glow; }
        public double[] origin() { return origin; }
        public double[] rotation() { return rotation; }
        public List<ModernCosmeticMeshBridge.Batch> batches() { return batches; }
        public List<Node> children() { return children; }
    }

    private final List<Texture> textures = new ArrayList<>();
    /**
     * Synthetic top node with zero pivot and rotation; outliner groups come first under it, then
     * the elements no group claimed.
     */
    private final Node root = new Node("root", new double[3], new double[3], false);

    private BlockbenchModel() {}

    public List<Texture> textures() { return textures; }
    public Node root() { return root; }

    /**
     * Loads a model by key: "studio/" and the atelier name, e.g. "studio/Atelier-Hut-Krone", or the
     * bare name as the shared catalog lists the atelier models. A missing or broken model throws.
     */
    public static BlockbenchModel load(String key) throws IOException {
        // Both "studio/Atelier-Hut-Krone" and "Atelier-Hut-Krone" resolve to the resource name
        // Atelier-Hut-Krone.
        String name = key.startsWith("studio/") ? key.substring("studio/".length()) : key;
        // Only letters, digits, underscore and dash are allowed, so the name cannot add path
        // segments to the resource path below.
        if (!name.matches("[A-Za-z0-9_-]{1,100}")) throw new IOException("Ungültiger Modellname: " + key);
        byte[] bytes;
        try (InputStream in = BlockbenchModel.class.getResourceAsStream("/assets/bwclient/studio/" + name + ".bbmodel")) {
            if (in == null) throw new IOException("Modell fehlt: " + key);
            // Reading at most MAX_BYTES + 1 bytes bounds memory whatever the resource size.
            bytes = in.readNBytes(MAX_BYTES + 1);
        }
        if (bytes.length > MAX_BYTES) throw new IOException("Modell zu groß: " + key);
        return parse(JsonParser.parseString(new String(bytes, StandardCharsets.UTF_8)).getAsJsonObject());
    }

    private static BlockbenchModel parse(JsonObject json) {
        BlockbenchModel m = new BlockbenchModel();
        JsonObject res = json.has("resolution") ? json.getAsJsonObject("resolution") : new JsonObject();
        // Resolution defaults to 16 on each missing axis and is the fallback UV size of every
        // texture.
        double rw = res.has("width") ? res.get("width").getAsDouble() : 16, rh = res.has("height") ? res.get("height").getAsDouble() : 16;
        // Holds {uv width, uv height} per texture at the same index as textures, which is the
        // index a face or mesh refers to.
        List<double[]> sizes = new ArrayList<>();
        if (json.has("textures")) for (JsonElement t : json.getAsJsonArray("textures")) {
            JsonObject o = t.getAsJsonObject();
            String src = str(o, "source");
            // Textures are embedded as PNG data URLs.
            if (!src.startsWith("data:image/png;base64,")) throw new IllegalArgumentException("Texture without PNG");
            // Everything after the first comma is the Base64 payload; invalid Base64 makes the
            // decoder throw and aborts the load.
            m.textures.add(new Texture(Base64.getDecoder().decode(src.substring(src.indexOf(',') + 1))));
            sizes.add(new double[] {o.has("uv_width") ? o.get("uv_width").getAsDouble() : rw, o.has("uv_height") ? o.get("uv_height").getAsDouble() : rh});
        }
        // Keyed by element uuid in file order; an element without uuid is keyed by the empty
        // string, and a repeated key replaces the earlier node.
        Map<String, Node> elements = new LinkedHashMap<>();
        if (json.has("elements")) for (JsonElement el : json.getAsJsonArray("elements")) {
            JsonObject o = el.getAsJsonObject();
            // Hidden elements are dropped before any triangulation, so their uuids never match in
            // the outliner.
            if (o.has("visibility") && !o.get("visibility").getAsBoolean()) continue;
            // Any positive light_emission marks the node as glowing; the level itself is not kept.
            Node n = new Node(str(o, "name"), vec(o, "origin"), vec(o, "rotation"), o.has("light_emission") && o.get("light_emission").getAsInt() > 0);
            if ("mesh".equals(str(o, "type"))) {
                // Mesh vertices are relative to the element origin.
                for (ModernCosmeticMeshBridge.Batch b : ModernCosmeticMeshBridge.load(o, sizes)) {
                    float[] v = b.vertices();
                    // Stride 6: only x, y and z of each vertex are shifted by the origin, in place
                    // in the batch's own array; u, v and shade stay as they are.
                    for (int i = 0; i < v.length; i += 6) for (int k = 0; k < 3; k++) v[i + k] += (float) n.origin[k];
                    n.batches.add(b);
                }
            } else cube(o, sizes, n);
            elements.put(str(o, "uuid"), n);
        }
        // Without an outliner every element stays in the map and lands directly under the root.
        if (json.has("outliner")) outline(json.getAsJsonArray("outliner"), m.root, elements);
        // Elements outside the outliner still belong to the model.
        m.root.children.addAll(elements.values());
        return m;
    }

    /** Moves the elements listed in the outliner under their groups. */
    private static void outline(JsonArray items, Node parent, Map<String, Node> elements) {
        for (JsonElement item : items) {
            if (item.isJsonPrimitive()) {
                // Removing the element gives it exactly one parent; a uuid listed a second time,
                // or one never loaded, is ignored.
                Node n = elements.remove(item.getAsString());
                if (n != null) parent.children.add(n);
            } else if (item.isJsonObject()) {
                JsonObject g = item.getAsJsonObject();
                // A hidden group is skipped together with its whole children list.
                if (g.has("visibility") && !g.get("visibility").getAsBoolean()) continue;
                Node n = new Node(str(g, "name"), vec(g, "origin"), vec(g, "rotation"), false);
                parent.children.add(n);
                if (g.has("children")) outline(g.getAsJsonArray("children"), n, elements);
            }
        }
    }

    /** Corner picks of from (0) and to (1) per face: top-left, top-right, bottom-right, bottom-left. */
    private static final String[] FACES = {"north", "south", "east", "west", "up", "down"};
    /**
     * Indexed by face as in FACES; each pick per axis takes from (0) or to (1), so north's first
     * corner {1, 1, 0} is (to.x, to.y, from.z).
     */
    private static final int[][][] CORNERS = {
        {{1, 1, 0}, {0, 1, 0}, {0, 0, 0}, {1, 0, 0}}, {{0, 1, 1}, {1, 1, 1}, {1, 0, 1}, {0, 0, 1}},
        {{1, 1, 1}, {1, 1, 0}, {1, 0, 0}, {1, 0, 1}}, {{0, 1, 0}, {0, 1, 1}, {0, 0, 1}, {0, 0, 0}},
        {{0, 1, 0}, {1, 1, 0}, {1, 1, 1}, {0, 1, 1}}, {{0, 0, 1}, {1, 0, 1}, {1, 0, 0}, {0, 0, 0}}};
    /**
     * Outward unit normals in FACES order, used only to compute the face shade.
     */
    private static final double[][] NORMALS = {{0, 0, -1}, {0, 0, 1}, {1, 0, 0}, {-1, 0, 0}, {0, 1, 0}, {0, -1, 0}};

    /** Two triangles per textured cube face. */
    private static void cube(JsonObject o, List<double[]> sizes, Node n) {
        double inflate = o.has("inflate") ? o.get("inflate").getAsDouble() : 0;
        double[] from = vec(o, "from"), to = vec(o, "to");
        // vec returns fresh arrays, so growing them here touches nothing shared; from (0,0,0) to
        // (4,4,4) with inflate 0.5 becomes (-0.5,-0.5,-0.5) to (4.5,4.5,4.5).
        for (int k = 0; k < 3; k++) { from[k] -= inflate; to[k] += inflate; }
        JsonObject faces = o.has("faces") ? o.getAsJsonObject("faces") : new JsonObject();
        // One float list per texture index, in order of first use, so a cube textured from two
        // images yields two batches.
        Map<Integer, List<Float>> out = new LinkedHashMap<>();
        for (int f = 0; f < FACES.length; f++) {
            // Missing faces, and faces whose texture is absent or null, produce no triangles.
            if (!faces.has(FACES[f])) continue;
            JsonObject face = faces.getAsJsonObject(FACES[f]);
            if (!face.has("texture") || face.get("texture").isJsonNull()) continue;
            int tex = face.get("texture").getAsInt();
            // A texture index outside the textures read earlier aborts the whole load.
            if (tex < 0 || tex >= sizes.size()) throw new IllegalArgumentException("Invalid cube texture");
            JsonArray uv = face.getAsJsonArray("uv");
            double[] s = sizes.get(tex);
            // UVs are in texture pixels and are divided by that texture's UV size: uv [0, 0, 8, 8]
            // on a 64×32 texture gives u 0..0.125 and v 0..0.25.
            float u1 = (float) (uv.get(0).getAsDouble() / s[0]), v1 = (float) (uv.get(1).getAsDouble() / s[1]);
            float u2 = (float) (uv.get(2).getAsDouble() / s[0]), v2 = (float) (uv.get(3).getAsDouble() / s[1]);
            // Corner UVs in the same top-left, top-right, bottom-right, bottom-left order as
            // CORNERS.
            float[][] uvs = {{u1, v1}, {u2, v1}, {u2, v2}, {u1, v2}};
            // A face rotation turns the texture in 90 degree steps.
            int turn = face.has("rotation") ? Math.floorMod(face.get("rotation").getAsInt() / 90, 4) : 0;
            double[] nn = NORMALS[f];
            // Fixed light toward (-0.45, 0.80, -0.65), divided by its length 1.124722 and mapped
            // to 0.78..1.0: the up face gets 0.78 + 0.22 × 0.80 / 1.124722 ≈ 0.936, north ≈ 0.907,
            // and down and every face turned away get 0.78.
            float shade = (float) (0.78 + 0.22 * Math.max(0, (nn[0] * -0.45 + nn[1] * 0.80 + nn[2] * -0.65) / 1.124722));
            List<Float> buf = out.computeIfAbsent(tex, k -> new ArrayList<>());
            // Corners 0, 1, 2 and 0, 2, 3 split the quad into two triangles, six vertices or 36
            // floats per face.
            for (int c : new int[] {0, 1, 2, 0, 2, 3}) {
                for (int k = 0; k < 3; k++) buf.add((float) (CORNERS[f][c][k] == 0 ? from[k] : to[k]));
                // The turn shifts which UV corner each position corner takes: rotation 90 gives
                // turn 1, so corner 0 takes uvs[1]; rotation -90 gives floorMod(-1, 4) = 3.
                float[] t = uvs[(c + turn) % 4];
                buf.add(t[0]); buf.add(t[1]); buf.add(shade);
            }
        }
        for (Map.Entry<Integer, List<Float>> e : out.entrySet()) {
            float[] v = new float[e.getValue().size()];
            for (int i = 0; i < v.length; i++) v[i] = e.getValue().get(i);
            n.batches.add(new ModernCosmeticMeshBridge.Batch(e.getKey(), v));
        }
    }

    /**
     * A missing key, a non-array or a short array leaves zeros in the missing places; every call
     * returns a new array.
     */
    private static double[] vec(JsonObject o, String key) {
        double[] v = new double[3];
        JsonElement e = o.get(key);
        if (e != null && e.isJsonArray()) for (int i = 0; i < 3 && i < e.getAsJsonArray().size(); i++) v[i] = e.getAsJsonArray().get(i).getAsDouble();
        return v;
    }

    /**
     * Missing or non-primitive values read as the empty string rather than null.
     */
    private static String str(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e != null && e.isJsonPrimitive() ? e.getAsString() : "";
    }
}
