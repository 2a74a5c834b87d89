/*
 * Offers to turn a recorded round into a website video, either highlights only or highlights plus
 * the full round. A click on either choice first asks AscendWeb for a block reason, then checks
 * whether the video tool is present and starts its download if it is not; either problem is shown
 * as an error line below the panel. Once both checks pass, the player leaves the server, every
 * screen closes and video playback starts from the round's start time, falling back to the parent
 * if it cannot start. Cancel and Escape return to the parent.
 */
package de.dranetor.client.gui;

import de.dranetor.client.core.Lang;
import de.dranetor.client.module.general.AiCoach;
import de.dranetor.client.module.general.AscendWeb;
import de.dranetor.client.module.general.EchtReplay;
import de.dranetor.client.module.general.EchtReplayPlayer;
import de.dranetor.client.module.general.VideoRender;

import java.io.IOException;

import net.minecraft.client.gui.GuiButton;
import net.minecraft.client.gui.GuiScreen;

/** Fragt, ob aus der Aufnahme ein Video für die Website gemacht wird – nur Highlights oder mit ganzer Runde. */
public final class WebVideoScreen extends GuiScreen {

    private final GuiScreen parent;
    private final AiCoach.RoundLog round;
    private final EchtReplay.Info info;
    /**
     * Null until a click is refused; after that it is drawn centred under the panel.
     */
    private String error;

    public WebVideoScreen(GuiScreen parent, AiCoach.RoundLog round, EchtReplay.Info info) {
        this.parent = parent;
        this.round = round;
        this.info = info;
    }

    private static String tr(String german, String en) {
        return Lang.english() ? en : german;
    }

    @Override public void func_73866_w_() {
        this.field_146292_n.clear();
        int cx = field_146294_l / 2;
        // Buttons start 14 px below screen centre and sit 24 px apart, which keeps all three
        // inside the lower part of the 160 px panel drawn from centre - 66.
        int y = field_146295_m / 2 + 14;
        this.field_146292_n.add(new RoundButton(1, cx - 150, y, 300, 20, "§c● §f" + tr("Highlights hochladen", "Upload highlights")));
        this.field_146292_n.add(new RoundButton(2, cx - 150, y + 24, 300, 20, "§c● §f"
                + tr("Highlights + ganze Runde hochladen", "Upload highlights + full game")));
        this.field_146292_n.add(new RoundButton(0, cx - 150, y + 48, 300, 20, tr("Abbrechen", "Cancel")));
    }

    @Override protected void func_146284_a(GuiButton b) {
        if (b.field_146127_k == 0) {
            this.field_146297_k.func_147108_a(this.parent);
            return;
        }
        // A non-null string is the reason the upload is not allowed; it is shown as it is, and
        // nothing else happens.
        String blocked = AscendWeb.webVideoBlocked();
        if (blocked != null) {
            this.error = blocked;
            return;
        }
        // Video-Werkzeug fehlt noch: Download anstoßen und um einen erneuten Klick bitten.
        if (VideoRender.ffmpeg() == null) {
            this.error = tr("Video-Werkzeug wird geladen – gleich nochmal klicken",
                    "Loading the video tool – click again in a moment");
            // Starts the download with no callback, so the screen does not react when it finishes;
            // the next click runs the check again.
            VideoRender.downloadFfmpeg(null);
            return;
        }
        // Button 2 also includes the full round; button 1 uploads highlights only.
        boolean full = b.field_146127_k == 2;
        // The callback passed to leaveServer first closes every screen so playback has the view,
        // and a false return from startWebVideo reopens the parent.
        ReplayOpen.leaveServer(this.parent, () -> {
            this.field_146297_k.func_147108_a(null);
            if (!EchtReplayPlayer.startWebVideo(this.info, this.round.startMillis(), full))
                this.field_146297_k.func_147108_a(this.parent);
        });
    }

    @Override public void func_73863_a(int mx, int my, float pt) {
        int cx = field_146294_l / 2;
        int top = field_146295_m / 2 - 66;
        int h = 160;
        Theme.backdrop(field_146294_l, field_146295_m, 0xA005070D);
        Render.shadow(cx - 165, top, 330, h, 12, 16, 120);
        Render.rounded(cx - 165, top, 330, h, 12, Render.withAlpha(Theme.bg(), 245));
        Render.text("§f§l" + tr("Als Video auf die Website", "Put it on the website as a video"), cx - 150, top + 12, 0xFFFFFFFF, false);
        Render.text("§7" + tr("Aus deiner echten Aufnahme, wie mit der Replay Mod –", "From your real recording, like with the Replay Mod –"), cx - 150, top + 27, 0xFFFFFFFF, false);
        Render.text("§7" + tr("in 1080p mit 60 Bildern pro Sekunde.", "in 1080p at 60 frames per second."), cx - 150, top + 38, 0xFFFFFFFF, false);
        Render.text("§8" + tr("Das Spiel spielt die Runde dafür ab. Die ganze Runde", "The game plays back the round for it. The full game"), cx - 150, top + 52, 0xFFFFFFFF, false);
        Render.text("§8" + tr("dauert etwa so lange wie die Runde selbst. ESC bricht ab.", "takes about as long as the round itself. ESC cancels."), cx - 150, top + 63, 0xFFFFFFFF, false);
        if (this.error != null) {
            // Drawn 6 px below the panel's bottom edge.
            Render.centered("§h" + this.error, cx, top + h + 6, 0xFFFFFFFF);
        }
        super.func_73863_a(mx, my, pt);
    }

    @Override protected void func_73869_a(char c, int key) throws IOException {
        // Key code 1 is Escape; every other key is ignored.
        if (key == 1) {
            this.field_146297_k.func_147108_a(this.parent);
        }
    }
}
