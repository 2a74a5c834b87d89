/*
 * Lets the user set an own FFmpeg file path or run tool.setup() to download and check one. The
 * text field writes straight into tool.custom, so there is no separate save step. The download
 * button is enabled only while the tool is idle and EncoderTool.platform() is non-null, and this
 * is rechecked on every tick and frame.
 */
package de.dranetor.modern.gui;

import de.dranetor.client.gui.menu.MenuTheme;
import de.dranetor.modern.replay.EncoderTool;
import de.dranetor.modern.replay.VideoToolModule;

import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_342;
import net.minecraft.class_4185;
import net.minecraft.class_437;
import net.minecraft.class_5481;

public final class VideoToolScreen extends class_437 {
    private final VideoToolModule tool;
    private final class_437 back;
    private int x;
    private int w;
    /**
     * The button is kept in a field so method_25393 can toggle its active flag after layout.
     */
    private class_4185 install;

    public VideoToolScreen(VideoToolModule tool, class_437 back) { super(class_2561.method_43470("Video-Werkzeug")); this.tool = tool; this.back = back; }

    protected void method_25426() {
        w = Math.min(660, field_22789 - 24); x = (field_22789 - w) / 2;
        // Input is capped at 500 characters and starts from the stored path. Every edit is passed
        // to tool.custom.set immediately.
        class_342 input = method_37063(new class_342(field_22793, x + 12, 110, w - 24, 22, class_2561.method_43470("Eigener FFmpeg-Dateipfad (optional)"))); input.method_1880(500); input.method_1852(tool.custom.get()); input.method_47404(class_2561.method_43470("Optional: vorhandene FFmpeg-Datei")); input.method_1863(tool.custom::set);
        install = method_37063(new AscendButton(x + 12, field_22790 - 90, w - 24, 22, class_2561.method_43470("FFmpeg herunterladen & prüfen"), b -> tool.setup()));
        method_37063(new AscendButton(x + 12, field_22790 - 36, w - 24, 22, class_2561.method_43470("Zurück"), b -> method_25419()));
    }

    /**
     * When platform() is null, no download is offered, but the path field stays usable.
     */
    @Override public void method_25393() { install.field_22763 = !tool.busy() && EncoderTool.platform() != null; }
    /**
     * method_25393 is called first, so the button state is current even between ticks. The info
     * text wraps from y=45 and stops once y exceeds 96, which allows at most five lines and keeps
     * it above the field at y=110.
     */
    @Override public void method_25394(class_332 graphics,int mouseX,int mouseY,float partialTick){ method_25393(); graphics.method_25294(x,12,x+w,field_22790-12,MenuTheme.bg0); graphics.method_51433(field_22793,"Video-Werkzeug · FFmpeg 9.0.2",x+12,24,MenuTheme.TEXT,false); EncoderTool.Platform platform=EncoderTool.platform(); String info=platform==null?"Ein vorhandenes FFmpeg wird im Suchpfad gefunden. Du kannst auch einen eigenen Dateipfad angeben.":"Optionaler Download von "+platform.description+". Archiv und Programm werden vor der Verwendung geprüft. Keine Aufnahme wird hochgeladen."; int y=45; for(class_5481 line:field_22793.method_1728(class_2561.method_43470(info),w-24)){ if(y>96)break; graphics.method_51430(field_22793,line,x+12,y,MenuTheme.DESC,false); y+=11; } graphics.method_51433(field_22793,field_22793.method_27523(tool.status(),w-24),x+12,field_22790-56,MenuTheme.TEXT,false); super.method_25394(graphics,mouseX,mouseY,partialTick); }
    /**
     * Closing returns to back instead of leaving the menus.
     */
    @Override public void method_25419(){ field_22787.method_1507(back); }
    public boolean method_25421(){ return false; }
}
