/*
 * Lists the four arcade games, each with its record from client.friends(), plus a button for the
 * shared weekly best scores. Button i uses key i of ArcadeStore.KEYS and game index i, so the
 * order of names must match KEYS. Game buttons are disabled while client.ascy() reports a round in
 * progress, and method_25393 closes the screen entirely as soon as a round starts.
 */
package de.dranetor.modern.gui;

import de.dranetor.client.gui.menu.MenuTheme;
import de.dranetor.modern.AscendClient;
import de.dranetor.modern.ascy.arcade.ArcadeStore;

import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_437;

public final class AscyArcadeHubScreen extends class_437 {
    private final AscendClient client;
    private final class_437 back;

    public AscyArcadeHubScreen(AscendClient client, class_437 back) {
        super(class_2561.method_43470("Ascy-Spielhalle"));
        this.client = client;
        this.back = back;
    }

    @Override
    protected void method_25426() {
        String[] names = {"Ressourcen-Regen", "Brückenbauer", "Bettwächter", "Ascy-Sprung"};
        for (int i = 0; i < names.length; i++) {
            int game = i;
            String key = ArcadeStore.KEYS.get(i);
            method_37063(new AscendButton(18, 56 + i * 24, field_22789 - 36, 20,
                    class_2561.method_43470(names[i] + " · Rekord " + client.friends().best(key)),
                    b -> field_22787.method_1507(new AscyArcadeScreen(client, this, game)))).field_22763 =
                    !client.ascy().inRound();
        }
        method_37063(new AscendButton(18, field_22790 - 56, field_22789 - 36, 20,
                class_2561.method_43470("Gemeinsame Wochenbestwerte"),
                b -> field_22787.method_1507(new FriendsScreen(client, this, 1))));
        method_37063(new AscendButton(18, field_22790 - 30, field_22789 - 36, 20,
                class_2561.method_43470("Zurück"), b -> method_25419()));
    }

    @Override
    public void method_25393() {
        // Passes null to method_1507 instead of returning to back, so a starting round leaves no
        // menu open.
        if (client.ascy().inRound()) field_22787.method_1507(null);
    }

    @Override
    public void method_25394(class_332 graphics, int mouseX, int mouseY, float delta) {
        graphics.method_25294(0, 0, field_22789, field_22790, MenuTheme.bg0);
        graphics.method_51433(field_22793, "Ascy-Spielhalle", 18, 20, MenuTheme.TEXT, false);
        // Header shows today's remaining count from the arcade state and the weekly record; both
        // are read every frame.
        graphics.method_51433(field_22793, "Heute noch " + client.ascy().arcade.left()
                        + "× Futter · Wochenrekord " + client.ascy().arcade.weekly(),
                18, 39, MenuTheme.DESC, false);
        super.method_25394(graphics, mouseX, mouseY, delta);
    }

    @Override
    public void method_25419() {
        field_22787.method_1507(back);
    }

    @Override
    public boolean method_25421() {
        return false;
    }
}
