// Stand-in for Forge 1.8.9: net.minecraftforge.fml.common.eventhandler.SubscribeEvent. Shell; its callers in this tree say what it holds.
package net.minecraftforge.fml.common.eventhandler;

@java.lang.annotation.Retention(java.lang.annotation.RetentionPolicy.RUNTIME)
public @interface SubscribeEvent {
}
