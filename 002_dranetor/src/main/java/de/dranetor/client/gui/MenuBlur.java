package de.dranetor.client.gui;

import de.dranetor.client.core.BwLog;
import de.dranetor.client.module.ClientModule;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.OpenGlHelper;
import net.minecraft.util.ResourceLocation;
import net.minecraftforge.fml.relauncher.ReflectionHelper;

/**
 * Weichzeichner für Menüs: lädt Minecrafts Blur-Shader hinter geöffneten Menüs.
 */
public final class MenuBlur
{
    private static final ResourceLocation BLUR =
        new ResourceLocation("shaders/post/blur.json");

    /** Ob der Blur-Shader von hier geladen wurde. */
    private static boolean active;

    private MenuBlur() { }

    /**
     * Blur an: nur in der Welt, mit aktivem Modul, Shader-Unterstützung und wenn noch
     * kein anderer Shader läuft. Der Radius kommt aus ClientModule.BLUR_STRENGTH.
     */
    public static void start()
    {
        Minecraft mc = Minecraft.func_71410_x();
        try
        {
            // The active flag stops a second load. The blur is also skipped without shader
            // support, outside a world, or while another shader is already running, so that shader
            // is never replaced.
            if (active || !ClientModule.BLUR.on() || !OpenGlHelper.field_148824_g
                || mc.field_71441_e == null || mc.field_71460_t.func_147702_a())
                return;

            mc.field_71460_t.func_175069_a(BLUR);
            // This is only reached if loading did not throw. On failure the flag stays false, and
            // stop() then leaves the renderer alone.
            active = true;
            setRadius(mc, (float) ClientModule.BLUR_STRENGTH.value());
        }
        catch (Throwable t)
        {
            BwLog.LOG.warn("Menü-Unschärfe nicht verfügbar: " + t);
        }
    }

    /**
     * Setzt die Radius-Uniform in allen Pässen des Blur-Shaders per Reflection.
     */
    private static void setRadius(Minecraft mc, float radius)
    {
        try
        {
            net.minecraft.client.shader.ShaderGroup group = mc.field_71460_t.func_147706_e();
            java.lang.reflect.Field fldShaders =
                ReflectionHelper.findField(net.minecraft.client.shader.ShaderGroup.class,
                    "field_148031_d", "listShaders");
            @SuppressWarnings("unchecked")
            java.util.List<net.minecraft.client.shader.Shader> list =
                (java.util.List<net.minecraft.client.shader.Shader>) fldShaders.get(group);
            for (net.minecraft.client.shader.Shader s : list)
            {
                net.minecraft.client.shader.ShaderUniform u =
                    s.func_148043_c().func_147991_a("Radius");
                // Passes without a Radius uniform are skipped.
                if (u != null) u.func_148090_a(radius);
            }
        }
        catch (Throwable e) { /* Radius bleibt beim Standardwert */ }
    }

    /** Eigenen Blur abschalten. */
    public static void stop()
    {
        // Only a shader loaded by start() is switched off; other shaders are left alone.
        if (!active) return;
        // The flag is cleared before the call, so a failure cannot leave it stuck on and block the
        // next start().
        active = false;
        try { Minecraft.func_71410_x().field_71460_t.func_181022_b(); }
        catch (Throwable e) { /* egal */ }
    }
}
