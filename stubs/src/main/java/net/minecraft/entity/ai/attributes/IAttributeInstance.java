// Stand-in for Minecraft 1.8.9's net.minecraft.entity.ai.attributes.IAttributeInstance: an entity's value of one attribute, its base
// value with its modifiers.
package net.minecraft.entity.ai.attributes;

public interface IAttributeInstance {
    void func_111128_a(double base);
    double func_111126_e();
    void func_111121_a(AttributeModifier modifier);
    void func_111124_b(AttributeModifier modifier);
}
