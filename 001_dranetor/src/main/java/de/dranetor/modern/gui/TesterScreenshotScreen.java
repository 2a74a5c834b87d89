/*
 * Shows a screenshot chosen from TesterScreen before it is attached to the report. The first build
 * decodes the image, wraps it in a class_1043 and registers it under TEXTURE, and method_25394
 * draws it scaled to fit. Confirming calls parent.attach and returns to the parent. Each
 * method_25393 call closes the screen once parent.activeAccess() turns false, and method_25432
 * unregisters the texture.
 */
package de.dranetor.modern.gui;

import de.dranetor.client.gui.menu.MenuTheme;
import de.dranetor.modern.social.ReportScreenshot;

import java.io.IOException;

import net.minecraft.class_1043;
import net.minecraft.class_10799;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_332;
import net.minecraft.class_437;

final class TesterScreenshotScreen extends class_437 {
    /**
     * Every instance registers its image under this one fixed id.
     */
    private static final class_2960 TEXTURE = class_2960.method_60655("bwclient", "tester/screenshot");
    private final TesterScreen parent;
    private final ReportScreenshot screenshot;
    /**
     * Set after a successful decode and registration; it stops repeated builds from decoding again
     * and tells the render and confirm code whether an image is available.
     */
    private boolean registered;
    private int imageWidth;
    private int imageHeight;

    TesterScreenshotScreen(TesterScreen parent, ReportScreenshot screenshot) {
        super(class_2561.method_43470("Screenshot-Vorschau"));
        this.parent = parent;
        this.screenshot = screenshot;
    }

    @Override
    protected void method_25426() {
        // Decodes only once, and only while the parent access is still active.
        if (!registered && parent.activeAccess()) {
            try {
                var image = screenshot.decode();
                imageWidth = image.method_4307();
                imageHeight = image.method_4323();
                var texture = new class_1043(() -> "Ascend tester screenshot preview", image);
                field_22787.method_1531().method_4616(TEXTURE, texture);
                registered = true;
            } catch (IOException ignored) {
                // Stays unregistered; the render shows the error note instead.
            }
        }
        // Two buttons at most 160 wide, centred with an 8 gap: width 854 gives 160, the first at
        // 263 and the second at 431.
        var buttonWidth = Math.min(160, (field_22789 - 40) / 2);
        var x = field_22789 / 2 - buttonWidth - 4;
        button(x, buttonWidth, "Zurück", this::method_25419);
        button(x + buttonWidth + 8, buttonWidth, "Ins ZIP übernehmen", () -> {
            if (registered && parent.activeAccess()) {
                parent.attach(screenshot);
                method_25419();
            }
        }).field_22763 = registered && parent.activeAccess();
    }

    private AscendButton button(int x, int w, String label, Runnable action) {
        return method_37063(new AscendButton(x, field_22790 - 30, w, 20,
                class_2561.method_43470(label), ignored -> action.run()));
    }

    @Override
    public void method_25393() {
        // Closes as soon as the parent's access is no longer active.
        if (!parent.activeAccess()) method_25419();
    }

    @Override
    public void method_25394(class_332 graphics, int mouseX, int mouseY, float delta) {
        graphics.method_25294(0, 0, field_22789, field_22790, MenuTheme.bg0);
        if (!parent.activeAccess()) return;
        graphics.method_27534(field_22793, method_25440(), field_22789 / 2, 10, MenuTheme.TEXT);
        if (registered) {
            var note = "Das Spielbild kann sichtbaren Chat und Namen enthalten.";
            graphics.method_25300(field_22793,
                    field_22793.method_27523(note, field_22789 - 24), field_22789 / 2, 24, MenuTheme.DESC);
            // Fits the image into width minus 24 by height minus 76 while keeping its aspect
            // ratio: 1920x1080 in 854x480 gives min(0.432, 0.374) = 0.374, drawn at 718x403.
            var scale = Math.min((field_22789 - 24.0) / imageWidth, (field_22790 - 76.0) / imageHeight);
            var w = Math.max(1, (int) (imageWidth * scale));
            var h = Math.max(1, (int) (imageHeight * scale));
            graphics.method_25302(class_10799.field_56883, TEXTURE,
                    (field_22789 - w) / 2, 39, 0, 0, w, h, imageWidth, imageHeight, imageWidth, imageHeight);
        } else {
            graphics.method_25300(field_22793,
                    "Der Screenshot konnte nicht geöffnet werden.", field_22789 / 2, 44, MenuTheme.DESC);
        }
        super.method_25394(graphics, mouseX, mouseY, delta);
    }

    @Override
    public void method_25432() {
        // Releases the texture so the next preview can register the same id again.
        if (registered) {
            field_22787.method_1531().method_4615(TEXTURE);
            registered = false;
        }
    }

    @Override
    public void method_25419() { field_22787.method_1507(parent); }

    @Override
    public boolean method_25421() { return false; }
}
