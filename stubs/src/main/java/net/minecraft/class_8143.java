// Stand-in for the current Minecraft's net.minecraft.class_8143 (intermediary name): the packet that says an entity took damage: the
// entity's id, the damage type and the ids of the source's attacker and direct source (-1: none), which the client finds in its world.
package net.minecraft;

/**
 * No source position is carried here; the game's packet also has an optional position of the
 * damage source.
 */
public record class_8143(int comp_1267, class_5321<Object> type, int attacker, int direct) implements class_2596<class_2602> {
    public class_8143(class_1297 entity, class_1282 source) { this(entity.method_5628(), source.type(), id(source.method_5529()), id(source.method_5526())); }

    private static int id(class_1297 entity) { return entity == null ? -1 : entity.method_5628(); }

    /** The damage source, its entities found in the world by their ids. */
    public class_1282 method_49071(class_1937 world) { return new class_1282(type, world.method_8469(direct), world.method_8469(attacker)); }
}
