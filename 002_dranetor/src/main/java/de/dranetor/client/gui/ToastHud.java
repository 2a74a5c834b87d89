/*
 * Shows one short-lived banner on the HUD, either a module ON/OFF toggle or a coloured notice. All
 * state is static, so calls from anywhere replace the single banner, log it in
 * `NotificationHistory` and restart its timer. Rendering fades the banner in and out over the set
 * duration.
 */
package de.dranetor.client.gui;

import de.dranetor.client.core.HudElement;
import de.dranetor.client.core.Lang;
import de.dranetor.client.core.NotificationHistory;
import de.dranetor.client.module.Accessibility;
import de.dranetor.client.module.ClientModule;

import net.minecraft.client.Minecraft;

public final class ToastHud extends HudElement {
    private static final long DURATION = 1600;
    private static long duration = DURATION;
    private static String text = ""; private static boolean on; private static int noticeColor; private static long shownAt;
    public ToastHud() { super("toast","Umschalt-Meldung",0.5f,0.72f,0,0); }
    /**
     * A `noticeColor` of 0 selects the toggle layout with its ON/OFF label.
     */
    public static void show(String module, boolean enabled) { text=Lang.t(module); NotificationHistory.record(Lang.tr("Module","Modules"), text+" · "+Lang.t(enabled?"AN":"AUS")); on=enabled; noticeColor=0; duration=DURATION; shownAt=System.currentTimeMillis(); }
    /** Deutliche Meldung in einer Signalfarbe. */
    public static void notice(String message, int color) { notice(message, color, DURATION); }
    /**
     * Passing a colour of 0 falls back to the toggle layout, which shows "ON".
     */
    public static void notice(String message, int color, long millis) { text=message; NotificationHistory.record(Lang.tr("Hinweise","Notices"), message); on=true; noticeColor=color; duration=millis; shownAt=System.currentTimeMillis(); }
    /**
     * Runs from 0 to 1 over the duration; 800 ms into 1600 gives 0.5.
     */
    private static float progress() { return (System.currentTimeMillis() - shownAt) / (float) duration; }
    /**
     * Stays hidden while a screen is open and before the first banner, when `shownAt` is still 0.
     */
    @Override public boolean shouldRender() { return ClientModule.TOASTS.on() && Minecraft.func_71410_x().field_71462_r == null && shownAt > 0 && progress() < 1f; }
    @Override public boolean isEditable() { return ClientModule.TOASTS.on(); }
    private static String label(boolean preview) { return preview ? "Void-Warnung" : text; }
    @Override public boolean hasBackground() { return true; }
    /**
     * The toggle layout leaves room for the right-aligned ON/OFF word.
     */
    @Override public int width(boolean preview) { return preview || noticeColor == 0 ? Render.width(label(preview)) + Render.width(Lang.t("AUS")) + 30 : Render.width(label(false)) + 26; }
    @Override public int height(boolean preview) { return 18; }
    @Override public void render(float x, float y, boolean preview) {
        boolean state = preview || on; float p = preview ? .5f : progress();
        // Fades in over the first 12% and out over the last 20%; p = 0.06 and p = 0.9 both give
        // half opacity. The result scales the existing alpha, which `finally` restores.
        float a = p < .12f ? p / .12f : p > .8f ? (1f - p) / .2f : 1f; float old = Render.alpha; Render.alpha = old * Math.max(0, Math.min(1, a));
        try {
            int w = width(preview); boolean notice = !preview && noticeColor != 0;
            int col = notice ? noticeColor : state ? (Accessibility.colorVisionOn() ? SignalColors.good() : 0xFF4ADE80) : SignalColors.bad();
            panel(x,y,w,18,Theme.r(6),bg(215));
            Render.circle(x+10,y+9,3,col);
            Render.text(label(preview),x+18,y+5,0xFFFFFFFF);
            // Places the state word 8 px from the right edge in the same colour as the dot.
            if (!notice) { String s=Lang.t(state?"AN":"AUS"); Render.text("§l"+s,x+w-8-Render.width("§l"+s),y+5,col); }
        } finally { Render.alpha=old; }
    }
}
