/*
 * Lets the player write a private message or a reply to one peer and send it through FriendChat.
 * Setup lays out a text field with Back and Send buttons. Each frame redraws them and enables Send
 * only when no request is running and the text is not blank. Send, by button or Return, builds a
 * JSON op and passes it to FriendChat.request, whose callbacks clear the sending flag and then
 * either return to the parent or show the error. The draft survives a rebuild of the screen, and
 * the screen closes if the active account changes.
 */
package de.dranetor.client.gui;

import com.google.gson.JsonObject;

import de.dranetor.client.core.Lang;
import de.dranetor.client.module.general.FriendChat;

import java.io.IOException;
import java.util.UUID;

import net.minecraft.client.gui.GuiButton;
import net.minecraft.client.gui.GuiScreen;
import net.minecraft.client.gui.GuiTextField;

import org.lwjgl.input.Keyboard;

public final class FriendComposeScreen extends GuiScreen {
    private final GuiScreen parent;
    private final String peer;
    private final String reply;
    private final String quote;
    private final String account;
    /**
     * Created once per screen, so a retry after a failed send carries the same id as the first
     * attempt.
     */
    private final String id = UUID.randomUUID().toString().replace("-", "");
    private String draft = "", status = "";
    private boolean sending;
    private GuiTextField input;
    private int x, y, w;

    public FriendComposeScreen(GuiScreen parent, String peer, String reply, String quote) {
        this.parent = parent; this.peer = peer; this.reply = reply; this.quote = quote;
        // Captured at construction; the tick handler compares the current account with it and
        // returns to the parent as soon as they differ.
        this.account = FriendChat.account();
    }

    @Override public boolean func_73868_f() { return false; }

    @Override
    public void func_73866_w_() {
        // The panel is at most 640 wide, with at least 12 px free on each side. For example, a
        // 400-wide window gives w 376 and x 12, and the 164-high panel is centred vertically.
        w = Math.min(640, field_146294_l - 24); x = (field_146294_l - w) / 2; y = (field_146295_m - 164) / 2;
        input = new GuiTextField(1, field_146289_q, x + 16, y + 76, w - 32, 20);
        // Setting the text from draft keeps what was typed when the screen is rebuilt, for example
        // after a resize.
        input.func_146203_f(500); input.func_146180_a(draft); input.func_146195_b(true);
        Keyboard.enableRepeatEvents(true);
        field_146292_n.clear();
        field_146292_n.add(new RoundButton(0, x + 16, y + 130, 90, 20, Lang.tr("Zur\u00fcck", "Back")));
        // Send must stay the second button: drawing and the Return key both fetch it by index 1.
        field_146292_n.add(new RoundButton(1, x + w - 116, y + 130, 100, 20, Lang.tr("Senden", "Send")));
    }

    @Override
    public void func_73863_a(int mx, int my, float pt) {
        Theme.backdrop(field_146294_l, field_146295_m, 0xAA05070D);
        Theme.window(x, y, w, 164, 10, 245);
        Theme.title(peer, x + 16, y + 14, 1f);
        Render.text(field_146289_q.func_78269_a(quote.isEmpty() ? Lang.tr("Private Nachricht", "Private message")
                        : Lang.tr("Antwort auf: ", "Reply to: ") + quote, w - 32), x + 16, y + 40,
                0xFFB3BFD1, false);
        input.func_146194_f();
        Render.text(field_146289_q.func_78269_a(status.isEmpty()
                        ? Lang.tr("Enter: senden \u00b7 bis zu 500 Zeichen", "Enter: send \u00b7 up to 500 characters") : status, w - 32),
                x + 16, y + 108, 0xFFB3BFD1, false);
        // Checked again every frame, so Send greys out while a request is pending or while the
        // text is blank.
        field_146292_n.get(1).field_146124_l = !sending && !input.func_146179_b().trim().isEmpty();
        super.func_73863_a(mx, my, pt);
    }

    @Override
    protected void func_146284_a(GuiButton button) {
        if (button.field_146127_k == 0) { field_146297_k.func_147108_a(parent); return; }
        if (sending || input.func_146179_b().trim().isEmpty()) return;
        sending = true; draft = input.func_146179_b();
        JsonObject op = new JsonObject();
        op.addProperty("op", "send"); op.addProperty("id", id);
        op.addProperty("text", draft); op.addProperty("reply", reply);
        // On success it goes back to the parent only if this screen is still the one shown, so a
        // late answer does not replace another screen. On failure the error text replaces the hint
        // line.
        FriendChat.request(peer, op, r -> { sending = false;
            if (field_146297_k.field_71462_r == this) field_146297_k.func_147108_a(parent); },
                err -> { sending = false; status = err; });
    }

    @Override
    protected void func_73869_a(char ch, int key) throws IOException {
        if (key == Keyboard.KEY_ESCAPE) { field_146297_k.func_147108_a(parent); return; }
        if (key == Keyboard.KEY_RETURN) { func_146284_a(field_146292_n.get(1)); return; }
        input.func_146201_a(ch, key); draft = input.func_146179_b();
    }

    @Override protected void func_73864_a(int mx, int my, int btn) throws IOException { input.func_146192_a(mx, my, btn); super.func_73864_a(mx, my, btn); }
    @Override public void func_73876_c() { input.func_146178_a(); if (!account.equals(FriendChat.account())) field_146297_k.func_147108_a(parent); }
    @Override public void func_146281_b() { draft = input.func_146179_b(); Keyboard.enableRepeatEvents(false); }
}
