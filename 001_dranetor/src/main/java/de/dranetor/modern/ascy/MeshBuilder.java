/*
 * Records geometry through an immediate-mode style API and stores each finished shape as a flat
 * float array of triangles. Callers reserve ids with allocate, open a shape with beginShape, emit
 * primitives with begin, vertex and end around push, pop and the transform calls, and close it
 * with endShape. Each vertex takes ten floats (position, normal, RGBA), so each triangle adds
 * thirty. All state is static and shared, so only one shape is built at a time.
 */
package de.dranetor.modern.ascy;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Vector3f;

/** Builds triangle arrays from strip and fan primitives under a matrix stack. */
final class MeshBuilder {
    static final int COMPILE = 1, STRIP = 2, FAN = 3;
    private static final Map<Integer, float[]> SHAPES = new LinkedHashMap<>();
    private static final ArrayDeque<Matrix4f> STACK = new ArrayDeque<>();
    private static Matrix4f matrix = new Matrix4f();
    private static final List<float[]> primitive = new ArrayList<>();
    private static final List<Float> triangles = new ArrayList<>();
    private static float r = 1, g = 1, b = 1, a = 1, nx, ny = 1, nz;
    private static int shape, mode, next = 1;

    /**
     * Returns the first of count consecutive ids; ids start at 1 and are never handed out twice.
     */
    static int allocate(int count) {int first = next; next += count; return first;}
    static void beginShape(int id, int compile) {
        if(compile != COMPILE || mode != 0) throw new IllegalStateException("Mesh compile state");
        // Each shape starts from an identity transform, an empty stack, opaque white and an up
        // normal, so nothing carries over from the previous shape.
        shape = id; triangles.clear(); STACK.clear(); matrix.identity(); color(1,1,1,1); normal(0,1,0);
    }
    static void endShape() {
        // Fails while a primitive is open or a push lacks its pop; reusing an id replaces the
        // older mesh.
        if(mode != 0 || !STACK.isEmpty()) throw new IllegalStateException("Unbalanced geometry");
        float[] values = new float[triangles.size()]; for(int i = 0; i < values.length; i++) values[i] = triangles.get(i);
        SHAPES.put(shape, values);
    }
    static float[] shape(int id) {float[] mesh = SHAPES.get(id); if(mesh == null) throw new IllegalArgumentException("Unknown Ascy shape: " + id); return mesh;}
    static Collection<float[]> shapes() {return Collections.unmodifiableCollection(SHAPES.values());}

    static void begin(int primitiveMode) {
        if(mode != 0 || primitiveMode != STRIP && primitiveMode != FAN) throw new IllegalArgumentException("Primitive");
        mode = primitiveMode; primitive.clear();
    }
    static void end() {
        // A fan of n vertices gives n-2 triangles around vertex 0; a strip is read in pairs, each
        // quad (i, i+1, i+3, i+2) split in two, so six vertices give four triangles and an odd
        // trailing vertex is dropped.
        if(mode == FAN) for(int i = 1; i + 1 < primitive.size(); i++) triangle(0, i, i + 1);
        else if(mode == STRIP) for(int i = 0; i + 3 < primitive.size(); i += 2) {triangle(i, i + 1, i + 3); triangle(i, i + 3, i + 2);}
        else throw new IllegalStateException("No primitive");
        mode = 0; primitive.clear();
    }

    /**
     * Non-finite values are caught here at emission, so a bad vertex makes end throw rather than
     * vertex.
     */
    private static void triangle(int x, int y, int z) { for(int i : new int[] {x, y, z}) for(float value : primitive.get(i)) {if(!Float.isFinite(value)) throw new IllegalArgumentException("Nonfinite Ascy geometry"); triangles.add(value);} }
    static void vertex(float x, float y, float z) {
        if(mode == 0) throw new IllegalStateException("No primitive");
        // Position uses the full matrix and the normal its normal matrix; a zero normal stays
        // unnormalized. The current colour and normal are copied in, so later changes don't reach
        // this vertex.
        Vector3f p = matrix.transformPosition(new Vector3f(x, y, z));
        Vector3f n = matrix.normal(new Matrix3f()).transform(new Vector3f(nx, ny, nz));
        if(n.lengthSquared() > 0) n.normalize();
        primitive.add(new float[] {p.x, p.y, p.z, n.x, n.y, n.z, r, g, b, a});
    }
    static void normal(float x, float y, float z) {nx = x; ny = y; nz = z;}
    static void color(float red, float green, float blue, float alpha) {r = red; g = green; b = blue; a = alpha;}
    /**
     * push saves a copy, and pop makes that copy current; popping an empty stack throws
     * NoSuchElementException from ArrayDeque.
     */
    static void push() {STACK.push(new Matrix4f(matrix));}
    static void pop() {matrix = STACK.pop();}
    static void translate(float x, float y, float z) {matrix.translate(x, y, z);}
    static void scale(float x, float y, float z) {matrix.scale(x, y, z);}
    /**
     * angle is given in degrees.
     */
    static void rotate(float angle, float x, float y, float z) {matrix.rotate((float)Math.toRadians(angle), x, y, z);}
    private MeshBuilder() {}
}
