/*
 * Writes a crash report whose stack trace passes through the Zoom module, plus a remembered file
 * naming Keystrokes, then drives a new CrashGuard through two ticks with chat captured. On the
 * first tick the guard must read the newest report, turn zoom off and store the report's file name
 * in SEEN. At tick 90 it must print four chat lines naming both modules and delete the remembered
 * file. finally restores the chat printer and deletes the report.
 */
package de.dranetor.client.module;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import de.dranetor.client.Console;
import de.dranetor.client.TestGame;
import de.dranetor.client.core.Module;
import de.dranetor.client.core.SafeEvents;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiNewChat;
import net.minecraft.util.EnumChatFormatting;
import net.minecraftforge.fml.common.gameevent.TickEvent;
import org.junit.jupiter.api.Test;

class CrashGuardTest {
    @Test
    void turnsOffTheModuleInTheNewestCrashReportAndTellsWhatWasTurnedOff() throws Exception {
        Minecraft mc = TestGame.get();
        Module zoom = Console.module("zoom");
        zoom.setEnabled(true);
        File reports = new File(mc.field_71412_D, "crash-reports");
        reports.mkdirs();
        File report = new File(reports, "crash-2026-01-01_10.00.00-client.txt");
        Files.writeString(report.toPath(), "---- Minecraft Crash Report ----\njava.lang.NullPointerException\n"
                + "\tat net.minecraft.client.Minecraft.func_71407_l(Minecraft.java:1)\n"
                + "\tat de.dranetor.client.module.general.Zoom$1.run(Zoom.java:12)\n"
                + "\tat de.dranetor.client.core.SafeEvents.post(SafeEvents.java:3)\n");
        // The remembered file gets one tab-separated line starting with Keystrokes; the guard
        // names that module in its message and deletes the file once it has told it.
        File remembered = SafeEvents.rememberFile();
        Files.writeString(remembered.toPath(), "Keystrokes\tHUD\n", StandardCharsets.UTF_8);
        // SEEN is cleared so the report written above counts as not yet handled.
        CrashGuard.SEEN.set("");
        List<String> chat = new ArrayList<>();
        Consumer<String> old = GuiNewChat.printer;
        // Chat lines are captured with formatting codes stripped, so the text checks below compare
        // plain words.
        GuiNewChat.printer = line -> chat.add(EnumChatFormatting.func_110646_a(line));
        try {
            // the guard of a new start: it reads the reports on its first tick and tells after joining
            CrashGuard guard = new CrashGuard();
            mc.field_71439_g.field_70173_aa = 1;
            guard.onTick(new TickEvent.ClientTickEvent(TickEvent.Phase.END));
            assertFalse(zoom.isEnabled());
            assertEquals(report.getName(), CrashGuard.SEEN.get());
            // The messages are printed on this later tick, not on the first; the chat checks after
            // finally pass only if this second tick prints them.
            mc.field_71439_g.field_70173_aa = 90;
            guard.onTick(new TickEvent.ClientTickEvent(TickEvent.Phase.END));
        } finally {
            GuiNewChat.printer = old;
            report.delete();
            zoom.setEnabled(false);
        }
        // Four lines are expected: the first names Zoom from the stack trace, and the third names
        // Keystrokes from the remembered file, in either language.
        assertEquals(4, chat.size(), chat.toString());
        assertTrue(chat.get(0).contains("Zoom"), chat.get(0));
        assertTrue(chat.get(2).endsWith("Keystrokes. You can turn it back on in the modules.")
                || chat.get(2).contains(": Keystrokes. Du kannst"), chat.get(2));
        // The remembered file must be gone once its content has been told.
        assertFalse(remembered.exists());
    }
}
