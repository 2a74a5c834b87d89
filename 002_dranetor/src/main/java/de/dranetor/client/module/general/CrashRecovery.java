/*
 * Runs the game's frame body through reflection so that a throwable escaping it can be caught, and
 * either recovers to a menu screen or rethrows it. The frame method catches and unwraps the
 * failure, eligible decides whether it may be recovered from, recover writes a crash report and
 * tears down the world, and raise rethrows anything not handled. The time of the last recovery is
 * shared static state that both the eligibility check and recover use.
 */
package de.dranetor.client.module.general;

import de.dranetor.client.core.BwLog;
import de.dranetor.client.core.Category;
import de.dranetor.client.core.Lang;
import de.dranetor.client.core.Module;
import de.dranetor.client.gui.CrashRecoveryScreen;
import de.dranetor.client.setting.BoolSetting;
import de.dranetor.client.setting.InfoSetting;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Collections;
import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.GlStateManager;
import net.minecraft.crash.CrashReport;
import net.minecraft.util.ReportedException;
import net.minecraftforge.fml.relauncher.ReflectionHelper;

/**
 * Emergency return-to-menu. The client invokes Minecraft's native frame body
 * ({@code runGameLoop()}) reflectively so exceptions thrown in it can be caught.
 *
 * Recovery only happens after a {@link RuntimeException}, never after an
 * {@link Error} or any failure mentioning OpenGL, and at most once every ten
 * minutes. A crash report is written before leaving the world; everything else
 * is rethrown.
 */
public final class CrashRecovery extends Module {
    final static BoolSetting ON = (BoolSetting) new BoolSetting("enabledState", "Aktiv", false)
            .hidden();
    /**
     * Looked up once on the first frame and reused; the array names the two method names tried.
     */
    private static Method loop;
    private static long recoveredAt;

    public CrashRecovery() {
        super("crashrecovery", "Zum Menü nach Fehlern",
                "Bei abfangbaren Spielfehlern ohne Neustart zurück ins Menü", Category.CLIENT);
    }

    @Override
    public void init() {
        bindEnabled(ON::get, ON::set);
        add(new InfoSetting("scope", "Wiederherstellung", () -> Collections.singletonList(Lang.tr(
                "Beendet die laufende Verbindung/Welt. Kein Schutz bei Speicher- oder Treiberfehlern.",
                "Closes the current connection/world. Does not recover memory or driver errors."))).boxed());
    }

    public static void frame(final Minecraft mc) {
        try {
            if (loop == null) {
                loop = ReflectionHelper.findMethod(Minecraft.class, mc,
                        new String[] { "runGameLoop", "func_71411_J" }, new Class[0]);
                loop.setAccessible(true);
            }
            loop.invoke(mc);
        } catch (final InvocationTargetException wrapped) {
            final Throwable c = wrapped.getCause();
            if (!recover(mc, c))
                raise(c);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Native game loop unavailable", e);
        }
    }

    /**
     * Whether an error may be recovered from: a RuntimeException with no Error
     * and no OpenGL message among its first 16 causes, and no recovery in the
     * last ten minutes.
     */
    public static boolean eligible(final Throwable error, final long now, final long previous) {
        // previous 0 means no earlier recovery. With now at 1 000 000 and previous at 500 000 the
        // gap is 500 000 ms, under 600 000, so it is refused.
        if (!(error instanceof RuntimeException)
                || (previous != 0L && now - previous < 600_000L))
            return false;
        Throwable c = error;
        // The 16-step limit also ends the walk on a cause chain that loops back on itself.
        for (int i = 0; i < 16 && c != null; i++, c = c.getCause()) {
            if (c instanceof Error)
                return false;
            String m = c.getMessage();
            if (m != null && m.toLowerCase(Locale.ROOT).contains("opengl"))
                return false;
        }
        return true;
    }

    private static boolean recover(final Minecraft mc, final Throwable error) {
        final long now = System.currentTimeMillis();
        // Declining while CrashRecoveryScreen is shown keeps a failure on that screen from
        // recovering into itself again.
        if (!ON.on() || !eligible(error, now, recoveredAt)
                || mc.field_71462_r instanceof CrashRecoveryScreen)
            return false;
        // Stamped before the attempt, so a recovery that fails partway still starts the ten-minute
        // wait.
        recoveredAt = now;
        // The report is written before any teardown; if the folder or file cannot be written,
        // false sends the original error on to raise.
        try {
            final CrashReport report = error instanceof ReportedException
                    ? ((ReportedException) error).func_71575_a()
                    : CrashReport.func_85055_a(error, "Ascend frame recovery");
            final File dir = new File(mc.field_71412_D, "crash-reports");
            if (!dir.isDirectory() && !dir.mkdirs())
                return false;
            final File file = new File(dir, "ascend-recovery-" + now + ".txt");
            if (!report.func_147149_a(file))
                return false;
            BwLog.LOG.error("Recoverable frame exception; leaving current world", error);
            if (mc.field_71441_e != null)
                mc.field_71441_e.func_72882_A();
            mc.func_71403_a(null);
            mc.func_71364_i();
            GlStateManager.func_179117_G();
            mc.func_147108_a(new CrashRecoveryScreen(file));
            return true;
        } catch (final Throwable recoveryFailed) {
            BwLog.LOG.error("Frame recovery failed", recoveryFailed);
            return false;
        }
    }

    /**
     * Errors and RuntimeExceptions keep their type; checked throwables are wrapped so frame needs
     * no throws clause.
     */
    private static void raise(final Throwable error) {
        if (error instanceof Error)
            throw (Error) error;
        if (error instanceof RuntimeException)
            throw (RuntimeException) error;
        throw new RuntimeException(error);
    }
}
