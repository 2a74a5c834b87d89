// Stand-in for the current Minecraft's net.minecraft.class_1799 (intermediary name): an item stack (item, count and damage), no components.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import net.fabricmc.fabric.api.client.item.v1.ItemTooltipCallback;

public final class class_1799 {
    private static final class_1792 AIR = class_1802.AIR;
    public static final class_1799 field_8037 = new class_1799(AIR, 0);
    /** Writes item number and count; reads them back. */
    public static final class_9139<class_9129, class_1799> field_49268 = new class_9139<>() {
        // Writes only item number and count, so damage is lost on the way, where the game's codec
        // writes count, item and components.
        @Override public void encode(class_9129 buf, class_1799 stack) {
            buf.method_10804(class_1792.ALL.indexOf(stack.item));
            buf.method_10804(stack.count);
        }

        @Override public class_1799 decode(class_9129 buf) {
            int item = buf.method_10816(), count = buf.method_10816();
            if (item < 0 || item >= class_1792.ALL.size()) throw new IllegalArgumentException("Unknown item " + item);
            return new class_1799(class_1792.ALL.get(item), count);
        }
    };
    private final class_1792 item;
    private final int count;
    private int damage;

    public class_1799(class_1792 item) { this(item, 1); }

    public class_1799(class_1792 item, int count) {
        this.item = item;
        this.count = count;
    }

    public class_1792 method_7909() { return item; }
    public int method_7947() { return count; }
    public boolean method_7960() { return item == AIR || count <= 0; }
    public class_1799 method_7972() {
        class_1799 copy = new class_1799(item, count);
        copy.damage = damage;
        return copy;
    }
    public boolean method_31574(class_1792 item) { return this.item == item; }
    public boolean method_31573(TagKey<class_1792> tag) { return class_3489.ITEMS.getOrDefault(tag, Set.of()).contains(item); }
    public class_2561 method_7964() { return class_2561.method_43470(item.toString()); }
    public boolean method_7963() { return item.maxDamage > 0; }
    public int method_7936() { return item.maxDamage; }
    public int method_7919() { return damage; }
    /**
     * Clamped only from below, where the game also caps damage at the item's maximum.
     */
    public void method_7974(int damage) { this.damage = Math.max(0, damage); }

    /** The tooltip: the name, then what Fabric's tooltip callbacks add (context and type are the game's, unused here). */
    public List<class_2561> method_7950(Object context, class_1657 player, Object type) {
        List<class_2561> lines = new ArrayList<>(List.of(method_7964()));
        ItemTooltipCallback.EVENT.invoker().getTooltip(this, context, type, lines);
        return lines;
    }
    /**
     * Always empty here, unlike the game, which returns the stack's enchantments.
     */
    public ItemEnchantments method_58657() { return new ItemEnchantments(Set.of()); }

    /** The enchantments on a stack (callers never name the class): none here. */
    public record ItemEnchantments(Set<class_6880<Object>> method_57534) { }
}
