/*
 * Turns a JSON mesh into per-texture triangle lists. load() reads named 3D points, then for each
 * textured face checks its vertex and UV references and scales the UVs by the texture size. It
 * then gets the face normal from normal(), projects the polygon to 2D and clips ears with cross()
 * until only triangles remain. Each texture's triangles become one Batch, in the order the
 * textures are first used. Any bad value, reference or polygon throws IllegalArgumentException, so
 * a mesh either loads completely or not at all.
 */
package de.dranetor.client.module.general;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Triangulates the polygon faces of a mesh by ear clipping into per-texture
 * vertex batches. Degenerate or self-intersecting polygons are rejected.
 */
final class CosmeticMesh {
    /** Vertices are stored as x, y, z, u, v, shade per vertex. */
    static final class Batch {
        /**
         * vertices holds 18 floats per triangle, six per vertex.
         */
        final int texture; final float[] vertices;
        Batch(int texture, List<Float> values) {
            this.texture = texture; vertices = new float[values.size()];
            for (int i = 0; i < vertices.length; i++) vertices[i] = values.get(i);
        }
    }

    /**
     * A read-only view; the batch lists are filled only inside load().
     */
    final List<Batch> batches;
    /**
     * Total number of triangles over all batches; a polygon with n vertices adds n - 2.
     */
    final int triangles;
    private CosmeticMesh(List<Batch> batches, int triangles) {
        this.batches = Collections.unmodifiableList(batches);
        this.triangles = triangles;
    }

    static CosmeticMesh load(JsonObject mesh, List<double[]> textureSizes) {
        Map<String, double[]> points = new LinkedHashMap<String, double[]>();
        for (Map.Entry<String, JsonElement> v : mesh.getAsJsonObject("vertices").entrySet())
            points.put(v.getKey(), vector(v.getValue().getAsJsonArray(), 3));
        // The limit is checked only after all points have been parsed.
        if (points.size() > 100000) throw new IllegalArgumentException("Too many mesh vertices");
        Map<Integer, List<Float>> buffers = new LinkedHashMap<Integer, List<Float>>();
        int triangles = 0;
        for (Map.Entry<String, JsonElement> entry : mesh.getAsJsonObject("faces").entrySet()) {
            JsonObject f = entry.getValue().getAsJsonObject();
            // A face with no texture, or a null texture, adds nothing.
            if (!f.has("texture") || f.get("texture").isJsonNull()) continue;
            int texture = f.get("texture").getAsInt();
            if (texture < 0 || texture >= textureSizes.size())
                throw new IllegalArgumentException("Invalid mesh texture");
            double[] size = textureSizes.get(texture);
            if (size[0] <= 0 || size[1] <= 0)
                throw new IllegalArgumentException("Invalid texture size");
            JsonArray ids = f.getAsJsonArray("vertices");
            if (ids.size() < 3 || ids.size() > 128)
                throw new IllegalArgumentException("Invalid polygon size");
            List<double[]> p = new ArrayList<double[]>(), uv = new ArrayList<double[]>();
            Set<String> seen = new HashSet<String>();
            for (JsonElement id : ids) {
                // Each id must be new within this face and must exist both in the point map and in
                // the face's uv object.
                String key = id.getAsString();
                if (!seen.add(key) || !points.containsKey(key)
                        || !f.getAsJsonObject("uv").has(key))
                    throw new IllegalArgumentException("Invalid mesh vertex/UV reference");
                p.add(points.get(key));
                double[] q = vector(f.getAsJsonObject("uv").getAsJsonArray(key), 2);
                // Dividing by the texture size scales the UVs, e.g. u = 8 on a width of 64 becomes
                // 0.125.
                q[0] /= size[0]; q[1] /= size[1];
                uv.add(q);
            }
            double[] n = normal(p);
            // project onto the plane of the two axes least aligned with the normal
            int drop = Math.abs(n[0]) > Math.abs(n[1]) ? 0 : 1;
            // Drops the axis with the largest normal component. For n = (0.1, 0.2, 0.97), drop
            // becomes 1 and then 2, which leaves u = x and v = y.
            if (Math.abs(n[2]) > Math.abs(n[drop])) drop = 2;
            int u = (drop + 1) % 3, v = (drop + 2) % 3;
            // Shoelace sum, giving twice the signed area in the projected plane. Its sign sets the
            // winding that every later cross test is multiplied by.
            double area = 0;
            for (int i = 0; i < p.size(); i++) {
                double[] a = p.get(i), b = p.get((i + 1) % p.size());
                area += a[u] * b[v] - a[v] * b[u];
            }
            double sign = Math.signum(area);
            // An area near zero means the projected points are collinear or coincide.
            if (Math.abs(area) < 1.0e-9) throw new IllegalArgumentException("Degenerate mesh polygon");
            List<Integer> remaining = new ArrayList<Integer>();
            for (int i = 0; i < p.size(); i++) remaining.add(i);
            List<Float> out = buffers.get(texture);
            if (out == null) { out = new ArrayList<Float>(); buffers.put(texture, out); }
            while (remaining.size() > 2) {
                boolean clipped = false;
                for (int i = 0; i < remaining.size(); i++) {
                    int a = remaining.get((i + remaining.size() - 1) % remaining.size());
                    int b = remaining.get(i), c = remaining.get((i + 1) % remaining.size());
                    // Skips reflex or flat corners: once multiplied by sign, a convex corner must
                    // be positive beyond the 1e-10 tolerance.
                    if (sign * cross(p.get(a), p.get(b), p.get(c), u, v) <= 1.0e-10) continue;
                    boolean contains = false;
                    // Any other remaining vertex inside the candidate triangle, or on one of its
                    // edges within the tolerance, blocks this ear.
                    for (int k : remaining) if (k != a && k != b && k != c
                            && sign * cross(p.get(a), p.get(b), p.get(k), u, v) >= -1.0e-10
                            && sign * cross(p.get(b), p.get(c), p.get(k), u, v) >= -1.0e-10
                            && sign * cross(p.get(c), p.get(a), p.get(k), u, v) >= -1.0e-10) {
                        contains = true; break;
                    }
                    if (contains) continue;
                    // Takes the dot product of the unit normal with (-0.45, 0.80, -0.65) and
                    // divides it by that vector's length, 1.124722, so shade ranges from 0.78 to
                    // 1.0. For example, n = (0, 1, 0) gives 0.78 + 0.22 × 0.711 ≈ 0.936.
                    float shade = (float) (0.78 + 0.22 * Math.max(0, (n[0] * -0.45 + n[1] * 0.80
                            + n[2] * -0.65) / 1.124722));
                    // Writes the corners in the order a, b, c, each as x, y, z, u, v, shade.
                    for (int k : new int[]{a, b, c}) {
                        for (double value : p.get(k)) out.add((float) value);
                        out.add((float) uv.get(k)[0]); out.add((float) uv.get(k)[1]);
                        out.add(shade);
                    }
                    triangles++;
                    // Removing b shrinks the polygon by one vertex, and the next scan starts again
                    // from the first remaining vertex.
                    remaining.remove(i); clipped = true; break;
                }
                // A full pass that finds no ear is reported as self-intersection.
                if (!clipped) throw new IllegalArgumentException("Self-intersecting mesh polygon");
            }
        }
        List<Batch> batches = new ArrayList<Batch>();
        // The LinkedHashMap keeps the textures in first-use order.
        for (Map.Entry<Integer, List<Float>> b : buffers.entrySet())
            batches.add(new Batch(b.getKey(), b.getValue()));
        return new CosmeticMesh(batches, triangles);
    }

    private static double cross(double[] a, double[] b, double[] c, int u, int v) {
        // Twice the signed area of triangle a, b, c in the u/v plane; it is positive when c lies
        // to the left of the line from a to b.
        return (b[u] - a[u]) * (c[v] - a[v]) - (b[v] - a[v]) * (c[u] - a[u]);
    }

    /**
     * Newell's method: sums the edge terms for each axis, then scales the result to unit length. A
     * length near zero throws.
     */
    private static double[] normal(List<double[]> p) {
        double[] n = new double[3];
        for (int i = 0; i < p.size(); i++) {
            double[] a = p.get(i), b = p.get((i + 1) % p.size());
            n[0] += (a[1] - b[1]) * (a[2] + b[2]);
            n[1] += (a[2] - b[2]) * (a[0] + b[0]);
            n[2] += (a[0] - b[0]) * (a[1] + b[1]);
        }
        double length = Math.sqrt(n[0] * n[0] + n[1] * n[1] + n[2] * n[2]);
        if (length < 1.0e-9) throw new IllegalArgumentException("Degenerate mesh face");
        for (int i = 0; i < 3; i++) n[i] /= length;
        return n;
    }

    private static double[] vector(JsonArray a, int dimensions) {
        // Rejects a missing array, or one of the wrong length, before any element is read.
        if (a == null || a.size() != dimensions)
            throw new IllegalArgumentException("Invalid mesh vector");
        double[] result = new double[dimensions];
        for (int i = 0; i < dimensions; i++) {
            result[i] = a.get(i).getAsDouble();
            // NaN and infinite coordinates are refused here.
            if (Double.isNaN(result[i]) || Double.isInfinite(result[i]))
                throw new IllegalArgumentException("Non-finite mesh value");
        }
        return result;
    }
}
