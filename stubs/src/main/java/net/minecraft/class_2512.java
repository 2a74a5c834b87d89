// Stand-in for the current Minecraft's net.minecraft.class_2512 (intermediary name): NBT helpers; a block state from its compound.
package net.minecraft;

public final class class_2512 {
    private class_2512() { }

    /** The state named by the compound's "Name" (a block id in the registry); air when the registry has no such block. */
    public static class_2680 method_10681(class_2378<class_2248> blocks, class_2487 compound) {
        class_2520 name = compound.get("Name");
        // Only "Name" is read; a "Properties" compound is ignored, where the game applies those
        // values to the state.
        class_2248 block = name instanceof NbtString text ? blocks.method_63535(parse(text.value())) : null;
        return (block == null ? class_2246.field_10124 : block).method_9564();
    }

    private static class_2960 parse(String id) {
        int colon = id.indexOf(':');
        return colon < 0 ? class_2960.method_60655("minecraft", id) : class_2960.method_60655(id.substring(0, colon), id.substring(colon + 1));
    }

    /** An NBT string (callers never name the class). */
    public record NbtString(String value) implements class_2520 { }
}
