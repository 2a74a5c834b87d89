// Stand-in for Minecraft 1.8.9's net.minecraft.util.IChatComponent: a chat text with its style and siblings.
package net.minecraft.util;

public interface IChatComponent extends Iterable<IChatComponent> {
    IChatComponent func_150255_a(ChatStyle style);

    ChatStyle func_150256_b();

    IChatComponent func_150257_a(IChatComponent sibling);

    String func_150261_e();

    String func_150260_c();

    String func_150254_d();

    IChatComponent func_150259_f();
}
