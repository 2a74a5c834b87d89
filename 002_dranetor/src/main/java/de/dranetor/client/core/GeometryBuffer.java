/*
 * Uploads the vertex bytes of a filled WorldRenderer into a new GL buffer once, in the
 * constructor. draw() binds that buffer, sets one client-side pointer for each element of the
 * saved format, draws, and then restores the previous buffer binding and the pushed attribute
 * state. supported() and fixedFunction() tell callers when this path may be used. The GL buffer
 * lasts until delete() is called.
 */
package de.dranetor.client.core;

import net.minecraft.client.renderer.GlStateManager;
import net.minecraft.client.renderer.OpenGlHelper;
import net.minecraft.client.renderer.WorldRenderer;
import net.minecraft.client.renderer.vertex.VertexFormat;
import net.minecraft.client.renderer.vertex.VertexFormatElement;

import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL15;
import org.lwjgl.opengl.GL20;
import org.lwjgl.opengl.GLContext;

/**
 * Vertexdaten eines fertig befuellten WorldRenderer in einem eigenen Vertex Buffer Object,
 * gezeichnet ueber die Fixed-Function-Pipeline mit den Zeigern aus dem VertexFormat.
 */
public final class GeometryBuffer {
    /**
     * GL buffer name, vertex count and primitive mode copied from the source when the object was
     * built.
     */
    private final int id;
    private final int count;
    private final int mode;
    private final VertexFormat format;
    /**
     * Vertex count times the format's byte size, e.g. 4 vertices of 28 bytes give 112.
     */
    public final int bytes;

    /** true, wenn kein Shaderprogramm aktiv ist. */
    public static boolean fixedFunction() {
        // Without OpenGL 2.0 no shader program can be active, so the result is true; otherwise the
        // current program must be 0.
        return !GLContext.getCapabilities().OpenGL20 || GL11.glGetInteger(GL20.GL_CURRENT_PROGRAM) == 0;
    }

    public static boolean supported() {
        // Requires the helper's buffer check, OpenGL 1.5, RenderCompatibility.fastPath() and no
        // active shader program.
        return OpenGlHelper.func_176075_f() && GLContext.getCapabilities().OpenGL15
                && RenderCompatibility.fastPath() && fixedFunction();
    }

    public GeometryBuffer(WorldRenderer source) {
        format = source.func_178973_g();
        count = source.func_178989_h();
        mode = source.func_178979_i();
        bytes = count * format.func_177338_f();
        // The previous binding is restored in finally, so the caller's array buffer stays bound
        // even if the upload throws.
        int previous = GL11.glGetInteger(GL15.GL_ARRAY_BUFFER_BINDING);
        id = OpenGlHelper.func_176073_e();
        try {
            OpenGlHelper.func_176072_g(OpenGlHelper.field_176089_P, id);
            OpenGlHelper.func_176071_a(OpenGlHelper.field_176089_P, source.func_178966_f(),
                    OpenGlHelper.field_148826_e);
        } finally {
            OpenGlHelper.func_176072_g(OpenGlHelper.field_176089_P, previous);
        }
    }

    public void draw() {
        int previous = GL11.glGetInteger(GL15.GL_ARRAY_BUFFER_BINDING);
        // The client bit restores which arrays are enabled and their pointers. The current bit
        // restores the current colour, which drawing with a colour array can change.
        GL11.glPushClientAttrib(GL11.GL_CLIENT_VERTEX_ARRAY_BIT);
        GL11.glPushAttrib(GL11.GL_CURRENT_BIT);
        try {
            OpenGlHelper.func_176072_g(OpenGlHelper.field_176089_P, id);
            // Colour, normal and texture arrays on both texture units are switched off first, so
            // only the elements of this format are enabled.
            GL11.glDisableClientState(GL11.GL_COLOR_ARRAY);
            GL11.glDisableClientState(GL11.GL_NORMAL_ARRAY);
            OpenGlHelper.func_77472_b(OpenGlHelper.field_77476_b);
            GL11.glDisableClientState(GL11.GL_TEXTURE_COORD_ARRAY);
            OpenGlHelper.func_77472_b(OpenGlHelper.field_77478_a);
            GL11.glDisableClientState(GL11.GL_TEXTURE_COORD_ARRAY);
            for (int i = 0; i < format.func_177345_h(); i++) { // Vertexzeiger je Formatelement setzen
                VertexFormatElement e = format.func_177348_c(i);
                int type = e.func_177367_b().func_177397_c(), size = e.func_177370_d();
                int stride = format.func_177338_f();
                // While a buffer is bound, each pointer is a byte offset into it, taken from the
                // format's element offset.
                long offset = format.func_181720_d(i);
                switch (e.func_177375_c()) {
                    case POSITION: GL11.glVertexPointer(size, type, stride, offset); GL11.glEnableClientState(GL11.GL_VERTEX_ARRAY); break;
                    case NORMAL: GL11.glNormalPointer(type, stride, offset); GL11.glEnableClientState(GL11.GL_NORMAL_ARRAY); break;
                    case COLOR: GL11.glColorPointer(size, type, stride, offset); GL11.glEnableClientState(GL11.GL_COLOR_ARRAY); break;
                    case UV:
                        // The UV element's index picks the texture unit, e.g. index 1 selects the
                        // unit after field_77478_a.
                        OpenGlHelper.func_77472_b(OpenGlHelper.field_77478_a + e.func_177369_e());
                        GL11.glTexCoordPointer(size, type, stride, offset);
                        GL11.glEnableClientState(GL11.GL_TEXTURE_COORD_ARRAY);
                        break;
                    // Any other element type gets no pointer.
                    default: break;
                }
            }
            GL11.glDrawArrays(mode, 0, count);
        } finally {
            GL11.glPopAttrib();
            GL11.glPopClientAttrib();
            OpenGlHelper.func_176072_g(OpenGlHelper.field_176089_P, previous);
            // GL's current colour was popped under GlStateManager, so its cached colour may no
            // longer match.
            GlStateManager.func_179117_G(); // Farb-Cache des GlStateManager zuruecksetzen
        }
    }

    public void delete() {
        // After this the buffer name is freed, and draw() must not be called again.
        OpenGlHelper.func_176074_g(id);
    }
}
