// Stand-in for the current Minecraft's net.minecraft.class_318 (intermediary name): screenshots; no renderer, so images are blank.
package net.minecraft;

import java.io.File;
import java.util.function.Consumer;

public final class class_318 {
    private class_318() { }

    /** Saves a screenshot: nothing is drawn here, so none is saved; the receiver is told. */
    public static void method_22690(File gameDirectory, String fileName, Framebuffer framebuffer, int downscale, Consumer<class_2561> receiver) {
        receiver.accept(class_2561.method_43470("Kein Screenshot (kein Renderer): " + fileName));
    }

    /** Takes the framebuffer as an image: blank, of its size. */
    public static void method_1663(Framebuffer framebuffer, Consumer<class_1011> callback) {
        callback.accept(new class_1011(framebuffer.field_1482, framebuffer.field_1481, true));
    }
}
