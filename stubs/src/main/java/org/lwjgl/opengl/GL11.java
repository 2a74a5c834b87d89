// Stand-in for LWJGL 2's org.lwjgl.opengl.GL11: OpenGL 1.1: the fixed-function GL calls; with no renderer each does nothing, except that the model-view transform and stack are kept for the text positions; queries answer 0/false/"" (but the stack depths and matrix mode) and generated names count up from 1.
package org.lwjgl.opengl;

import java.nio.ByteBuffer;
import java.nio.DoubleBuffer;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.util.ArrayDeque;
import java.util.Deque;

public class GL11 {
    public static final int GL_ALL_ATTRIB_BITS = 0xFFFFF, GL_ALPHA_TEST = 0xBC0, GL_ALPHA_TEST_FUNC = 0xBC1,
            GL_ALPHA_TEST_REF = 0xBC2, GL_AMBIENT = 0x1200, GL_AMBIENT_AND_DIFFUSE = 0x1602, GL_BLEND = 0xBE2,
            GL_BLEND_DST = 0xBE0, GL_BLEND_SRC = 0xBE1, GL_CLIENT_VERTEX_ARRAY_BIT = 0x2, GL_CLIP_PLANE0 = 0x3000,
            GL_CLIP_PLANE1 = 0x3001, GL_COLOR = 0x1800, GL_COLOR_ARRAY = 0x8076, GL_COLOR_BUFFER_BIT = 0x4000,
            GL_COLOR_MATERIAL = 0xB57, GL_COLOR_MATERIAL_FACE = 0xB55, GL_COLOR_MATERIAL_PARAMETER = 0xB56,
            GL_COMPILE = 0x1300, GL_CULL_FACE = 0xB44, GL_CURRENT_BIT = 0x1, GL_CURRENT_COLOR = 0xB00,
            GL_DEPTH_BUFFER_BIT = 0x100, GL_DEPTH_COMPONENT = 0x1902, GL_DEPTH_FUNC = 0xB74, GL_DEPTH_TEST = 0xB71,
            GL_DEPTH_WRITEMASK = 0xB72, GL_DIFFUSE = 0x1201, GL_DRAW_BUFFER = 0xC01, GL_ENABLE_BIT = 0x2000,
            GL_FALSE = 0, GL_FLAT = 0x1D00, GL_FLOAT = 0x1406, GL_FOG = 0xB60, GL_FRONT_AND_BACK = 0x408,
            GL_GREATER = 0x204, GL_LEQUAL = 0x203, GL_LIGHT0 = 0x4000, GL_LIGHT1 = 0x4001, GL_LIGHT2 = 0x4002,
            GL_LIGHTING = 0xB50, GL_LIGHTING_BIT = 0x40, GL_LIGHT_MODEL_AMBIENT = 0xB53, GL_LINEAR = 0x2601,
            GL_LINEAR_MIPMAP_LINEAR = 0x2703, GL_LINES = 0x1, GL_LINE_BIT = 0x4, GL_LINE_LOOP = 0x2,
            GL_LINE_SMOOTH = 0xB20, GL_LINE_SMOOTH_HINT = 0xC52, GL_LINE_STRIP = 0x3, GL_LINE_WIDTH = 0xB21,
            GL_MATRIX_MODE = 0xBA0, GL_MAX_TEXTURE_SIZE = 0xD33, GL_MODELVIEW = 0x1700, GL_MODELVIEW_MATRIX = 0xBA6,
            GL_MODELVIEW_STACK_DEPTH = 0xBA3, GL_NEAREST = 0x2600, GL_NICEST = 0x1102, GL_NORMALIZE = 0xBA1,
            GL_NORMAL_ARRAY = 0x8075, GL_NO_ERROR = 0, GL_ONE = 0x1, GL_ONE_MINUS_SRC_ALPHA = 0x303,
            GL_PACK_ALIGNMENT = 0xD05, GL_POINTS = 0x0, GL_POINT_BIT = 0x2, GL_POINT_SMOOTH = 0xB10,
            GL_POINT_SMOOTH_HINT = 0xC51, GL_POLYGON_BIT = 0x8, GL_POLYGON_OFFSET_FILL = 0x8037,
            GL_POSITION = 0x1203, GL_PROJECTION = 0x1701, GL_PROJECTION_MATRIX = 0xBA7,
            GL_PROJECTION_STACK_DEPTH = 0xBA4, GL_QUADS = 0x7, GL_QUAD_STRIP = 0x8, GL_READ_BUFFER = 0xC02,
            GL_RENDERER = 0x1F01, GL_REPEAT = 0x2901, GL_RGB = 0x1907, GL_RGB8 = 0x8051, GL_RGBA = 0x1908,
            GL_RGBA8 = 0x8058, GL_SCISSOR_BOX = 0xC10, GL_SCISSOR_TEST = 0xC11, GL_SHADE_MODEL = 0xB54,
            GL_SHININESS = 0x1601, GL_SMOOTH = 0x1D01, GL_SPECULAR = 0x1202, GL_SRC_ALPHA = 0x302,
            GL_STACK_OVERFLOW = 0x503, GL_STACK_UNDERFLOW = 0x504, GL_STENCIL_TEST = 0xB90, GL_TEXTURE = 0x1702,
            GL_TEXTURE_2D = 0xDE1, GL_TEXTURE_BINDING_2D = 0x8069, GL_TEXTURE_BIT = 0x40000,
            GL_TEXTURE_COORD_ARRAY = 0x8078, GL_TEXTURE_MAG_FILTER = 0x2800, GL_TEXTURE_MIN_FILTER = 0x2801,
            GL_TEXTURE_WRAP_S = 0x2802, GL_TEXTURE_WRAP_T = 0x2803, GL_TRANSFORM_BIT = 0x1000, GL_TRIANGLES = 0x4,
            GL_TRIANGLE_FAN = 0x6, GL_TRIANGLE_STRIP = 0x5, GL_UNPACK_ALIGNMENT = 0xCF5, GL_UNSIGNED_BYTE = 0x1401,
            GL_VERSION = 0x1F02, GL_VERTEX_ARRAY = 0x8074, GL_VIEWPORT = 0xBA2, GL_VIEWPORT_BIT = 0x800,
            GL_ZERO = 0x0;

    /** The model-view transform as far as drawn text needs it (x scale, y scale, x and y translation; rotations are not
     * followed), with its stack. Other matrices are not kept. */
    private static final Deque<float[]> MODEL_VIEWS = new ArrayDeque<>();
    private static float[] modelView = {1, 1, 0, 0};
    private static int matrixMode = GL_MODELVIEW;

    public static String glGetString(int name) { return ""; }
    public static boolean glGetBoolean(int pname) { return false; }
    public static boolean glIsEnabled(int cap) { return false; }
    public static float glGetFloat(int pname) { return 0; }
    /**
     * Uses up one name whatever range is, unlike OpenGL, which reserves range consecutive names
     * from the one returned and gives 0 for a range of 0; a later name can therefore equal list +
     * 1.
     */
    public static int glGenLists(int range) { return newName(); }
    public static int glGenTextures() { return newName(); }
    public static int glGetError() { return GL_NO_ERROR; }
    /**
     * The model-view stack's depth and the matrix mode are kept; the projection stack holds its one matrix; textures and render buffers
     * may be as large as a common card's (16384); other queries answer 0.
     */
    public static int glGetInteger(int pname) {
        return pname == GL_MAX_TEXTURE_SIZE || pname == GL30.GL_MAX_RENDERBUFFER_SIZE ? 16384 : pname == GL_MODELVIEW_STACK_DEPTH ? MODEL_VIEWS.size() + 1 : pname == GL_MATRIX_MODE ? matrixMode : pname == GL_PROJECTION_STACK_DEPTH ? 1 : 0;
    }
    public static void glAlphaFunc(int func, float ref) {}
    public static void glBegin(int mode) {}
    public static void glBindTexture(int target, int texture) {}
    public static void glBlendFunc(int sfactor, int dfactor) {}
    public static void glCallList(int list) {}
    public static void glClear(int mask) {}
    public static void glClearColor(float red, float green, float blue, float alpha) {}
    public static void glClipPlane(int plane, DoubleBuffer equation) {}
    public static void glColor3f(float red, float green, float blue) {}
    public static void glColor4d(double red, double green, double blue, double alpha) {}
    public static void glColor4f(float red, float green, float blue, float alpha) {}
    public static void glColorMask(boolean red, boolean green, boolean blue, boolean alpha) {}
    public static void glColorPointer(int size, int type, int stride, long pointerOffset) {}
    public static void glCopyTexImage2D(int target, int level, int internalFormat, int x, int y, int width, int height, int border) {}
    public static void glCopyTexSubImage2D(int target, int level, int xoffset, int yoffset, int x, int y, int width, int height) {}
    public static void glDeleteLists(int list, int range) {}
    public static void glDeleteTextures(int texture) {}
    public static void glDepthFunc(int func) {}
    public static void glDepthMask(boolean flag) {}
    public static void glDisable(int cap) {}
    public static void glDisableClientState(int cap) {}
    public static void glDrawArrays(int mode, int first, int count) {}
    public static void glEnable(int cap) {}
    public static void glEnableClientState(int cap) {}
    public static void glEnd() {}
    public static void glEndList() {}
    public static void glGetBoolean(int pname, ByteBuffer params) {}
    /** The model-view matrix (column-major, only its scale and translation); other queries leave params as they are. */
    public static void glGetFloat(int pname, FloatBuffer params) {
        if (pname != GL_MODELVIEW_MATRIX) return;
        float[] m = new float[16];
        m[0] = modelView[0];
        m[5] = modelView[1];
        m[10] = m[15] = 1;
        m[12] = modelView[2];
        m[13] = modelView[3];
        params.put(params.position(), m);
    }
    /**
     * Leaves params as they were, unlike OpenGL, which writes the value there; a GL_VIEWPORT read
     * gets back whatever the buffer held.
     */
    public static void glGetInteger(int pname, IntBuffer params) {}
    public static void glGetTexImage(int target, int level, int format, int type, IntBuffer pixels) {}
    public static void glHint(int target, int mode) {}
    public static void glLight(int light, int pname, FloatBuffer params) {}
    public static void glLightModel(int pname, FloatBuffer params) {}
    public static void glLineWidth(float width) {}
    public static void glLoadIdentity() { if (matrixMode == GL_MODELVIEW) modelView = new float[] {1, 1, 0, 0}; }
    public static void glMaterial(int face, int pname, FloatBuffer params) {}
    public static void glMaterialf(int face, int pname, float param) {}
    public static void glMatrixMode(int mode) { matrixMode = mode; }
    /**
     * Ignored even in model-view mode, unlike OpenGL, which multiplies the current matrix by m;
     * the kept transform misses it.
     */
    public static void glMultMatrix(FloatBuffer m) {}
    public static void glNewList(int list, int mode) {}
    public static void glNormal3f(float nx, float ny, float nz) {}
    public static void glNormalPointer(int type, int stride, long pointerOffset) {}
    public static void glOrtho(double left, double right, double bottom, double top, double zNear, double zFar) {}
    public static void glPixelStorei(int pname, int param) {}
    public static void glPointSize(float size) {}
    public static void glPolygonOffset(float factor, float units) {}
    public static void glPopAttrib() {}
    public static void glPopClientAttrib() {}
    /**
     * Popping an empty stack, or in another matrix mode, changes nothing, and glGetError still
     * answers GL_NO_ERROR, where OpenGL records GL_STACK_UNDERFLOW.
     */
    public static void glPopMatrix() { if (matrixMode == GL_MODELVIEW && !MODEL_VIEWS.isEmpty()) modelView = MODEL_VIEWS.pop(); }
    public static void glPushAttrib(int mask) {}
    public static void glPushClientAttrib(int mask) {}
    /**
     * The stack grows without limit, where OpenGL records GL_STACK_OVERFLOW once the model-view
     * stack is full; other modes push nothing.
     */
    public static void glPushMatrix() { if (matrixMode == GL_MODELVIEW) MODEL_VIEWS.push(modelView.clone()); }
    public static void glReadBuffer(int mode) {}
    public static void glReadPixels(int x, int y, int width, int height, int format, int type, ByteBuffer pixels) {}
    public static void glReadPixels(int x, int y, int width, int height, int format, int type, FloatBuffer pixels) {}
    public static void glReadPixels(int x, int y, int width, int height, int format, int type, IntBuffer pixels) {}
    public static void glReadPixels(int x, int y, int width, int height, int format, int type, long pixelsOffset) {}
    public static void glRotatef(float angle, float x, float y, float z) {}
    public static void glScalef(float x, float y, float z) { glScaled(x, y, z); }
    /**
     * z is ignored, as the kept transform has no z; scaling leaves the translation as it is, since
     * it acts on later coordinates only.
     */
    public static void glScaled(double x, double y, double z) {
        if (matrixMode != GL_MODELVIEW) return;
        modelView[0] *= (float) x;
        modelView[1] *= (float) y;
    }
    public static void glScissor(int x, int y, int width, int height) {}
    public static void glShadeModel(int mode) {}
    public static void glTexCoord2d(double s, double t) {}
    public static void glTexCoord2f(float s, float t) {}
    public static void glTexCoordPointer(int size, int type, int stride, long pointerOffset) {}
    public static void glTexImage2D(int target, int level, int internalformat, int width, int height, int border, int format, int type, ByteBuffer pixels) {}
    public static void glTexImage2D(int target, int level, int internalformat, int width, int height, int border, int format, int type, IntBuffer pixels) {}
    public static void glTexParameteri(int target, int pname, int param) {}
    public static void glTexSubImage2D(int target, int level, int xoffset, int yoffset, int width, int height, int format, int type, ByteBuffer pixels) {}
    /**
     * z is ignored; the step is scaled by the current scale, as in OpenGL when nothing rotates:
     * after glScaled(2, 2, 1), glTranslated(3, 1, 0) moves the kept translation by 6 and 2.
     */
    public static void glTranslated(double x, double y, double z) {
        if (matrixMode != GL_MODELVIEW) return;
        modelView[2] += (float) x * modelView[0];
        modelView[3] += (float) y * modelView[1];
    }
    public static void glTranslatef(float x, float y, float z) { glTranslated(x, y, z); }
    public static void glVertex2f(float x, float y) {}
    public static void glVertex3d(double x, double y, double z) {}
    public static void glVertex3f(float x, float y, float z) {}
    public static void glVertexPointer(int size, int type, int stride, long pointerOffset) {}
    public static void glViewport(int x, int y, int width, int height) {}

    private static int lastName;

    /** The next texture, list, buffer, query, shader, program or framebuffer name. */
    static synchronized int newName() {
        return ++lastName;
    }
}
