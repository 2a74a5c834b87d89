// Stand-in for LWJGL 2's org.lwjgl.opengl.GL20: OpenGL 2.0 shaders; calls do nothing, new names count up, compile and link
// status answer 1 (GL_TRUE: succeeded).
package org.lwjgl.opengl;

import java.nio.FloatBuffer;

public class GL20 {
    public static final int GL_COMPILE_STATUS = 0x8B81, GL_CURRENT_PROGRAM = 0x8B8D, GL_FRAGMENT_SHADER = 0x8B30,
            GL_LINK_STATUS = 0x8B82, GL_VERTEX_SHADER = 0x8B31;

    public static String glGetProgramInfoLog(int program, int maxLength) { return ""; }
    public static String glGetShaderInfoLog(int shader, int maxLength) { return ""; }
    public static int glCreateProgram() { return GL11.newName(); }
    public static int glCreateShader(int type) { return GL11.newName(); }
    public static int glGetProgrami(int program, int pname) { return pname == GL_LINK_STATUS ? 1 : 0; }
    public static int glGetShaderi(int shader, int pname) { return pname == GL_COMPILE_STATUS ? 1 : 0; }
    public static int glGetUniformLocation(int program, CharSequence name) { return -1; }
    public static void glAttachShader(int program, int shader) {}
    public static void glCompileShader(int shader) {}
    public static void glDeleteProgram(int program) {}
    public static void glDeleteShader(int shader) {}
    public static void glLinkProgram(int program) {}
    public static void glShaderSource(int shader, CharSequence string) {}
    public static void glUniform1f(int location, float v0) {}
    public static void glUniform1i(int location, int v0) {}
    public static void glUniform2f(int location, float v0, float v1) {}
    public static void glUniform3(int location, FloatBuffer values) {}
    public static void glUniform3f(int location, float v0, float v1, float v2) {}
    public static void glUniformMatrix4(int location, boolean transpose, FloatBuffer matrices) {}
    public static void glUseProgram(int program) {}
}
