/*
 * Opens a LearningReplayScreen over the given parent screen, passing false for the overview and
 * true for the risk view.
 */
package de.dranetor.client.module.general;

import de.dranetor.client.gui.LearningReplayScreen;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiScreen;

public final class LearningReplay {
    public static void openOverview(GuiScreen parent) {
        Minecraft.func_71410_x().func_147108_a(new LearningReplayScreen(parent, false));
    }

    public static void openRisk(GuiScreen parent) {
        Minecraft.func_71410_x().func_147108_a(new LearningReplayScreen(parent, true));
    }

    private LearningReplay() { }
}
