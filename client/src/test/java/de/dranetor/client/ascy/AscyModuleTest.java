package de.dranetor.client.ascy;

import static org.junit.jupiter.api.Assertions.assertTrue;

import de.dranetor.client.Console;
import de.dranetor.client.TestGame;
import de.dranetor.client.setting.ButtonSetting;

import net.minecraft.client.Minecraft;
import org.junit.jupiter.api.Test;

/** Ascy: the companion's window opens from the module's page. */
class AscyModuleTest {
    @Test
    void theWindowOpensFromTheModulesPage() {
        Minecraft mc = TestGame.get();
        AscyModule m = Console.module("ascy");
        try {
            ((ButtonSetting) (Object) Console.setting(m, "window")).press();
            assertTrue(mc.field_71462_r instanceof AscyScreen, String.valueOf(mc.field_71462_r));
        } finally {
            mc.func_147108_a(null);
        }
    }
}
