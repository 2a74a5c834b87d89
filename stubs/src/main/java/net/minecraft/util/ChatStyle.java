// Stand-in for Minecraft 1.8.9's net.minecraft.util.ChatStyle: the style of a chat component, inherited from its parent where unset.
package net.minecraft.util;

import net.minecraft.event.ClickEvent;
import net.minecraft.event.HoverEvent;

public class ChatStyle {
    private ChatStyle parentStyle;
    private Boolean underlined;
    private ClickEvent chatClickEvent;
    private HoverEvent chatHoverEvent;

    public boolean func_150234_e() {
        return underlined != null ? underlined : parentStyle != null && parentStyle.func_150234_e();
    }

    public ClickEvent func_150235_h() {
        return chatClickEvent != null ? chatClickEvent : parentStyle == null ? null : parentStyle.func_150235_h();
    }

    public HoverEvent func_150210_i() {
        return chatHoverEvent != null ? chatHoverEvent : parentStyle == null ? null : parentStyle.func_150210_i();
    }

    public ChatStyle func_150228_d(Boolean underlined) {
        this.underlined = underlined;
        return this;
    }

    public ChatStyle func_150241_a(ClickEvent event) {
        this.chatClickEvent = event;
        return this;
    }

    public ChatStyle func_150209_a(HoverEvent event) {
        this.chatHoverEvent = event;
        return this;
    }

    /** The section-sign codes that this style puts before its text. */
    public String func_150218_j() {
        return func_150234_e() ? "\u00a7n" : "";
    }

    public ChatStyle func_150221_a(ChatStyle parent) {
        this.parentStyle = parent;
        return this;
    }

    /** A copy that holds this style's effective values (its own or inherited), with no parent. */
    public ChatStyle func_150232_l() {
        ChatStyle copy = new ChatStyle();
        copy.underlined = func_150234_e();
        copy.chatClickEvent = func_150235_h();
        copy.chatHoverEvent = func_150210_i();
        return copy;
    }
}
