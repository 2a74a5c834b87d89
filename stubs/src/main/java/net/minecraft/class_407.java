// Stand-in for the current Minecraft's net.minecraft.class_407 (intermediary name): asks whether to open a link; its two buttons answer.
package net.minecraft;

import java.net.URI;

public class class_407 extends class_437 {
    private final Callback callback;
    private final String link;

    /**
     * The trusted flag is ignored, so no warning is shown; Minecraft warns about links that are
     * not marked trusted.
     */
    public class_407(Callback callback, String link, boolean trusted) {
        super(class_2561.method_43470(link));
        this.callback = callback;
        this.link = link;
    }

    /** Asks about the link, opens it when confirmed, and returns to the parent screen. */
    public static void method_61033(class_437 parent, URI uri) {
        class_310 client = class_310.method_1551();
        client.method_1507(new class_407(confirmed -> {
            if (confirmed) class_156.method_668().method_670(uri.toString());
            client.method_1507(parent);
        }, uri.toString(), true));
    }

    @Override
    protected void method_25426() {
        // Minecraft also offers a copy-to-clipboard button.
        method_37063(new class_4185(field_22789 / 2 - 105, field_22790 / 2 + 20, 100, 20, class_2561.method_43470("Link öffnen"),
            button -> callback.accept(true), class_4185.field_40754));
        method_37063(new class_4185(field_22789 / 2 + 5, field_22790 / 2 + 20, 100, 20, class_2561.method_43470("Abbrechen"),
            button -> callback.accept(false), class_4185.field_40754));
    }

    @Override
    public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
        context.method_25300(field_22793, link, field_22789 / 2, field_22790 / 2 - 10, 0xFFFFFFFF);
        super.method_25394(context, mouseX, mouseY, delta);
    }

    @FunctionalInterface
    public interface Callback { void accept(boolean confirmed); }
}
