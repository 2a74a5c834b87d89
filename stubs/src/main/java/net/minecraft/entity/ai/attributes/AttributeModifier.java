// Stand-in for Minecraft 1.8.9's net.minecraft.entity.ai.attributes.AttributeModifier: a change of an attribute's value, which multiplies
// it by 1 + its amount (the only kind the stand-in's callers use: the sprint's 30 %).
package net.minecraft.entity.ai.attributes;

public class AttributeModifier {
    /**
     * Equal by identity here, by UUID in the game.
     */
    private final double amount;

    public AttributeModifier(double amount) {
        this.amount = amount;
    }

    public double func_111164_d() { return amount; }
}
