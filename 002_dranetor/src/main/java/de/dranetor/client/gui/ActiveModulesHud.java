/*
 * A HUD panel listing toggleable modules, each with a coloured dot and a translated AN/AUS status.
 * modules() rebuilds the list on every call, and width, height and render each call it. When
 * ACTIVE_MODE has index 1 the list holds only enabled modules. The width fits the longest
 * translated name plus the width of "AUS" and 24 px of padding.
 */
package de.dranetor.client.gui;

import de.dranetor.client.core.HudElement;
import de.dranetor.client.core.Lang;
import de.dranetor.client.core.Module;
import de.dranetor.client.core.ModuleManager;
import de.dranetor.client.module.ClientModule;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;

/**
 * Zeigt die umschaltbaren Module als Liste. Erscheint nur, solange kein Bildschirm offen und die
 * Debug-Anzeige aus ist. {@link ClientModule#ACTIVE_MODE} schaltet um zwischen allen Modulen
 * (aktiv grün / inaktiv grau) und nur den aktiven.
 */
public final class ActiveModulesHud extends HudElement {

    /**
     * Row height in pixels, used for both the panel height and the step between rows.
     */
    private static final int ROW = 11;

    public ActiveModulesHud() {
        super("activeModules", "Modul-Status", 0.93f, 0.02f, 0, 0);
    }

    @Override
    public boolean shouldRender() {
        Minecraft mc = Minecraft.func_71410_x();
        // Hidden while any screen is open or the debug overlay is on, even when the list setting
        // is enabled.
        return ClientModule.ACTIVE_LIST.on()
                && mc.field_71462_r == null
                && !mc.field_71474_y.field_74330_P;
    }

    @Override
    public boolean isEditable() {
        // Depends only on the list setting, without the screen or debug checks from shouldRender.
        return ClientModule.ACTIVE_LIST.on();
    }

    private static List<Module> modules() {
        // Index 1 means only enabled modules; any other index shows all toggleable ones.
        boolean onlyActive = ClientModule.ACTIVE_MODE.index() == 1;
        List<Module> out = new ArrayList<>();
        for (Module m : ModuleManager.all()) {
            if (!m.isToggleable()) continue;
            if (onlyActive && !m.isEnabled()) continue;
            out.add(m);
        }
        return out;
    }

    private static String status(Module m) {
        return Lang.t(m.isEnabled() ? "AN" : "AUS");
    }

    @Override
    public boolean hasBackground() {
        return true;
    }

    @Override
    public int width(boolean preview) {
        // At least 60 px; e.g. a name 50 px wide plus "AUS" at 18 px gives 50 + 18 + 24 = 92.
        int w = 60;
        for (Module m : modules()) {
            w = Math.max(w, Render.width(Lang.t(m.name)) + Render.width(Lang.t("AUS")) + 24);
        }
        return w;
    }

    @Override
    public int height(boolean preview) {
        // Keeps room for one row when the list is empty, so the "None active" text fits: 1 * 11 +
        // 6 = 17.
        return Math.max(1, modules().size()) * ROW + 6;
    }

    @Override
    public void render(float x, float y, boolean preview) {
        List<Module> list = modules();
        int w = width(preview);
        int h = height(preview);
        int accent = Theme.accent();
        panel(x, y, w, h, Theme.r(5), bg(150));
        Render.accentBar(x, y, w, h, Theme.r(5), accent, Theme.accent2());

        if (list.isEmpty()) {
            Render.text("\u00a77" + Lang.tr("Keine aktiv", "None active"), x + 8, y + 4, 0xffffffff);
            return;
        }
        float ry = y + 4;
        for (Module m : list) {
            boolean on = m.isEnabled();
            // Green dot and text for enabled modules, grey for disabled ones.
            int status = on ? 0xff4ade80 : 0xff5c5f6e;
            Render.circle(x + 9, ry + 3.5f, 2.5f, status);
            Render.text(Lang.t(m.name), x + 15, ry, on ? 0xffffffff : 0xff9a9caa, true);
            String s = status(m);
            // The status is right-aligned 5 px in from the panel's right edge.
            Render.text(s, x + w - 5 - Render.width(s), ry, on ? 0xff4ade80 : 0xff6c6f7e, true);
            ry += ROW;
        }
    }
}
