/*
 * Fills a ChoiceScreen with one row per friend name and passes the picked name to the send
 * callback.
 */
package de.dranetor.client.gui;

import de.dranetor.client.module.general.FriendsOnline;

import java.util.function.Consumer;

import net.minecraft.client.gui.GuiScreen;

/** Lets the user pick a friend and passes the chosen name on. */
public final class FriendActionScreen extends ChoiceScreen {
    private final Consumer<String> send;

    public FriendActionScreen(GuiScreen parent, String title, Consumer<String> send) {
        super(parent, title, tr("Einen gegenseitigen Freund auswählen",
                "Choose a mutual friend"));
        this.send = send;
    }

    @Override
    protected void collect() {
        // Rows follow the order of FriendsOnline.allFriendNames(). Each lambda captures its own
        // name, so selecting a row sends exactly that friend.
        for (String name : FriendsOnline.allFriendNames()) {
            all.add(new Row(name, tr("Auswählen", "Select"), () -> {
                send.accept(name);
                // Back to the parent unless the action opened a screen of its own (the friends chat).
                if (field_146297_k.field_71462_r == this) field_146297_k.func_147108_a(parent);
            }));
        }
    }
}
