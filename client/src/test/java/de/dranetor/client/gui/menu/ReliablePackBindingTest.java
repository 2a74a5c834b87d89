/*
 * Choosing the Modern layout with the full Reliable design must, within five ticks, copy the
 * shipped pack file into the folder from func_110612_e. The pack must also come first both in the
 * repository's func_110613_c list and in the options' field_151453_l.
 */
package de.dranetor.client.gui.menu;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;

import de.dranetor.client.Console;
import de.dranetor.client.TestGame;
import de.dranetor.client.module.ClientModule;

import net.minecraft.client.Minecraft;
import org.junit.jupiter.api.Test;

class ReliablePackBindingTest {
    @Test
    void theReliableDesignInstallsAndSelectsTheShippedPack() {
        Minecraft mc = TestGame.get();
        ClientModule.MENU_LAYOUT.set("Modern (5.0)");
        ClientModule.THEME_MODE.set("Komplettes Design");
        ClientModule.DESIGN_MOOD.set("Reliable");
        Console.run("tick 5");
        assertTrue(new File(mc.func_110438_M().func_110612_e(), ReliablePackBinding.FILE_NAME).isFile());
        assertEquals(ReliablePackBinding.FILE_NAME, mc.func_110438_M().func_110613_c().get(0).func_110515_d());
        assertEquals(ReliablePackBinding.FILE_NAME, mc.field_71474_y.field_151453_l.get(0));
    }
}
