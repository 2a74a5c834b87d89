// Stand-in for Forge 1.8.9: net.minecraftforge.event.entity.living.LivingAttackEvent. Shell; its callers in this tree say what it holds.
package net.minecraftforge.event.entity.living;

public class LivingAttackEvent {
}
